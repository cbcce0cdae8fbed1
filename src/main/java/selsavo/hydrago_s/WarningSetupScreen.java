/*
 * Shows the warning thresholds of the current profile and lets the user pick, create, edit or
 * delete profiles. onResume rebuilds the spinner from WarningLevels, copies the current profile's
 * twelve values into fields, and renders them, so changes made on the new or edit screens appear
 * on return. The spinner, the delete dialog and the unit labels all update WarningLevels first and
 * then repeat part of that refresh chain. Temperatures are held in Celsius and converted only when
 * drawn in Fahrenheit.
 */
package selsavo.hydrago_s;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class WarningSetupScreen extends AppCompatActivity {

    private Button editWarnings;
    private Button newWarnings;
    private Button deleteWarnings;

    /**
     * Taken from CollectData in each onResume and registered with this activity; onDestroy removes
     * that registration.
     */
    private PogoServices pogo;

    private TextView units_select_f;
    private TextView units_select_c;

    private TextView moisture_clow_textview;
    private TextView moisture_low_textview;
    private TextView moisture_high_textview;
    private TextView moisture_chigh_textview;
    private TextView ec_clow_textview;
    private TextView ec_low_textview;
    private TextView ec_high_textview;
    private TextView ec_chigh_textview;
    private TextView temp_clow_textview;
    private TextView temp_low_textview;
    private TextView temp_high_textview;
    private TextView temp_chigh_textview;

    private Spinner spinner;

    /**
     * Copies of the current profile's levels, filled by setCurrentWarnings; the temp_ fields hold
     * Celsius values.
     */
    private double moisture_clow;
    private double moisture_low;
    private double moisture_high;
    private double moisture_chigh;
    private double ec_clow;
    private double ec_low;
    private double ec_high;
    private double ec_chigh;
    private double temp_clow;
    private double temp_low;
    private double temp_high;
    private double temp_chigh;

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("on pause happened");
    }
    @Override
    protected void onDestroy() {
        pogo.removeAppContext(this);
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        System.out.println("warningsetupscreen onresume");
        super.onResume();
        // Order matters: the spinner list is rebuilt first, then the values are loaded, then the
        // text is drawn from those loaded values.
        setWarningSpinner();
        setCurrentWarnings();
        setTextWithWarnings();
        pogo = CollectData.getPogoServices();
        pogo.addAppContext(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_setup_screen);

        editWarnings = findViewById(R.id.edit_warnings_button);
        newWarnings = findViewById(R.id.new_warnings_button);
        deleteWarnings = findViewById(R.id.delete_warnings_button);
        moisture_clow_textview = findViewById(R.id.moisture_clow_warning);
        moisture_low_textview = findViewById(R.id.moisture_low_warning);
        moisture_high_textview = findViewById(R.id.moisture_high_warning);
        moisture_chigh_textview = findViewById(R.id.moisture_chigh_warning);
        ec_clow_textview = findViewById(R.id.ec_clow_warning);
        ec_low_textview = findViewById(R.id.ec_low_warning);
        ec_high_textview = findViewById(R.id.ec_high_warning);
        ec_chigh_textview = findViewById(R.id.ec_chigh_warning);
        temp_clow_textview = findViewById(R.id.temp_clow_warning);
        temp_low_textview = findViewById(R.id.temp_low_warning);
        temp_high_textview = findViewById(R.id.temp_high_warning);
        temp_chigh_textview = findViewById(R.id.temp_chigh_warning);
        spinner = findViewById(R.id.warning_select_spinner);
        units_select_f = findViewById(R.id.units_select_f);
        units_select_c = findViewById(R.id.units_select_c);

        // For if user wants to delete profile
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                // Yes button, deletes the current profile and refreshes the screen
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // delete stuff
                        WarningLevels.deleteWarningProfile(WarningLevels.getCurrentWarningProfile());
                        // After deletion the spinner is rebuilt so the removed name disappears,
                        // and the values shown are whatever WarningLevels now reports as current.
                        setWarningSpinner();
                        setCurrentWarnings();
                        setTextWithWarnings();
                    }
                })
                // don't delete
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        // button to edit warnings
        editWarnings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is awaited; onResume reloads the list and values when the user comes
                // back from either screen.
                Intent intent = new Intent(WarningSetupScreen.this, WarningEditScreen.class);
                startActivity(intent);
            }
        });

        // button to create a new warnings profile
        newWarnings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WarningSetupScreen.this, WarningNewScreen.class);
                startActivity(intent);
            }
        });

        // button to delete warnings
        deleteWarnings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // if current profile is default, can't delete
                if (WarningLevels.getCurrentWarningProfile().equals("default")) {
                    // The test is on the exact name "default", so that profile cannot be removed
                    // here and the dialog is not shown for it.
                    Toast.makeText(getApplicationContext(), getString(R.string.cannot_delete_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The single builder is reused, so title and message are reset on every click to
                // name the profile current at that moment; the yes button deletes whichever
                // profile is current when it is pressed.
                builder.setTitle(getString(R.string.delete_button_text) + " " + WarningLevels.getCurrentWarningProfile() + "?");
                builder.setMessage(getString(R.string.delete_profile_message) + " " + WarningLevels.getCurrentWarningProfile() + "?");
                builder.show();
            }
        });

        // set current unit as Fahrenheit
        units_select_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the text is redrawn, not reloaded, because the stored temperatures stay in
                // Celsius and only their display changes.
                WarningLevels.setCurrentUnit("F");
                setTextWithWarnings();
            }
        });

        // set current unit as Celsius
        units_select_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WarningLevels.setCurrentUnit("C");
                setTextWithWarnings();
            }
        });

        // select warning spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in the profile list from WarningLevels, the same
                // source the adapter was built from in setWarningSpinner. The chosen profile
                // becomes current in WarningLevels before its values are reloaded and drawn.
                WarningLevels.setCustomWarningLevels(WarningLevels.getWarningProfiles().get(position));
                setCurrentWarnings();
                setTextWithWarnings();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Rebuilt on every resume and after a deletion so the dropdown reflects the current set of
     * profile names.
     */
    private void setWarningSpinner() {
        List<String> list = WarningLevels.getWarningProfiles();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // set spinner to currently selected profile
        spinner.setSelection(list.indexOf(WarningLevels.getCurrentWarningProfile()));
    }

    // set warnings to values for the current profile
    private void setCurrentWarnings() {
        // Reads the levels of whichever profile WarningLevels holds as current; temperatures come
        // from the Celsius getters.
        moisture_clow = WarningLevels.getMoistureClow();
        moisture_low = WarningLevels.getMoistureLow();
        moisture_high = WarningLevels.getMoistureHigh();
        moisture_chigh = WarningLevels.getMoistureChigh();
        ec_clow = WarningLevels.getEcClow();
        ec_low = WarningLevels.getEcLow();
        ec_high = WarningLevels.getEcHigh();
        ec_chigh = WarningLevels.getEcChigh();
        temp_clow = WarningLevels.getTempc_clow();
        temp_low = WarningLevels.getTempc_low();
        temp_high = WarningLevels.getTempc_high();
        temp_chigh = WarningLevels.getTempc_chigh();
    }

    // sets text of warnings
    private void setTextWithWarnings() {
        // set text by String.format, ensures only 2 decimal places
        moisture_clow_textview.setText(String.format("%.02f",moisture_clow));
        // String.format uses the default locale, so the decimal separator shown can be a comma;
        // for example 12.5 is displayed as 12.50 or 12,50.
        moisture_low_textview.setText(String.format("%.02f",moisture_low));
        moisture_high_textview.setText(String.format("%.02f",moisture_high));
        moisture_chigh_textview.setText(String.format("%.02f",moisture_chigh));

        ec_clow_textview.setText(String.format("%.02f",ec_clow));
        ec_low_textview.setText(String.format("%.02f",ec_low));
        ec_high_textview.setText(String.format("%.02f",ec_high));
        ec_chigh_textview.setText(String.format("%.02f",ec_chigh));

        // Anything but "C" falls to the Fahrenheit branch, which recolours the unit labels the
        // same way WarningNewScreen does.
        if (WarningLevels.getCurrentUnit().equals("C")) {
            units_select_c.setTextColor(getResources().getColor(R.color.black));
            units_select_f.setTextColor(getResources().getColor(R.color.light_grey));

            temp_clow_textview.setText(String.format("%.02f", temp_clow));
            temp_low_textview.setText(String.format("%.02f", temp_low));
            temp_high_textview.setText(String.format("%.02f", temp_high));
            temp_chigh_textview.setText(String.format("%.02f", temp_chigh));
        } else {
            units_select_c.setTextColor(getResources().getColor(R.color.light_grey));
            units_select_f.setTextColor(getResources().getColor(R.color.black));

            // Stored Celsius values are converted only for display; for example 25°C shows as
            // 77.00 and 100°C as 212.00.
            temp_clow_textview.setText(String.format("%.02f", CtoF(temp_clow)));
            temp_low_textview.setText(String.format("%.02f", CtoF(temp_low)));
            temp_high_textview.setText(String.format("%.02f", CtoF(temp_high)));
            temp_chigh_textview.setText(String.format("%.02f", CtoF(temp_chigh)));
        }
    }

    // Celsius to Fahrenheit
    private double CtoF(double c) {
        // Inverse of the (F - 32) * 5/9 conversion WarningNewScreen applies before saving, so a
        // value entered as 212°F and saved as 100°C shows again as 212.00 here.
        return (c * 1.8) + 32;
    }
}
