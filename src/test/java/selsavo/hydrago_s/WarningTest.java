/*
 * Works through the warning-level screens reached from setup and the static WarningLevels store
 * behind them. A profile is kept in the warning_profiles SharedPreferences as twelve
 * comma-separated numbers, in the order moisture, EC, temperature, each as critical low, low,
 * high, critical high. The chosen profile's name goes under key default in default_profile.
 * Screens show two decimals and temperature in the selected unit, and the new and edit screens
 * refuse bad input by toast, staying open until a save succeeds.
 */
package selsavo.hydrago_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import probe.AndroidHost;

/** Warning profiles: view and choose, new, edit, and WarningLevels' rules. */
@RunWith(RobolectricTestRunner.class)
public class WarningTest {

    /**
     * These ids are in the same order as the stored comma string, so the output of shown() lines
     * up with a profile's numbers; NEW and EDIT keep that order.
     */
    static final int[] SHOWN = {R.id.moisture_clow_warning, R.id.moisture_low_warning, R.id.moisture_high_warning,
            R.id.moisture_chigh_warning, R.id.ec_clow_warning, R.id.ec_low_warning, R.id.ec_high_warning,
            R.id.ec_chigh_warning, R.id.temp_clow_warning, R.id.temp_low_warning, R.id.temp_high_warning,
            R.id.temp_chigh_warning};
    static final int[] NEW = {R.id.new_moisture_clow_warning, R.id.new_moisture_low_warning,
            R.id.new_moisture_high_warning, R.id.new_moisture_chigh_warning, R.id.new_ec_clow_warning,
            R.id.new_ec_low_warning, R.id.new_ec_high_warning, R.id.new_ec_chigh_warning,
            R.id.new_temp_clow_warning, R.id.new_temp_low_warning, R.id.new_temp_high_warning,
            R.id.new_temp_chigh_warning};
    static final int[] EDIT = {R.id.edit_moisture_clow_warning, R.id.edit_moisture_low_warning,
            R.id.edit_moisture_high_warning, R.id.edit_moisture_chigh_warning, R.id.edit_ec_clow_warning,
            R.id.edit_ec_low_warning, R.id.edit_ec_high_warning, R.id.edit_ec_chigh_warning,
            R.id.edit_temp_clow_warning, R.id.edit_temp_low_warning, R.id.edit_temp_high_warning,
            R.id.edit_temp_chigh_warning};

    @Before
    public void freshProcessUnit() {
        // setCurrentUnit is static, so a unit chosen in one test could carry into the next; each
        // test starts in Celsius.
        WarningLevels.setCurrentUnit("C");
    }

    static Activity openWarnings() {
        SetupTest.openSetup().findViewById(R.id.warning_levels_button).performClick();
        return AndroidHost.next();
    }

    static String shown(Activity screen, int[] ids) {
        StringBuilder all = new StringBuilder();
        for (int id : ids) {
            // Joins the field texts with slashes in id order, giving strings such as
            // DEFAULT_SHOWN.
            all.append(all.length() == 0 ? "" : "/").append(((TextView) screen.findViewById(id)).getText());
        }
        return all.toString();
    }

    static void fill(Activity screen, int[] ids, String values) {
        // The limit of -1 keeps trailing empty strings, so 10/20/30 followed by nine slashes gives
        // twelve entries, nine of them empty; without it, each[3] would be out of bounds.
        String[] each = values.split("/", -1);
        for (int i = 0; i < ids.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(each[i]);
        }
    }

    static void pickProfile(Activity screen, String name) {
        Spinner spinner = screen.findViewById(R.id.warning_select_spinner);
        // This relies on the spinner listing profiles in the order of getWarningProfiles().
        spinner.setSelection(WarningLevels.getWarningProfiles().indexOf(name));
        // The spinner's selection callback arrives through the main looper, so idling lets it load
        // the profile before the fields are read.
        AndroidHost.idle(0);
    }

    static final String DEFAULT_SHOWN =
            "16.00/22.00/28.00/34.00/0.15/0.20/0.28/0.33/12.00/18.00/26.00/31.00";

