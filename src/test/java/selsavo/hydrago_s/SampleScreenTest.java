/*
 * Exercises the sample screen after a real connect through AppFlow. Saved results are read back
 * through a fresh ExportData, so each check sees what was persisted, not what the screen holds.
 * Spinner choices go through pick, which idles so selection work runs before the next step. The
 * hydrago_shared preferences carry the chosen calibration and zone. The setup screen is left with
 * AndroidHost.back so the sample screen picks up changes made there.
 */
package selsavo.hydrago_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import probe.AndroidHost;
import probe.StandInProbe;

/** The sample screen's jobs: demo mode, sample and save, memo and save, calibration and zone, phone location. */
@RunWith(RobolectricTestRunner.class)
public class SampleScreenTest {

    /**
     * Every test here uses the same sample. Real 20.0 and compensated EC 1.234 fix the moisture
     * and pore water results, and the zero-padded serial checks that leading zeros are stripped.
     */
    static StandInProbe hg() {
        return AppFlow.probe("HG").setSample(0.25, 21.5, 70.7, 20.0, 3.0, 1.234, 1.1, "0000012345");
    }

    static List<Reading> stored() {
        // A new ExportData over the application reads what the screen saved.
        return new ExportData(RuntimeEnvironment.getApplication()).getAll();
    }

