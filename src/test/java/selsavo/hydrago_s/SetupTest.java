/*
 * Exercises the setup screen opened from a connected sample screen, then returns with
 * AndroidHost.back to check that the changes reach that screen. The static screen field keeps the
 * sample screen from openSetup for those checks. Helpers search dialog forms and press their
 * buttons, idling after each click. Error messages are read either as plain toast text or from the
 * text view of a custom toast layout. The default locale is put back after each test, because the
 * decimal filter test changes it.
 */
package selsavo.hydrago_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import probe.AndroidHost;
import selsavo.hydrago_s.test.DecimalDigitsInputFilter;

/** The setup screen's jobs: zones, calibrations, pore water offset, shown values, reference link. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Captured when the test object is built, before the test body can change the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Set by openSetup, so tests can reach the sample screen after leaving setup.
     */
    static SampleScreen screen;

    static SetupActivity openSetup() {
        screen = AppFlow.connect(SampleScreenTest.hg());
        screen.findViewById(R.id.setup_button).performClick();
        return (SetupActivity) AndroidHost.next();
    }

    /**
     * A depth-first search that checks the root first and returns the first view of the type, or
     * null. It reaches a dialog's text field without an id lookup.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the button, then idles so work the click posted finishes before the next assertion.
     */
    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        AndroidHost.idle(0);
    }

    static String errorToast() {
        // Some messages come in a toast with a custom view, and their text is read from that
        // view's R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void zonesAddRenameDeleteAndReachTheSampleScreen() {
        SetupActivity setup = openSetup();
        ListView zones = setup.findViewById(R.id.location_list);

        // Each add opens a dialog whose text field takes the new name. Added zones follow Default
        // in order.
        setup.findViewById(R.id.add_location_button).performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Orchard");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        setup.findViewById(R.id.add_location_button).performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Field");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Default", "Orchard", "Field"), SampleScreenTest.items(zones));

        // Tapping a zone opens a dialog filled with its name. The positive button renames the
        // zone, and the neutral button on Default deletes it.
        shadowOf(zones).performItemClick(1);
        EditText name = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals("Orchard", name.getText().toString());
        name.setText("Vineyard");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(zones).performItemClick(0);
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);

        // The stored list shows the result, and so does the sample screen's spinner after
        // returning.
        assertEquals(Arrays.asList("Vineyard", "Field"), new ExportData(setup).getZones());
        assertTrue(AndroidHost.back() instanceof SampleScreen);
        assertEquals(Arrays.asList("Vineyard", "Field"),
                SampleScreenTest.items((Spinner) screen.findViewById(R.id.location_spinner)));
    }

    @Test
    public void addCalibrationNeedsAllFieldsAndAUniqueName() {
        SetupActivity setup = openSetup();
        setup.findViewById(R.id.add_calibration_button).performClick();
        AlertDialog add = dialog();
        View form = add.getWindow().getDecorView();
        EditText calName = form.findViewById(R.id.custom_name);
        EditText b = form.findViewById(R.id.custom_b);
        // The b field starts at 0.0224 and already holds a point, so the decimal filter refuses a
        // second one.
        assertEquals("0.0224", b.getText().toString());
        b.getText().append(".");
        assertEquals("0.0224", b.getText().toString());

        ((EditText) form.findViewById(R.id.custom_f)).setText("");
        // An empty field blocks saving with an error toast and leaves the dialog open.
        press(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals("All fields are required", errorToast());
        assertTrue(add.isShowing());

        ((EditText) form.findViewById(R.id.custom_f)).setText("0,5");
        calName.setText("Peat");
        press(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(setup.getString(R.string.cal_name_not_unique), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());

        calName.setText("Loam");
        press(add, DialogInterface.BUTTON_POSITIVE);
        // A unique name saves, closes the dialog and appends the calibration. b keeps its
        // prefilled value.
        assertFalse(add.isShowing());
        assertEquals(Arrays.asList("Default", "Peat", "Loam"), SampleScreenTest.items((ListView) setup.findViewById(R.id.calibration_list)));
        CustomCalibration loam = new ExportData(setup).getCustomCalibrations().get(2);
        assertEquals(0.0224, loam.getB(), 0);
        assertEquals(0.5, loam.getF(), 0);

        // After setup is left, the sample screen's calibration spinner lists the new calibration.
        AndroidHost.back();
        assertEquals(Arrays.asList("Default", "Peat", "Loam"),
                SampleScreenTest.items((Spinner) screen.findViewById(R.id.calibration_spinner)));
    }

    @Test
    public void customCalibrationEditsAndDeletesBuiltInsRefuse() {
        SetupActivity setup = openSetup();
        ListView list = setup.findViewById(R.id.calibration_list);
        setup.findViewById(R.id.add_calibration_button).performClick();
        ((EditText) dialog().getWindow().getDecorView().findViewById(R.id.custom_name)).setText("Sand");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // Row 1, the built-in Peat, shows a refusal toast instead of a form.
        shadowOf(list).performItemClick(1);
        assertEquals("This calibration cannot be edited or deleted", errorToast());

        // A custom row opens its filled form. The positive button saves the edits in place, so
        // Sand stays at row 2.
        shadowOf(list).performItemClick(2);
        View form = dialog().getWindow().getDecorView();
        assertEquals("Sand", ((EditText) form.findViewById(R.id.custom_name)).getText().toString());
        ((EditText) form.findViewById(R.id.custom_a)).setText("1.5");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1.5, new ExportData(setup).getCustomCalibrations().get(2).getA(), 0);

        shadowOf(list).performItemClick(2);
        // The neutral button deletes the calibration from the list and from storage, leaving the
        // two built-ins.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("Default", "Peat"), SampleScreenTest.items(list));
        assertEquals(2, new ExportData(setup).getCustomCalibrations().size());
    }

    @Test
    public void poreWaterOffsetTakesEitherSeparatorWithinBounds() {
        SetupActivity setup = openSetup();
        EditText offset = setup.findViewById(R.id.pore_water_number);
        View save = setup.findViewById(R.id.edit_pore_water_button);
        // The offset field starts at the default 3.4.
        assertEquals("3.4", offset.getText().toString());

        // 0.5 and 11 are outside the accepted bounds, and wet is not a number. Each shows the
        // bounds error and puts the field back to the saved value.
        for (String bad : new String[] {"0.5", "11", "wet"}) {
            offset.setText(bad);
            save.performClick();
            assertEquals(setup.getString(R.string.pore_water_bounds_error), ShadowToast.getTextOfLatestToast());
            assertEquals("3.4", offset.getText().toString());
        }
        // Either separator is taken: 5,5 saves. 1 is also inside the bounds and is stored as the
        // typed string.
        offset.setText("5,5");
        save.performClick();
        assertEquals(setup.getString(R.string.pore_water_settings_saved), ShadowToast.getTextOfLatestToast());
        offset.setText("1");
        save.performClick();
        assertEquals("1", setup.getSharedPreferences("hydrago_shared", Context.MODE_PRIVATE)
                .getString("pore_water_offset_string", ""));

        // Back on the sample screen, the next sample uses the new offset of 1.
        AndroidHost.back();
        ProbeJobsTest.sample(screen);
        // 12.34 x 78.78 / (20 - 1) = 51.2
        assertEquals("51.2 dS/m", ProbeJobsTest.value(screen, R.id.poreWaterEc));
    }

    @Test
    public void uncheckedValuesAreHiddenAndTheRestRestriped() {
        SetupActivity setup = openSetup();
        CheckBox wfv = setup.findViewById(R.id.checkbox_soil_moisture_wfv);
        assertTrue(wfv.isChecked());

        // One tap unchecks the box and writes false under show_soil_moisture_wfv at once.
        wfv.performClick();
        assertFalse(setup.getSharedPreferences("hydrago_shared", Context.MODE_PRIVATE)
                .getBoolean("show_soil_moisture_wfv", true));
        AndroidHost.back();

        // With the wfv row hidden, moisture percent becomes the first shown row and takes the grey
        // stripe, and °C after it is white. Stripes follow the visible order.
        assertEquals(View.GONE, screen.findViewById(R.id.soilMoistureWfv).getVisibility());
        assertEquals(0xf3f3f3f3, ((ColorDrawable) screen.findViewById(R.id.soilMoisturePercent).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) screen.findViewById(R.id.soilTemperatureC).getBackground()).getColor());

        screen.findViewById(R.id.setup_button).performClick();
        CheckBox again = AndroidHost.next().findViewById(R.id.checkbox_soil_moisture_wfv);
        // The box shows the stored false. Checking it again restores the row, and percent returns
        // to white as the second row.
        assertFalse(again.isChecked());
        again.performClick();
        AndroidHost.back();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.soilMoistureWfv).getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) screen.findViewById(R.id.soilMoisturePercent).getBackground()).getColor());
    }

    @Test
    public void referenceLinkOpensABrowser() {
        Activity setup = openSetup();

        // The link starts an ACTION_VIEW intent whose data ends in the reference PDF's file name.
        setup.findViewById(R.id.ref_pore_water_link).performClick();

        Intent browser = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getData().toString().endsWith("pore_water_reference.pdf"));
    }

    @Test
    public void decimalFilterRules() {
        // Under the InputFilter contract, filter returns empty to refuse typed text and null to
        // accept it as is. The argument 2 is the number of decimals allowed.
        DecimalDigitsInputFilter point = new DecimalDigitsInputFilter(2);
        // Under the starting locale the separator is a point. A comma is refused, and so are a
        // second point and a third decimal typed at the end.
        assertEquals("", point.filter(",", 0, 1, new SpannedString("1"), 1, 1));
        assertEquals("", point.filter(".", 0, 1, new SpannedString("1.2"), 3, 3));
        assertEquals("", point.filter("5", 0, 1, new SpannedString("1.23"), 4, 4));
        assertNull(point.filter("5", 0, 1, new SpannedString("1.2"), 3, 3));
        // Position matters: a digit typed at the start of 1.23 lands before the point, so it is
        // accepted.
        assertNull(point.filter("5", 0, 1, new SpannedString("1.23"), 0, 0));
        assertNull(point.filter(".", 0, 1, new SpannedString("12"), 2, 2));
        // A Spanned source is judged the same way, and a pasted 4.5 is refused as a whole.
        assertEquals("", point.filter(new SpannedString("."), 0, 1, new SpannedString("1.2"), 3, 3));
        assertEquals("", point.filter("4.5", 0, 3, new SpannedString("1.2"), 3, 3));

        // A filter built under a German default swaps the roles: a point is refused and a comma is
        // accepted once.
        Locale.setDefault(Locale.GERMANY);
        DecimalDigitsInputFilter comma = new DecimalDigitsInputFilter(2);
        assertEquals("", comma.filter(".", 0, 1, new SpannedString("1"), 1, 1));
        assertNull(comma.filter(",", 0, 1, new SpannedString("1"), 1, 1));
        assertEquals("", comma.filter(",", 0, 1, new SpannedString("1,5"), 3, 3));
    }
}
