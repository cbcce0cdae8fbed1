/*
 * Lets the user edit the twelve warning thresholds (moisture, EC and temperature, four each) of
 * the profile currently selected in WarningLevels. onResume fills the fields from the stored
 * levels, and the F/C labels switch how the temperature fields are shown. The save button parses
 * every field, turns Fahrenheit input back into Celsius and checks that each group rises strictly.
 * Only then does it write one comma-joined string for the current profile and close the screen.
 * Each check that fails shows a toast and leaves the screen open.
 */
package selsavo.hydrago_s;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class WarningEditScreen extends AppCompatActivity {

    private EditText edit_moisture_clow_warning;
    private EditText edit_moisture_low_warning;
    private EditText edit_moisture_high_warning;
    private EditText edit_moisture_chigh_warning;
    private EditText edit_ec_clow_warning;
    private EditText edit_ec_low_warning;
    private EditText edit_ec_high_warning;
    private EditText edit_ec_chigh_warning;
    private EditText edit_temp_clow_warning;
    private EditText edit_temp_low_warning;
    private EditText edit_temp_high_warning;
    private EditText edit_temp_chigh_warning;
    private Button cancel_edit_warnings_button;
    private Button save_edit_warnings_button;
    private TextView edit_warnings_current_profile;
    private TextView units_select_f;
    private TextView units_select_c;
    /**
     * Scratch values for one save attempt: written by the save handler between parsing and
     * building the stored string, and not read anywhere else.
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
     * Obtained from CollectData in onResume and handed this activity; onDestroy hands it back
     * through removeAppContext.
     */
    private PogoServices pogo;

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("on pause happened");
    }

    @Override
    protected void onDestroy() {
        // Undoes the setContext call made in onResume, so the shared PogoServices object no longer
        // holds this finished activity.
        pogo.removeAppContext(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so levels or a profile changed on another screen
        // show up here; it also overwrites any text left unsaved in the fields.
        setTextWithWarnings();
        edit_warnings_current_profile.setText(WarningLevels.getCurrentWarningProfile());
        pogo = CollectData.getPogoServices();
        pogo.setContext(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_edit_screen);

        edit_moisture_clow_warning = findViewById(R.id.edit_moisture_clow_warning);
        edit_moisture_low_warning = findViewById(R.id.edit_moisture_low_warning);
        edit_moisture_high_warning = findViewById(R.id.edit_moisture_high_warning);
        edit_moisture_chigh_warning = findViewById(R.id.edit_moisture_chigh_warning);

        edit_ec_clow_warning = findViewById(R.id.edit_ec_clow_warning);
        edit_ec_low_warning = findViewById(R.id.edit_ec_low_warning);
        edit_ec_high_warning = findViewById(R.id.edit_ec_high_warning);
        edit_ec_chigh_warning = findViewById(R.id.edit_ec_chigh_warning);

        edit_temp_clow_warning = findViewById(R.id.edit_temp_clow_warning);
        edit_temp_low_warning = findViewById(R.id.edit_temp_low_warning);
        edit_temp_high_warning = findViewById(R.id.edit_temp_high_warning);
        edit_temp_chigh_warning = findViewById(R.id.edit_temp_chigh_warning);

        cancel_edit_warnings_button = findViewById(R.id.cancel_edit_warnings_button);
        save_edit_warnings_button = findViewById(R.id.save_edit_warnings_button);

        edit_warnings_current_profile = findViewById(R.id.edit_warnings_current_profile);

        units_select_f = findViewById(R.id.units_select_f);
        units_select_c = findViewById(R.id.units_select_c);

        // Changing the unit redraws all twelve fields from the stored levels, so edits not yet
        // saved are lost. The new unit also decides how temperatures are parsed on save.
        units_select_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WarningLevels.setCurrentUnit("F");
                setTextWithWarnings();
            }
        });

        units_select_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WarningLevels.setCurrentUnit("C");
                setTextWithWarnings();
            }
        });

        // Leaves without writing anything; the stored levels stay as they were.
        cancel_edit_warnings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Checks run in a fixed order (blank fields, number format, moisture, EC, temperature),
        // and only the first failing group is reported.
        save_edit_warnings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so this rejects only empty fields.
                // A field holding just spaces passes here and is caught as a number-format error
                // below.
                if (!edit_moisture_clow_warning.getText().toString().matches("") &&
                        !edit_moisture_low_warning.getText().toString().matches("") &&
                        !edit_moisture_high_warning.getText().toString().matches("") &&
                        !edit_moisture_chigh_warning.getText().toString().matches("") &&
                        !edit_ec_clow_warning.getText().toString().matches("") &&
                        !edit_ec_low_warning.getText().toString().matches("") &&
                        !edit_ec_high_warning.getText().toString().matches("") &&
                        !edit_ec_chigh_warning.getText().toString().matches("") &&
                        !edit_temp_clow_warning.getText().toString().matches("") &&
                        !edit_temp_low_warning.getText().toString().matches("") &&
                        !edit_temp_high_warning.getText().toString().matches("") &&
                        !edit_temp_chigh_warning.getText().toString().matches("")) {
                    // Either decimal separator is taken, as the fields are shown in the locale's form.
                    try {
                        // Every field is parsed before anything is saved, so one bad entry aborts
                        // the whole save. Nothing is half-written.
                        newMoistureClow = Double.parseDouble(edit_moisture_clow_warning.getText().toString().replace(',', '.'));
                        newMoistureLow = Double.parseDouble(edit_moisture_low_warning.getText().toString().replace(',', '.'));
                        newMoistureHigh = Double.parseDouble(edit_moisture_high_warning.getText().toString().replace(',', '.'));
                        newMoistureChigh = Double.parseDouble(edit_moisture_chigh_warning.getText().toString().replace(',', '.'));
                        newEcClow = Double.parseDouble(edit_ec_clow_warning.getText().toString().replace(',', '.'));
                        newEcLow = Double.parseDouble(edit_ec_low_warning.getText().toString().replace(',', '.'));
                        newEcHigh = Double.parseDouble(edit_ec_high_warning.getText().toString().replace(',', '.'));
                        newEcChigh = Double.parseDouble(edit_ec_chigh_warning.getText().toString().replace(',', '.'));
                        newTempClow = Double.parseDouble(edit_temp_clow_warning.getText().toString().replace(',', '.'));
                        newTempLow = Double.parseDouble(edit_temp_low_warning.getText().toString().replace(',', '.'));
                        newTempHigh = Double.parseDouble(edit_temp_high_warning.getText().toString().replace(',', '.'));
                        newTempChigh = Double.parseDouble(edit_temp_chigh_warning.getText().toString().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        // The return keeps the stale newX values from being used when any parse
                        // fails.
                        Toast.makeText(getApplicationContext(), getString(R.string.warnings_not_numbers), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // temperatures are stored in Celsius
                    if (WarningLevels.getCurrentUnit().equals("F")) {
                        // 5 / 9.0 forces floating-point division, since the integer form 5 / 9
                        // would be 0. For example, 68 F gives (68 - 32) * 5/9 = 20 C. EC and
                        // moisture values are never converted.
                        newTempClow = (newTempClow - 32) * (5 / 9.0);
                        newTempLow = (newTempLow - 32) * (5 / 9.0);
                        newTempHigh = (newTempHigh - 32) * (5 / 9.0);
                        newTempChigh = (newTempChigh - 32) * (5 / 9.0);
                    }

                    // Moisture must rise strictly and stay within 0 to 100. The default 16, 22,
                    // 28, 34 passes; 0, 10, 10, 50 fails because two thresholds are equal.
                    if ((newMoistureClow < newMoistureLow) && newMoistureLow < newMoistureHigh && newMoistureHigh < newMoistureChigh &&
                                                        !(newMoistureClow < 0.0) && !(newMoistureChigh > 100.0)) {
                        // EC has no range limit, only strict ordering.
                        if ((newEcClow < newEcLow) && (newEcLow < newEcHigh) && (newEcHigh < newEcChigh)) {
                            // Checked after conversion, so ordering holds in Celsius. Since the
                            // conversion keeps order, it is the same ordering the user typed in
                            // Fahrenheit.
                            if ((newTempClow < newTempLow) && (newTempLow < newTempHigh) && (newTempHigh < newTempChigh)) {
                                    // The order must match the index order that
                                    // WarningLevels.setWarningLevels reads: moisture, EC, then
                                    // temperature, each clow, low, high, chigh. Double's string
                                    // form always uses '.', so the stored numbers never add commas
                                    // that would upset the split(",") on load.
                                    String saveString = newMoistureClow + "," + newMoistureLow + "," + newMoistureHigh + "," + newMoistureChigh + "," +
                                    newEcClow + "," + newEcLow + "," + newEcHigh + "," + newEcChigh + "," +
                                    newTempClow + "," + newTempLow + "," + newTempHigh + "," + newTempChigh;
                                    // Only the stored string for the profile changes here. The
                                    // in-memory levels returned by the WarningLevels getters keep
                                    // their old values until a profile is loaded again.
                                    WarningLevels.saveWarningLevels(WarningLevels.getCurrentWarningProfile(), saveString);
                                    finish();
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

    private void setTextWithWarnings() {
        // The "%.2f" format follows the default locale and may show a decimal comma, which the
        // save handler turns back into a point.
        edit_moisture_clow_warning.setText("" + String.format("%.2f", WarningLevels.getMoistureClow()), TextView.BufferType.EDITABLE);
        edit_moisture_low_warning.setText("" + String.format("%.2f", WarningLevels.getMoistureLow()), TextView.BufferType.EDITABLE);
        edit_moisture_high_warning.setText("" + String.format("%.2f", WarningLevels.getMoistureHigh()), TextView.BufferType.EDITABLE);
        edit_moisture_chigh_warning.setText("" + String.format("%.2f", WarningLevels.getMoistureChigh()), TextView.BufferType.EDITABLE);
        edit_ec_clow_warning.setText("" + String.format("%.2f", WarningLevels.getEcClow()), TextView.BufferType.EDITABLE);
        edit_ec_low_warning.setText("" + String.format("%.2f", WarningLevels.getEcLow()), TextView.BufferType.EDITABLE);
        edit_ec_high_warning.setText("" + String.format("%.2f", WarningLevels.getEcHigh()), TextView.BufferType.EDITABLE);
        edit_ec_chigh_warning.setText("" + String.format("%.2f", WarningLevels.getEcChigh()), TextView.BufferType.EDITABLE);
        // The active unit label is drawn black and the other light grey. Temperatures are always
        // read in Celsius and converted only for display.
        if (WarningLevels.getCurrentUnit().equals("C")) {
            units_select_c.setTextColor(getResources().getColor(R.color.black));
            units_select_f.setTextColor(getResources().getColor(R.color.light_grey));
            edit_temp_clow_warning.setText(""+String.format("%.2f", WarningLevels.getTempc_clow()), TextView.BufferType.EDITABLE);
            edit_temp_low_warning.setText(""+String.format("%.2f", WarningLevels.getTempc_low()), TextView.BufferType.EDITABLE);
            edit_temp_high_warning.setText(""+String.format("%.2f", WarningLevels.getTempc_high()), TextView.BufferType.EDITABLE);
            edit_temp_chigh_warning.setText(""+String.format("%.2f", WarningLevels.getTempc_chigh()), TextView.BufferType.EDITABLE);
        } else {
            units_select_c.setTextColor(getResources().getColor(R.color.light_grey));
            units_select_f.setTextColor(getResources().getColor(R.color.black));
            // For example, a stored 12 C is shown as 12 * 1.8 + 32 = 53.60.
            edit_temp_clow_warning.setText(""+String.format("%.2f", CtoF(WarningLevels.getTempc_clow())), TextView.BufferType.EDITABLE);
            edit_temp_low_warning.setText(""+String.format("%.2f", CtoF(WarningLevels.getTempc_low())), TextView.BufferType.EDITABLE);
            edit_temp_high_warning.setText(""+String.format("%.2f", CtoF(WarningLevels.getTempc_high())), TextView.BufferType.EDITABLE);
            edit_temp_chigh_warning.setText(""+String.format("%.2f", CtoF(WarningLevels.getTempc_chigh())), TextView.BufferType.EDITABLE);
        }
    }

    /**
     * 1.8 is 9/5, the inverse of the save handler's conversion; 26 C gives 78.8 F.
     */
    private double CtoF(double c) {
        return (c * 1.8) + 32;
    }
}
