/*
 * Keeps the latest sensor values, the device name, the serial and the shared PogoServices
 * connection in static fields, so every screen in the process reads and writes one copy. Some
 * setters clamp on the way in: moisture to 0..1 and both EC values to non-negative. getBattery
 * turns the stored raw battery value into a 0..100 percentage. setData hands the callback to the
 * stored PogoServices to read data, so setPogoServices must already have stored a non-null
 * instance. dataReady simply invokes the callback it is given.
 */
package selsavo.hydrago_s;

public class CollectData {

    private static double moisture, ec_raw, ec_tc, temperatureC, temperatureF;
    private static double  rawRealDielectric, rawImaginaryDielectric, battery;
    private static PogoServices pogoServices;
    private static String hpSerial;
    /**
     * Starts as an empty string rather than null, so callers can read it before any device is
     * chosen.
     */
    private static String deviceName = "";

    public static void setDeviceName(String deviceName) {
        CollectData.deviceName = deviceName;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static void dataReady(SampleScreen.DataReadyCallback drc) {
        drc.callbackCall();
    }

    public static void setData(SampleScreen.DataReadyCallback drc) {
        pogoServices.readData(drc);
    }

    public static String getHpSerial() {
        return hpSerial;
    }

    public static void setHpSerial(String handPortableSerialNumber) {
        hpSerial = handPortableSerialNumber;
    }

    public static void setMoistureWfv(float wfv) {
        // Clamps to 0..1: for example 1.2 stores 1.0, -0.1 stores 0.0 and 0.5 is stored unchanged.
        if(wfv<=0.0f) {
            moisture = 0.0;
        } else if (wfv>=1.0f) {
            moisture = 1.0;
        } else {
            moisture = wfv;
        }
    }

    public static void setEcRaw(float rawValue) {
        // Zero and negative inputs are stored as 0. NaN also fails the comparison and becomes 0,
        // so ec_raw is never negative or NaN.
        if (rawValue > 0.0) {
            ec_raw = rawValue;
        } else {
            ec_raw = 0.00;
        }
    }

    public static void setEcTc(float ecTcValue) {
        // Uses the same rule as setEcRaw, which is why getEcTc can return the field without a
        // check.
        if (ecTcValue > 0.0) {
            ec_tc = ecTcValue;
        } else {
            ec_tc = 0.00;
        }
    }

    public static void setTemperatureC(float c) {
        temperatureC = c;
    }

    public static void setTemperatureF(float f) {
        temperatureF = f;
    }

    public static void setRawRealDielectric(float rawReal) {
        rawRealDielectric = rawReal;
    }

    public static void setRawImaginaryDielectric(float rawImaginary) {
        rawImaginaryDielectric = rawImaginary;
    }

    public static void setBattery(double amount) {
        battery = amount;
    }

    public static double getMoistureWfv() {
        if(moisture<0) {
            return 0.0f;
        } else {
            return moisture;
        }
    }

    public static double getSalinityIndex() {
        return 99.0d;
    }

    public static double getEcRaw() {
        if (ec_raw < 0.0) {
            return 0.0;
        } else {
            return ec_raw;
        }
    }

    public static double getEcTc() {
        return ec_tc;
    }

    public static double getTemperatureF() {
        return temperatureF;
    }

    public static double getTemperatureC() {
        return temperatureC;
    }

    public static double getRawRealDielectric() {
        return rawRealDielectric;
    }

    public static double getRawImaginaryDielectric() {
        return rawImaginaryDielectric;
    }

    public static double getBattery() {
        // Maps the battery reading from the 3500..4100 range onto 0..100 percent
        double norm = ((battery - 3500) / 600.0) * 100.0;

        // For example, a raw 3800 gives (300 / 600) * 100 = 50. A raw 3400 gives -16.7 and is
        // clamped to 0, and 4200 gives 116.7 and is clamped to 100.
        if (norm < 0.0) {
            norm = 0.0;
        } else if (norm > 100.0) {
            norm = 100.0;
        }

        return norm;
    }

    public static void setPogoServices(PogoServices pogo) {
        pogoServices = pogo;
    }

    public static PogoServices getPogoServices() {
        return pogoServices;
    }

    public static void destroyAnyPogoServices() {
        // Does nothing when no instance was stored. The field is not cleared, so getPogoServices
        // still returns the closed instance afterwards.
        if(pogoServices != null) {
            pogoServices.closeConnection();
        }
    }
}