    /** What a list or spinner shows, in order. */
    static List<String> items(AdapterView<?> view) {
        // Uses each item's toString, which for ZoneLocation is its name.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            items.add(view.getAdapter().getItem(i).toString());
        }
        return items;
    }

    static void pick(Spinner spinner, int position) {
        // Idles after the selection so any work it posted runs before the caller goes on.
        spinner.setSelection(position);
        AndroidHost.idle(0);
    }

    @Test
    public void demoModeAfterTwentyOneTapsSamplesTheDemoProbe() {
        // A scan that finds no probes shows the no-devices message, and taps on it count toward
        // demo mode.
        Activity list = AppFlow.scan();
        View message = list.findViewById(R.id.no_devices_message);
        // The first 15 taps show nothing. Taps 16 to 20 count down from 5 to 1, and the 21st opens
        // the sample screen for the DEMO device.
        for (int tap = 1; tap <= 15; tap++) {
            message.performClick();
        }
        assertEquals(0, ShadowToast.shownToastCount());
        for (int left = 5; left >= 1; left--) {
            message.performClick();
            assertEquals("Demo mode in " + left + " more clicks", ShadowToast.getTextOfLatestToast());
        }
        message.performClick();

        SampleScreen screen = (SampleScreen) AndroidHost.next();
        assertEquals("DEMO", ((TextView) screen.findViewById(R.id.device_name_output)).getText().toString());
        ProbeJobsTest.sample(screen);
        double wfv = Double.parseDouble(ProbeJobsTest.value(screen, R.id.soilMoistureWfv).replace(" wfv", ""));
        double c = Double.parseDouble(ProbeJobsTest.value(screen, R.id.soilTemperatureC).replace(" °C", ""));
        double f = Double.parseDouble(ProbeJobsTest.value(screen, R.id.soilTemperatureF).replace(" °F", ""));
        // Demo values are checked only by range and by the Fahrenheit relation. Rounding each
        // temperature to one decimal can leave them up to 0.14 apart, within the 0.2 allowed.
        assertTrue(wfv >= 0 && wfv <= 0.45);
        assertTrue(c >= 0 && c <= 20);
        assertEquals(c * 1.8 + 32, f, 0.2);
    }

    @Test
    public void sampleAndSaveStoresTheReading() {
        SampleScreen screen = AppFlow.connect(hg());

        screen.findViewById(R.id.sample_and_save_button).performClick();
        AndroidHost.idle(0);

        // Sample and save stores exactly one reading, with the probe's values and the stripped
        // serial, and confirms with a Saved toast.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        List<Reading> readings = stored();
        assertEquals(1, readings.size());
        assertEquals(0.25, readings.get(0).getMoistureWfv(), 0);
        assertEquals("12345", readings.get(0).getHpSerial());
    }

    @Test
    public void memoThenSaveStoresTheReadingWithItsMemo() {
        SampleScreen screen = AppFlow.connect(hg());
        View save = screen.findViewById(R.id.save_button);
        View memo = screen.findViewById(R.id.take_memo_button);
        // Save stays disabled until a sample exists, and the memo button appears along with the
        // sample.
        assertFalse(save.isEnabled());

        ProbeJobsTest.sample(screen);
        assertTrue(save.isEnabled());
        assertEquals(View.VISIBLE, memo.getVisibility());

        memo.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("north corner");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle(0);
        TextView memoText = screen.findViewById(R.id.temp_memo_text);
        assertEquals("north corner", memoText.getText().toString());
        assertEquals(View.VISIBLE, memoText.getVisibility());

        save.performClick();
        AndroidHost.idle(0);
        assertEquals("north corner", stored().get(0).getMemo());
        // After saving, Save is disabled until the next sample.
        assertFalse(save.isEnabled());
    }

    @Test
    public void aMemoIsNotCarriedIntoTheNextSample() {
        SampleScreen screen = AppFlow.connect(hg());
        ProbeJobsTest.sample(screen);
        screen.findViewById(R.id.take_memo_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("north corner");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle(0);

        // Sampling again clears the memo, so the reading saved afterwards has an empty memo.
        ProbeJobsTest.sample(screen);
        screen.findViewById(R.id.save_button).performClick();
        AndroidHost.idle(0);
        assertEquals("", stored().get(0).getMemo());
    }

    @Test
    public void calibrationChoiceRecomputesMoistureAndIsRemembered() {
        ExportData data = new ExportData(RuntimeEnvironment.getApplication());
        // A stored custom calibration is listed after the two built-ins in the spinner.
        CustomCalibration mine = new CustomCalibration("Mine", 1.0, 2.0, 0.0, 0.0, 0.0, 0.0);
        mine.setUuid("mine-uuid");
        data.addCalibration(mine);
        SampleScreen screen = AppFlow.connect(hg());
        Spinner calibrations = screen.findViewById(R.id.calibration_spinner);
        assertEquals(Arrays.asList("Default", "Peat", "Mine"), items(calibrations));

        ProbeJobsTest.sample(screen);
        // With Default, the percent is wfv x 100. Picking Peat recomputes the shown reading at
        // once, to the same 24.162 % that ReadingTest derives for Peat at real 20.
        assertEquals("25.0 %", ProbeJobsTest.value(screen, R.id.soilMoisturePercent));
        pick(calibrations, 1);

        assertEquals("24.162 %", ProbeJobsTest.value(screen, R.id.soilMoisturePercent));
        assertEquals("0.242 wfv", ProbeJobsTest.value(screen, R.id.soilMoistureWfv));
        // The choice is kept by uuid under custom-cal-uuid, and a newly started sample screen
        // selects it again.
        assertEquals("2", screen.getSharedPreferences("hydrago_shared", Context.MODE_PRIVATE)
                .getString("custom-cal-uuid", ""));
        Activity again = AndroidHost.start(new Intent(screen, SampleScreen.class));
        assertEquals("Peat", ((Spinner) again.findViewById(R.id.calibration_spinner)).getSelectedItem().toString());
    }

    @Test
    public void zoneChoiceIsRememberedAndSavedWithTheReading() {
        // The stored zones replace Default, so the spinner shows exactly these two.
        new ExportData(RuntimeEnvironment.getApplication())
                .updateLocationList(new ArrayList<>(Arrays.asList("Field A", "Field B")));
        SampleScreen screen = AppFlow.connect(hg());
        Spinner zones = screen.findViewById(R.id.location_spinner);
        assertEquals(Arrays.asList("Field A", "Field B"), items(zones));

        pick(zones, 1);
        screen.findViewById(R.id.sample_and_save_button).performClick();
        AndroidHost.idle(0);

        // The picked zone is kept by name and written into the saved reading.
        assertEquals("Field B", screen.getSharedPreferences("hydrago_shared", Context.MODE_PRIVATE)
                .getString("selectedZoneName", ""));
        assertEquals("Field B", stored().get(0).getLocationName());
    }

    @Test
    public void aDeletedZoneFallsBackToTheFirstZone() {
        new ExportData(RuntimeEnvironment.getApplication())
                .updateLocationList(new ArrayList<>(Arrays.asList("Field A", "Field B")));
        SampleScreen screen = AppFlow.connect(hg());
        pick((Spinner) screen.findViewById(R.id.location_spinner), 1);

        screen.findViewById(R.id.setup_button).performClick();
        // Setup removes the picked zone while the sample screen waits in the back stack. On
        // return, the saved reading goes to the first remaining zone.
        new ExportData(AndroidHost.next()).updateLocationList(new ArrayList<>(Arrays.asList("Field A")));
        AndroidHost.back();
        screen.findViewById(R.id.sample_and_save_button).performClick();
        AndroidHost.idle(0);

        assertEquals("Field A", stored().get(0).getLocationName());
    }

    @Test
    public void phoneLocationGoesIntoTheReadingOfAProbeWithoutGps() {
        // With both location permissions granted, the reading of a probe that sends no GPGGA uses
        // the phone's position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SampleScreen screen = AppFlow.connect(hg());
        ProbeJobsTest.sample(screen);
        // Before any fix arrives, the latitude row shows 0.
        assertEquals("0", ProbeJobsTest.value(screen, R.id.latitude));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.520008);
        fix.setLongitude(13.404954);
        // After a fix is delivered, the next sample carries the phone's coordinates as given, with
        // all six decimals.
        shadowOf(screen.getSystemService(LocationManager.class)).simulateLocation(fix);
        ProbeJobsTest.sample(screen);

        assertEquals("52.520008", ProbeJobsTest.value(screen, R.id.latitude));
        assertEquals("13.404954", ProbeJobsTest.value(screen, R.id.longitude));
    }
}
