/*
 * Collects twelve warning thresholds and a name for a new warning profile, checks them, and stores
 * them through WarningLevels before closing. The Fahrenheit and Celsius labels write the unit
 * choice into WarningLevels and recolour themselves through setUnitLabels. The save listener reads
 * that same unit to decide whether the four temperature entries need converting. Saving passes
 * through a fixed chain of checks: all fields filled, all parse as numbers, name not already used,
 * moisture order and range, EC order, temperature order, then a non-empty name. The first failing
 * check shows a toast and keeps the screen open.
 */
package selsavo.hydrago_s;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class WarningNewScreen extends AppCompatActivity {

    /**
     * Obtained from CollectData in onResume and registered with this activity there; onDestroy
     * unregisters the same object.
     */
    private PogoServices pogo;

    private TextView units_select_f;
    private TextView units_select_c;

    private EditText new_moisture_clow_warning;
    private EditText new_moisture_low_warning;
    private EditText new_moisture_high_warning;
    private EditText new_moisture_chigh_warning;
    private EditText new_ec_clow_warning;
    private EditText new_ec_low_warning;
    private EditText new_ec_high_warning;
    private EditText new_ec_chigh_warning;
    private EditText new_temp_clow_warning;
    private EditText new_temp_low_warning;
    private EditText new_temp_high_warning;
    private EditText new_temp_chigh_warning;
    private EditText new_warnings_profile_name;

    private Button cancel_new_warnings_button;
    private Button save_new_warnings_button;

    /**
     * Parsed values from the save listener; they are filled only after every field is non-empty,
     * and the four temperatures end up in Celsius before any check or save uses them.
     */
    private double newMoistureClow;
    private double newMoistureLow;
    private double newMoistureHigh;
    private double newMoistureChigh;
    private double newEcClow;
    private double newEcLow;
    private double newEcHigh;
    private double newEcChigh;
    private double newTempClow;
    private double newTempLow;
    private double newTempHigh;
    private double newTempChigh;

    /**
     * Name typed into the profile-name field, read again on each save attempt.
     */
    private String profileName = "";

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("on pause happened");
    }
    @Override
    protected void onDestroy() {
        // pogo is only assigned in onResume, so this undoes the addAppContext registration made
        // there before the activity goes away.
        pogo.removeAppContext(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on each resume because the unit lives in WarningLevels and can be switched on
        // the setup screen while this one is paused.
        setUnitLabels();
        pogo = CollectData.getPogoServices();
        pogo.addAppContext(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_new_screen);

        new_moisture_clow_warning = findViewById(R.id.new_moisture_clow_warning);
        new_moisture_low_warning = findViewById(R.id.new_moisture_low_warning);
        new_moisture_high_warning = findViewById(R.id.new_moisture_high_warning);
        new_moisture_chigh_warning = findViewById(R.id.new_moisture_chigh_warning);
        new_ec_clow_warning = findViewById(R.id.new_ec_clow_warning);
        new_ec_low_warning = findViewById(R.id.new_ec_low_warning);
        new_ec_high_warning = findViewById(R.id.new_ec_high_warning);
        new_ec_chigh_warning = findViewById(R.id.new_ec_chigh_warning);
        new_temp_clow_warning = findViewById(R.id.new_temp_clow_warning);
        new_temp_low_warning = findViewById(R.id.new_temp_low_warning);
        new_temp_high_warning = findViewById(R.id.new_temp_high_warning);
        new_temp_chigh_warning = findViewById(R.id.new_temp_chigh_warning);
        new_warnings_profile_name = findViewById(R.id.new_warnings_profile_name);
        units_select_f = findViewById(R.id.units_select_f);
        units_select_c = findViewById(R.id.units_select_c);
        cancel_new_warnings_button = findViewById(R.id.cancel_new_warnings_button);
        save_new_warnings_button = findViewById(R.id.save_new_warnings_button);

        // set current unit as Fahrenheit
        units_select_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The unit choice is global in WarningLevels, so it also changes how the setup
                // screen shows temperatures and how this screen's save treats the temperature
                // fields.
                WarningLevels.setCurrentUnit("F");
                setUnitLabels();
            }
        });

        // set current unit as Celsius
        units_select_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WarningLevels.setCurrentUnit("C");
                setUnitLabels();
            }
        });

        // cancel button
        cancel_new_warnings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without storing anything; whatever was typed is discarded.
                finish();
            }
        });

        // save new profile
        save_new_warnings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // String.matches with an empty pattern is true only for an empty string, so this
                // checks that every field has text. A field of only spaces passes here, then fails
                // Double.parseDouble below and gets the not-numbers toast instead.
                if (!new_moisture_clow_warning.getText().toString().matches("") &&
                        !new_moisture_low_warning.getText().toString().matches("") &&
                        !new_moisture_high_warning.getText().toString().matches("") &&
                        !new_moisture_chigh_warning.getText().toString().matches("") &&
                        !new_ec_clow_warning.getText().toString().matches("") &&
                        !new_ec_low_warning.getText().toString().matches("") &&
                        !new_ec_high_warning.getText().toString().matches("") &&
                        !new_ec_chigh_warning.getText().toString().matches("") &&
                        !new_temp_clow_warning.getText().toString().matches("") &&
                        !new_temp_low_warning.getText().toString().matches("") &&
                        !new_temp_high_warning.getText().toString().matches("") &&
                        !new_temp_chigh_warning.getText().toString().matches("")) {
                    // Either decimal separator is taken, as in the setup screen's number fields.
                    try {
                        // One unparsable field aborts the whole save: fields parsed before it keep
                        // their new values in the fields above, but nothing is stored. With the
                        // comma swap, an entry of 1,5 is read as 1.5.
                        newMoistureClow = Double.parseDouble(new_moisture_clow_warning.getText().toString().replace(',', '.'));
                        newMoistureLow = Double.parseDouble(new_moisture_low_warning.getText().toString().replace(',', '.'));
                        newMoistureHigh = Double.parseDouble(new_moisture_high_warning.getText().toString().replace(',', '.'));
                        newMoistureChigh = Double.parseDouble(new_moisture_chigh_warning.getText().toString().replace(',', '.'));
                        newEcClow = Double.parseDouble(new_ec_clow_warning.getText().toString().replace(',', '.'));
                        newEcLow = Double.parseDouble(new_ec_low_warning.getText().toString().replace(',', '.'));
                        newEcHigh = Double.parseDouble(new_ec_high_warning.getText().toString().replace(',', '.'));
                        newEcChigh = Double.parseDouble(new_ec_chigh_warning.getText().toString().replace(',', '.'));
                        newTempClow = Double.parseDouble(new_temp_clow_warning.getText().toString().replace(',', '.'));
                        newTempLow = Double.parseDouble(new_temp_low_warning.getText().toString().replace(',', '.'));
                        newTempHigh = Double.parseDouble(new_temp_high_warning.getText().toString().replace(',', '.'));
                        newTempChigh = Double.parseDouble(new_temp_chigh_warning.getText().toString().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.warnings_not_numbers), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The saved temperatures are Celsius, so Fahrenheit input is converted first.
                    // For example, 212°F gives (212 - 32) * 5/9 = 100°C, and 32°F gives 0°C.
                    if (WarningLevels.getCurrentUnit().equals("F")) {
                        newTempClow = (newTempClow - 32) * (5 / 9.0);
                        newTempLow = (newTempLow - 32) * (5 / 9.0);
                        newTempHigh = (newTempHigh - 32) * (5 / 9.0);
                        newTempChigh = (newTempChigh - 32) * (5 / 9.0);
                    }
                    profileName = new_warnings_profile_name.getText().toString();
                    // The name check runs before the range checks, so a duplicate name is reported
                    // even when the numbers are also invalid.
                    if (!WarningLevels.warningProfileNameUnique(profileName)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.profile_name_in_use), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Each group needs strictly rising values, clow < low < high < chigh, so equal
                    // neighbours fail. Moisture must also stay within 0 to 100 inclusive: 0, 20,
                    // 60, 100 passes, while 0, 20, 60, 101 or 10, 20, 20, 80 fails.
                    if (newMoistureClow < newMoistureLow && newMoistureLow < newMoistureHigh &&
                        newMoistureHigh < newMoistureChigh && !(newMoistureClow < 0) &&
                            !(newMoistureChigh > 100)) {

                        if (newEcClow < newEcLow && newEcLow < newEcHigh &&
                                newEcHigh < newEcChigh) {

                            // Compared after conversion; the Fahrenheit formula is increasing, so
                            // the order of the entered values is kept. EC and temperature have no
                            // bounds, only order.
                            if (newTempClow < newTempLow && newTempLow < newTempHigh &&
                                    newTempHigh < newTempChigh) {

                                // An empty name is only caught after all numeric checks pass, so
                                // its toast appears last.
                                if (profileName.equals("")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.valid_profile_name), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Twelve values joined by commas in the order moisture, EC,
                                    // temperature, each group running clow, low, high, chigh.
                                    // Double's string form uses a dot, so commas only separate
                                    // values; moisture 10, 20, 60, 80 starts the string as
                                    // 10.0,20.0,60.0,80.0.
                                    String levels = newMoistureClow + "," + newMoistureLow + "," + newMoistureHigh + "," + newMoistureChigh
                                            + "," + newEcClow + "," + newEcLow + "," + newEcHigh + "," + newEcChigh
                                            + "," + newTempClow + "," + newTempLow + "," + newTempHigh + "," + newTempChigh;
                                    WarningLevels.saveWarningLevels(profileName, levels);

                                    // Leaves only after a successful save; the setup screen
                                    // reloads its profile list and values in its own onResume.
                                    finish();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.temperature) + " " + getString(R.string.warnings_invalid), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.ec) + " " + getString(R.string.warnings_invalid), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.moisture) + " " + getString(R.string.warnings_invalid), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.all_warnings_required), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the active unit in black and the other in light grey; any unit value other than "C" is
     * treated as Fahrenheit.
     */
    private void setUnitLabels() {
        if (WarningLevels.getCurrentUnit().equals("C")) {
            units_select_c.setTextColor(getResources().getColor(R.color.black));
            units_select_f.setTextColor(getResources().getColor(R.color.light_grey));
        } else {
            units_select_f.setTextColor(getResources().getColor(R.color.black));
            units_select_c.setTextColor(getResources().getColor(R.color.light_grey));
        }
    }

}
