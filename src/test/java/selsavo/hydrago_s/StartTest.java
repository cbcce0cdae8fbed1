/*
 * Checks the cold start after AppFlow.bluetoothOn(): the launcher activity is SplashScreen, which
 * asks for the next screen only once five seconds have passed on the main looper. With nothing
 * found, the connection list shows the no-devices message and hides the select prompt.
 */
package selsavo.hydrago_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import probe.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherScansFiveSecondsThenShowsNoDevices() {
        AppFlow.bluetoothOn();
        Activity splash = AndroidHost.launch();
        assertTrue(splash instanceof SplashScreen);

        AndroidHost.idle(4900);
        // Nothing has been requested at 4900 ms, so the switch must fall between 4900 and 5000 ms.
        assertEquals(null, AndroidHost.next());
        AndroidHost.idle(100);
        assertTrue(splash.isFinishing());
        Activity list = AndroidHost.next();

        assertTrue(list instanceof ConnectionSelection);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_devices_message).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.select_devices_message).getVisibility());
    }
}
