/*
 * Holds the thresholds of the selected warning profile in static fields, shared by every screen of
 * the app. Profiles live in the "warning_profiles" SharedPreferences, each name mapped to a comma
 * string of twelve numbers. The "default_profile" file keeps the selected profile name under the
 * key "default". initWarningLevels must run before any method that reads context or
 * defaultProfile, because it sets both and creates the built-in profile on first run. Loading
 * copies one profile's string into the fields, while saving writes only to preferences.
 */
package selsavo.hydrago_s;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class WarningLevels {
    //moisture and EC warning levels
    private static double moisture_clow, moisture_low, moisture_high, moisture_chigh,ec_clow, ec_low, ec_high, ec_chigh;
    //temp variables -- stored in C
    private static double tempc_clow, tempc_low, tempc_high, tempc_chigh;
    //current unit of measurement for temperature (C or F)
    private static String unit = "C";
    /**
     * Set by initWarningLevels and used by every method that opens preferences. Until then, those
     * methods cannot work.
     */
    private static Context context;
    //shared preferences holding the name of the selected warning profile
    private static SharedPreferences defaultProfile;
    /**
     * Built-in thresholds in load order: moisture 16 to 34, EC 0.15 to 0.33, temperature 12 to 31
     * in Celsius.
     */
    private static String default_profile = "16,22,28,34,0.15,0.2,0.28,0.33,12,18,26,31";
    /**
     * Public and static, so any class can change it directly. The methods here keep it in step
     * with the selection stored in defaultProfile, except setDefaultWarningLevels.
     */
    public static String currentProfile = "default";

    public static void initWarningLevels(Context c) {
        context = c;
        SharedPreferences prefs = context.getSharedPreferences("warning_profiles", Context.MODE_PRIVATE);
        defaultProfile = context.getSharedPreferences("default_profile", Context.MODE_PRIVATE);
        Map<String, ?> warning_profiles = prefs.getAll();
        //set default when none is present -- hardcoding default
        if (warning_profiles.get("default") == null) {
            // The selection is reset to "default" only in this first-run case. A stored selection
            // is otherwise left as it is.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("default", default_profile);
            editor.commit();
            SharedPreferences.Editor defaultEdit = defaultProfile.edit();
            //adding in default_profile value when none is present
            defaultEdit.putString("default", "default");
            defaultEdit.commit();
        }
        // Prints each stored profile as a debug trace; it has no effect on state.
        for (Map.Entry<String, ?> entry : warning_profiles.entrySet()) {
            System.out.println("map values: " + entry.getKey() + ": " + entry.getValue().toString());
        }
        // If no selection was ever stored, the built-in profile is used. If the selected name has
        // no entry, getString falls back to the default_profile numbers while currentProfile still
        // takes the missing name.
        String defaultProfileFromSharedPrefs = defaultProfile.getString("default", "default");
        setWarningLevels(prefs.getString(defaultProfileFromSharedPrefs, default_profile).split(","));
        currentProfile = defaultProfileFromSharedPrefs;
    }

    /**
     * The unit is kept only in memory, so it resets to "C" whenever the process starts again.
     */
    public static void setCurrentUnit(String u) {
        unit = u;
    }

    public static String getCurrentUnit() {
        return unit;
    }

    public static double getMoistureClow() {return moisture_clow;}
    public static double getMoistureLow() {return moisture_low;}
    public static double getMoistureHigh() {return moisture_high;}
    public static double getMoistureChigh() {return moisture_chigh;}

    public static double getEcClow() {return  ec_clow;}
    public static double getEcLow() {return  ec_low;}
    public static double getEcHigh() {return  ec_high;}
    public static double getEcChigh() {return  ec_chigh;}

    public static double getTempc_clow() { return tempc_clow; }
    public static double getTempc_low() { return tempc_low; }
    public static double getTempc_high() { return tempc_high; }
    public static double getTempc_chigh() { return tempc_chigh; }

    //get profiles
    public static ArrayList<String> getWarningProfiles() {
        // Returns every stored profile name, "default" included after init, in the map's iteration
        // order rather than sorted.
        ArrayList<String> profiles = new ArrayList<String>();
        SharedPreferences prefs = context.getSharedPreferences("warning_profiles", Context.MODE_PRIVATE);
        Map<String, ?> warning_profiles = prefs.getAll();
        for (Map.Entry<String, ?> entry: warning_profiles.entrySet()) {
            profiles.add(entry.getKey());
        }
        return profiles;
    }

    /**
     * Adds or replaces a profile by name, with no check on the string's format. commit() writes
     * synchronously.
     */
    public static void saveWarningLevels(String profileName, String warningLevels) {
        SharedPreferences prefs = context.getSharedPreferences("warning_profiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(profileName, warningLevels);
        editor.commit();

    }

    /**
     * Needs at least twelve parsable entries. Fewer throw ArrayIndexOutOfBoundsException, and a
     * non-number throws NumberFormatException.
     */
    private static void setWarningLevels(String[] levels) {
        moisture_clow = Double.parseDouble(levels[0]);
        moisture_low = Double.parseDouble(levels[1]);
        moisture_high = Double.parseDouble(levels[2]);
        moisture_chigh = Double.parseDouble(levels[3]);
        ec_clow = Double.parseDouble(levels[4]);
        ec_low = Double.parseDouble(levels[5]);
        ec_high = Double.parseDouble(levels[6]);
        ec_chigh = Double.parseDouble(levels[7]);
        tempc_clow = Double.parseDouble(levels[8]);
        tempc_low = Double.parseDouble(levels[9]);
        tempc_high = Double.parseDouble(levels[10]);
        tempc_chigh = Double.parseDouble(levels[11]);
    }

    /**
     * Loads the built-in profile without changing the stored selection, so the next
     * initWarningLevels restores whatever was selected before.
     */
    public static void setDefaultWarningLevels() {
        String stringOfWarnings = context.getSharedPreferences("warning_profiles", Context.MODE_PRIVATE).getString("default", default_profile);
        setWarningLevels(stringOfWarnings.split(","));
        currentProfile = "default";
    }

    /**
     * Also stores the new name as the selection, so it survives a restart. An unknown name loads
     * the default_profile numbers but is still recorded as selected.
     */
    public static void setCustomWarningLevels(String newCurrentProfile) {
        String stringOfWarnings = context.getSharedPreferences("warning_profiles", Context.MODE_PRIVATE).getString(newCurrentProfile, default_profile);
        setWarningLevels(stringOfWarnings.split(","));
        currentProfile = newCurrentProfile;
        SharedPreferences.Editor editor = defaultProfile.edit();
        editor.putString("default", newCurrentProfile);
        editor.commit();
    }

    public static String getCurrentWarningProfile() {
        return currentProfile;
    }

    //check if profile name is unique. Return true if unique, false if already contained in shared preferences
    public static boolean warningProfileNameUnique(String profileName) {
        // An exact, case-sensitive key match. After init, "default" is always taken.
        SharedPreferences prefs = context.getSharedPreferences("warning_profiles", Context.MODE_PRIVATE);
        Map<String, ?> warning_profiles = prefs.getAll();
        for (Map.Entry<String, ?> entry: warning_profiles.entrySet()) {
            if (entry.getKey().equals(profileName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The "default" profile can never be removed. Any other name, even one that is not current or
     * not stored, resets the selection to "default". The level fields are not reloaded here.
     */
    public static void deleteWarningProfile(String profileName) {
        if (!profileName.equals("default")) {
            SharedPreferences prefs = context.getSharedPreferences("warning_profiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(profileName);
            editor.commit();
            //reset current profile to default
            currentProfile = "default";
            SharedPreferences.Editor defaultEdit = defaultProfile.edit();
            defaultEdit.putString("default", currentProfile);
            defaultEdit.commit();
        }
    }
}
