package probe;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selsavo.hydrago_s.R;

/**
 * Starts HydraGO as a user does, under Robolectric: `mvn test -Dtest=StartApp`. One stand-in probe
 * (HG12345A) is on and advertising; the launcher scans for 5 s, the one probe found is connected
 * at once, and the screen reached is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StandInProbe probe = new StandInProbe("HG12345A").setInfo("3900 mV", "2026-08-01", null);
        AndroidHost.launch();
        probe.advertise();
        AndroidHost.idle(5000);
        AndroidHost.next();
        AndroidHost.idle(StandInProbe.CONNECT_MILLIS);
        Activity screen = AndroidHost.next();
        System.out.println("screen:  " + screen.getClass().getSimpleName());
        System.out.println("device:  " + ((TextView) screen.findViewById(R.id.device_name_output)).getText());
        System.out.println("battery: " + ((TextView) screen.findViewById(R.id.battery_output)).getText());
    }
}
