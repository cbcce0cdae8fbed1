package selsavo.hydrago_s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;

import org.robolectric.RuntimeEnvironment;

import probe.AndroidHost;
import probe.StandInProbe;

/** Test helper: walks the app from its launcher to the screens the jobs start from. */
final class AppFlow {

    private static int serial = 10000;

    private AppFlow() {
    }

    /** A probe with a name the app hasn't seen yet in this JVM (the app keeps found devices). */
    static StandInProbe probe(String prefix) {
        return new StandInProbe(prefix + (serial++) + "A");
    }

    static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter())
                .setEnabled(true);
    }

    /** Launches the app, lets the given probes advertise to its 5 s scan, and opens the device list. */
    static Activity scan(StandInProbe... probes) {
        bluetoothOn();
        AndroidHost.launch();
        for (StandInProbe p : probes) {
            p.advertise();
        }
        AndroidHost.idle(5000);
        return AndroidHost.next();
    }

    /** Scans, finds this one probe, connects at once and returns the sample screen. */
    static SampleScreen connect(StandInProbe probe) {
        scan(probe);
        AndroidHost.idle(StandInProbe.CONNECT_MILLIS);
        return (SampleScreen) AndroidHost.next();
    }
}