    @Test
    public void viewUnitsChooseAndDeleteProfiles() {
        // The profile is written to preferences before the screen opens, so the screen must load
        // it from there.
        RuntimeEnvironment.getApplication().getSharedPreferences("warning_profiles", Context.MODE_PRIVATE).edit()
                .putString("dry", "5,10,15,20,1,2,3,4,0,10,20,30").commit();
        Activity screen = openWarnings();
        assertEquals(DEFAULT_SHOWN, shown(screen, SHOWN));

        screen.findViewById(R.id.units_select_f).performClick();
        // Only the temperatures convert: 12 °C gives 12 × 9/5 + 32 = 53.60 °F, and 31 °C gives
        // 87.80.
        assertTrue(shown(screen, SHOWN).endsWith("/53.60/64.40/78.80/87.80"));
        screen.findViewById(R.id.units_select_c).performClick();
        assertEquals(DEFAULT_SHOWN, shown(screen, SHOWN));

        screen.findViewById(R.id.delete_warnings_button).performClick();
        // The current profile is still default, which can't be deleted.
        assertEquals(screen.getString(R.string.cannot_delete_message), ShadowToast.getTextOfLatestToast());

        Spinner spinner = screen.findViewById(R.id.warning_select_spinner);
        // The items are compared as sets because the spinner order isn't checked.
        assertEquals(new HashSet<>(Arrays.asList("default", "dry")), new HashSet<>(SampleScreenTest.items(spinner)));
        pickProfile(screen, "dry");
        assertEquals("5.00/10.00/15.00/20.00/1.00/2.00/3.00/4.00/0.00/10.00/20.00/30.00", shown(screen, SHOWN));
        // Choosing a profile also stores its name as the default choice.
        assertEquals("dry", screen.getSharedPreferences("default_profile", Context.MODE_PRIVATE).getString("default", ""));

        screen.findViewById(R.id.delete_warnings_button).performClick();
        // After confirmation, deleting the current profile falls back to default and reloads its
        // values.
        SetupTest.press(SetupTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("default"), WarningLevels.getWarningProfiles());
        assertEquals("default", WarningLevels.getCurrentWarningProfile());
        assertEquals(DEFAULT_SHOWN, shown(screen, SHOWN));
    }

    @Test
    public void newProfileRulesThenSavedInCelsius() {
        Activity setup = openWarnings();
        setup.findViewById(R.id.new_warnings_button).performClick();
        Activity screen = AndroidHost.next();
        EditText name = screen.findViewById(R.id.new_warnings_profile_name);
        // Each row holds the values, a name, and the expected message's resource id as text, or
        // valid for the name prompt. The rows cover a missing value, a non-number, a taken name,
        // moisture levels that don't strictly rise, moisture of -1 or 101, EC and temperature out
        // of order, and an empty name.
        String[][] refused = {
                {"10/20/30/////////", "x", R.string.all_warnings_required + ""},
                {"10/./30/40/1/2/3/4/5/6/7/8", "x", R.string.warnings_not_numbers + ""},
                {"10/20/30/40/1/2/3/4/5/6/7/8", "default", R.string.profile_name_in_use + ""},
                {"10/20/20/40/1/2/3/4/5/6/7/8", "x", R.string.moisture + ""},
                {"-1/20/30/40/1/2/3/4/5/6/7/8", "x", R.string.moisture + ""},
                {"10/20/30/101/1/2/3/4/5/6/7/8", "x", R.string.moisture + ""},
                {"10/20/30/40/1/3/2/4/5/6/7/8", "x", R.string.ec + ""},
                {"10/20/30/40/1/2/3/4/5/6/8/7", "x", R.string.temperature + ""},
                {"10/20/30/40/1/2/3/4/5/6/7/8", "", "valid"}};
        for (String[] c : refused) {
            fill(screen, NEW, c[0]);
            name.setText(c[1]);
            screen.findViewById(R.id.save_new_warnings_button).performClick();
            String toast = ShadowToast.getTextOfLatestToast();
            // The ids were made text with + "" to fit the table and are parsed back here.
            String expected = c[2].equals("valid") ? screen.getString(R.string.valid_profile_name)
                    : screen.getString(Integer.parseInt(c[2]));
            // startsWith lets the toast carry more text after the message.
            assertTrue(c[0] + " gave " + toast, toast.startsWith(expected));
            assertFalse(screen.isFinishing());
        }

        // In Fahrenheit, 32, 50, 68 and 212 are saved as 0, 10, 20 and 100 Celsius, for example
        // (212 − 32) × 5/9 = 100, while moisture and EC stay unchanged.
        screen.findViewById(R.id.units_select_f).performClick();
        fill(screen, NEW, "10/20/30/40/1/2/3/4/32/50/68/212");
        name.setText("hot");
        screen.findViewById(R.id.save_new_warnings_button).performClick();

        assertTrue(screen.isFinishing());
        // Values are stored as double text with dots, such as 10.0.
        assertEquals("10.0,20.0,30.0,40.0,1.0,2.0,3.0,4.0,0.0,10.0,20.0,100.0",
                RuntimeEnvironment.getApplication().getSharedPreferences("warning_profiles", Context.MODE_PRIVATE)
                        .getString("hot", ""));
        // back() drops the finished new screen and resumes setup, whose spinner then lists hot.
        Activity back = AndroidHost.back();
        assertEquals(setup, back);
        assertTrue(SampleScreenTest.items((Spinner) back.findViewById(R.id.warning_select_spinner)).contains("hot"));
    }

