/*
 * Drives the probe-facing flows end to end through AppFlow and AndroidHost. A probe advertises to
 * the launcher's scan, and the device list then either connects at once or waits for a tap. The
 * sample screen then shows the values the probe sends. AndroidHost.idle runs posted work and lets
 * the probe's connect delay pass, and AndroidHost.next returns the activity the last step started.
 * Each test asks AppFlow for probe names not used before, because the app keeps the devices it has
 * found for the whole JVM.
 */
package selsavo.hydrago_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import probe.AndroidHost;
import probe.StandInProbe;

/** The jobs that talk to a probe: scan, device list, connect, sample, probe GPS, leaving. */
@RunWith(RobolectricTestRunner.class)
public class ProbeJobsTest {

    /**
     * Returns the text of the second child of the row's first child; that view holds each shown
     * value with its unit.
     */
    static String value(Activity screen, int row) {
        ViewGroup line = (ViewGroup) ((ViewGroup) screen.findViewById(row)).getChildAt(0);
        return ((TextView) line.getChildAt(1)).getText().toString();
    }

    /**
     * Idles with zero delay so the pending work of the sample round trip finishes before the
     * caller asserts.
     */
    static void sample(SampleScreen screen) {
        screen.findViewById(R.id.sample_button).performClick();
        AndroidHost.idle(0);
    }

    @Test
    public void scanListsOnlyTheProbes() {
        StandInProbe hg = AppFlow.probe("HG");
        StandInProbe fn = AppFlow.probe("FN");
        // This name has no probe prefix, so the list must drop it. The two probes stay in the
        // order they advertised.
        StandInProbe phone = new StandInProbe("Pixel12A");
        Activity list = AppFlow.scan(hg, phone, fn);

        ListView devices = list.findViewById(android.R.id.list);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals(hg.getDevice().getName(), devices.getAdapter().getItem(0));
        assertEquals(fn.getDevice().getName(), devices.getAdapter().getItem(1));
        // With more than one probe found, the list shows the selection message instead of
        // connecting.
        assertEquals(View.VISIBLE, list.findViewById(R.id.select_devices_message).getVisibility());
    }

    @Test
    public void oneProbeConnectsAtOnceWithProgressDialog() {
        StandInProbe hg = AppFlow.probe("HG");
        Activity list = AppFlow.scan(hg);
        // When exactly one probe is found, the app connects at once. A progress dialog stays up
        // until the connect delay has passed.
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());

