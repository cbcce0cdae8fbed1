/*
 * Declares one callback method with no arguments and no result.
 */
package selsavo.hydrago_s;

interface MyCallback {
    void callbackCall();
}