    @Test
    public void editReplacesTheCurrentProfileAndCancelKeepsIt() {
        Activity setup = openWarnings();
        setup.findViewById(R.id.edit_warnings_button).performClick();
        Activity edit = AndroidHost.next();
        assertEquals("default", ((TextView) edit.findViewById(R.id.edit_warnings_current_profile)).getText().toString());
        // The edit screen works on the current profile and starts from its values.
        assertEquals(DEFAULT_SHOWN, shown(edit, EDIT));

        fill(edit, EDIT, "1/2/3/4/5/6/7/8/9/10/11/12");
        edit.findViewById(R.id.cancel_edit_warnings_button).performClick();
        // Cancel has already finished the edit screen; back() drops it and resumes setup, which
        // keeps the old values.
        AndroidHost.back();
        assertEquals(DEFAULT_SHOWN, shown(setup, SHOWN));

        setup.findViewById(R.id.edit_warnings_button).performClick();
        edit = AndroidHost.next();
        // A critical-high moisture of 200 is refused and the screen stays open; the corrected set
        // then saves over the current profile.
        fill(edit, EDIT, "10/20/30/200/1/2/3/4/5/6/7/8");
        edit.findViewById(R.id.save_edit_warnings_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(edit.getString(R.string.moisture)));
        fill(edit, EDIT, "10/20/30/40/1/2/3/4/5/6/7/8");
        edit.findViewById(R.id.save_edit_warnings_button).performClick();

        assertTrue(edit.isFinishing());
        AndroidHost.back();
        assertEquals("10.00/20.00/30.00/40.00/1.00/2.00/3.00/4.00/5.00/6.00/7.00/8.00", shown(setup, SHOWN));
    }

    @Test
    public void editUnderACommaLocaleSavesTheShownValues() {
        Locale locale = Locale.getDefault();
        // Under this locale the edit fields show commas, and finally restores the locale since
        // this class has no @After.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity setup = openWarnings();
            setup.findViewById(R.id.edit_warnings_button).performClick();
            Activity edit = AndroidHost.next();
            ((EditText) edit.findViewById(R.id.edit_ec_low_warning)).setText("-");
            edit.findViewById(R.id.save_edit_warnings_button).performClick();
            assertEquals(edit.getString(R.string.warnings_not_numbers), ShadowToast.getTextOfLatestToast());

            ((EditText) edit.findViewById(R.id.edit_ec_low_warning)).setText("0,2");
            edit.findViewById(R.id.save_edit_warnings_button).performClick();
            assertTrue(edit.isFinishing());
            assertEquals("16.0,22.0,28.0,34.0,0.15,0.2,0.28,0.33,12.0,18.0,26.0,31.0",
                    RuntimeEnvironment.getApplication().getSharedPreferences("warning_profiles", Context.MODE_PRIVATE)
                            .getString("default", ""));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void warningLevelsStorageRules() {
        Context app = RuntimeEnvironment.getApplication();
        // Loads the current profile into the static getters.
        WarningLevels.initWarningLevels(app);
        assertEquals("default", WarningLevels.getCurrentWarningProfile());
        assertEquals(0.28, WarningLevels.getEcHigh(), 0);

        WarningLevels.saveWarningLevels("wet", "1,2,3,4,5,6,7,8,9,10,11,12");
        // Name checks are case-sensitive: wet is taken, Wet is free.
        assertFalse(WarningLevels.warningProfileNameUnique("wet"));
        assertTrue(WarningLevels.warningProfileNameUnique("Wet"));
        WarningLevels.setCustomWarningLevels("wet");
        // After a reload wet is still current, so the choice persists; 12.0 is its twelfth value.
        WarningLevels.initWarningLevels(app);
        assertEquals("wet", WarningLevels.getCurrentWarningProfile());
        assertEquals(12.0, WarningLevels.getTempc_chigh(), 0);

        // Deleting default has no effect.
        WarningLevels.deleteWarningProfile("default");
        assertFalse(WarningLevels.warningProfileNameUnique("default"));
        WarningLevels.deleteWarningProfile("wet");
        // Deleting the current profile falls back to default at once and after a reload, leaving
        // default alone.
        assertEquals("default", WarningLevels.getCurrentWarningProfile());
        WarningLevels.initWarningLevels(app);
        assertEquals("default", WarningLevels.getCurrentWarningProfile());
        assertEquals(Arrays.asList("default"), WarningLevels.getWarningProfiles());
    }
}