        AndroidHost.idle(StandInProbe.CONNECT_MILLIS);
        // Once the link is up, the dialog closes, the list finishes and the sample screen starts.
        assertFalse(pd.isShowing());
        assertTrue(list.isFinishing());
        assertTrue(AndroidHost.next() instanceof SampleScreen);
    }

    @Test
    public void tapOnListedProbeConnectsThatOne() {
        StandInProbe first = AppFlow.probe("HG");
        StandInProbe second = AppFlow.probe("HH");
        Activity list = AppFlow.scan(first, second);

        // Tapping row 1 connects only the second probe. The first never gets a GATT, and the
        // second receives the info request written after connecting.
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(1);
        AndroidHost.idle(StandInProbe.CONNECT_MILLIS);

        assertNull(first.getGatt());
        assertEquals("info\r\n", second.lastWritten());
        SampleScreen screen = (SampleScreen) AndroidHost.next();
        assertEquals(second.getDevice().getName(),
                ((TextView) screen.findViewById(R.id.device_name_output)).getText().toString());
    }

    @Test
    public void cancelOnProgressDialogClosesLinkAndScansAgain() {
        StandInProbe hg = AppFlow.probe("HG");
        Activity list = AppFlow.scan(hg);
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();

        // Cancel closes the GATT that was opening, clears the found names and goes back to the
        // launcher, which scans again.
        pd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AndroidHost.idle(0);

        assertTrue(shadowOf(hg.getGatt()).isClosed());
        assertTrue(list.isFinishing());
        assertTrue(AndroidHost.next() instanceof SplashScreen);
        assertTrue(PogoServices.getDeviceNames().isEmpty());
    }

    @Test
    public void rescanStartsAFreshScan() {
        // Two HG probes get different serials, so both are listed and no automatic connect starts
        // before the rescan tap.
        Activity list = AppFlow.scan(AppFlow.probe("HG"), AppFlow.probe("HG"));

        list.findViewById(R.id.rescan_bluetooth).performClick();

        assertTrue(PogoServices.getDeviceNames().isEmpty());
        assertTrue(list.isFinishing());
        assertTrue(AndroidHost.next() instanceof SplashScreen);
    }

    @Test
    public void connectStoresInfoRepliesAndDisconnectReturnsToSplash() {
        // 3800 mV is shown as 50% on the sample screen, and the firmware string from the info
        // reply appears on the setup screen.
        StandInProbe hg = AppFlow.probe("HG").setInfo("3800 mV", "2026-07-30", null);
        SampleScreen screen = AppFlow.connect(hg);

        assertEquals("50%", ((TextView) screen.findViewById(R.id.battery_output)).getText().toString());
        screen.findViewById(R.id.setup_button).performClick();
        Activity setup = AndroidHost.next();
        assertEquals("Device firmware: 2026-07-30",
                ((TextView) setup.findViewById(R.id.firmwareVersionTextView)).getText().toString());

        // When the probe drops the link, the sample screen ends and the launcher restarts.
        hg.disconnect();
        AndroidHost.idle(0);
        assertTrue(screen.isFinishing());
        assertTrue(AndroidHost.next() instanceof SplashScreen);
    }

    @Test
    public void sampleShowsEveryValueOfTheReading() {
        // As the assertions show, the arguments are wfv, °C, °F, real, imaginary, compensated EC,
        // raw EC and serial.
        StandInProbe hg = AppFlow.probe("HG").setSample(0.25, 21.5, 70.7, 20.0, 3.0, 1.234, 1.1, "0000012345");
        SampleScreen screen = AppFlow.connect(hg);

        sample(screen);

        assertEquals("sample", hg.lastWritten());
        // wfv 0.25 also shows as 25.0 %. Both EC values are shown at ten times what the probe
        // sent: 1.1 as 11.0 and 1.234 as 12.34.
        assertEquals("0.25 wfv", value(screen, R.id.soilMoistureWfv));
        assertEquals("25.0 %", value(screen, R.id.soilMoisturePercent));
        assertEquals("21.5 °C", value(screen, R.id.soilTemperatureC));
        assertEquals("70.7 °F", value(screen, R.id.soilTemperatureF));
        assertEquals("11.0 dS/m", value(screen, R.id.soilEcRaw));
        assertEquals("12.34 dS/m", value(screen, R.id.soilEcTc));
        // Pore water EC with the default offset 3.4 is 12.34 x 78.78 / (20.0 - 3.4) = 58.56, shown
        // as 58.6.
        assertEquals("58.6 dS/m", value(screen, R.id.poreWaterEc));
        assertEquals("20.0", value(screen, R.id.rawRealDielectric));
        assertEquals("3.0", value(screen, R.id.rawImaginaryDielectric));
        // Loss tangent is imaginary over real: 3.0 / 20.0 = 0.15.
        assertEquals("0.15", value(screen, R.id.lossTangent));
        assertTrue(value(screen, R.id.timestamp_output).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(hg.getDevice().getName(),
                ((TextView) screen.findViewById(R.id.device_name_output)).getText().toString());
        // The serial's leading zeros are dropped before CollectData keeps it.
        assertEquals("12345", CollectData.getHpSerial());
    }

    @Test
    public void allZeroSampleShowsCommunicationError() {
        // A reading of zero in every value (32 °F is 0 °C) brings up the communication error alert
        // instead of values.
        SampleScreen screen = AppFlow.connect(AppFlow.probe("HG").setSample(0, 0, 32, 0, 0, 0, 0, "1"));

        sample(screen);

        AlertDialog alert = ((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(alert.isShowing());
        assertEquals(screen.getString(R.string.communication_error),
                shadowOf(alert).getMessage().toString());
    }

    @Test
    public void probeGpsGivesTheReadingItsPosition() {
        // GPGGA positions are degrees and minutes. 4807.038 N is 48 + 7.038 / 60 = 48.1173, and
        // 01131.000 E is 11 + 31 / 60 = 11.516667.
        String gpgga = "$GPGGA,123519,4807.03800,N,01131.00000,E,1,08,0.9,545.4,M,46.9,M,,*47";
        SampleScreen screen = AppFlow.connect(AppFlow.probe("HF").setInfo("3800 mV", "x", gpgga)
                .setSample(0.2, 20, 68, 20, 3, 1, 1, "1"));

        sample(screen);

        assertEquals(48.1173, Double.parseDouble(value(screen, R.id.latitude)), 1e-5);
        assertEquals(11.516667, Double.parseDouble(value(screen, R.id.longitude)), 1e-5);
    }

    @Test
    public void fnProbeHidesThePositionRows() {
        // An FN probe's screen hides both position rows as soon as it opens, before any sample is
        // taken.
        SampleScreen screen = AppFlow.connect(AppFlow.probe("FN"));

        assertEquals(View.GONE, screen.findViewById(R.id.latitudeContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.longitudeContainer).getVisibility());
    }

    @Test
    public void backAsksThenYesClosesLinkAndScreen() {
        StandInProbe hg = AppFlow.probe("HG");
        SampleScreen screen = AppFlow.connect(hg);

        // Back only opens a confirmation. The screen stays until the positive button closes the
        // GATT and finishes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle(0);

        assertTrue(shadowOf(hg.getGatt()).isClosed());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backThenRescanReturnsToSplash() {
        StandInProbe hg = AppFlow.probe("HG");
        SampleScreen screen = AppFlow.connect(hg);

        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AndroidHost.idle(0);

        assertTrue(shadowOf(hg.getGatt()).isClosed());
        assertTrue(screen.isFinishing());
        assertTrue(AndroidHost.next() instanceof SplashScreen);
    }
}
