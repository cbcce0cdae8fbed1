/*
 * Lets the user configure the app: it shows the device firmware version, edits the list of
 * locations, manages custom calibrations, saves the pore water value and chooses which
 * measurements to show. Calibrations and locations are read from and written back through an
 * ExportData instance. The pore water value and the display checkboxes are stored in a private
 * SharedPreferences file. onCreate must assign exportData and build both list views before the
 * click handlers are attached, because those handlers read the list view fields. Each custom
 * calibration dialog writes its seven EditText views into activity fields, and its OK listener
 * then reads those fields back.
 */
package selsavo.hydrago_s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.UUID;

import selsavo.hydrago_s.test.DecimalDigitsInputFilter;

public class SetupActivity extends AppCompatActivity {
    /**
     * Comes from CollectData's static accessor and is only used here to read the firmware version
     * shown at the top of the screen.
     */
    private PogoServices pogo;
    private String firmwareVersion;

    /**
     * Holds the custom calibrations and the location list. Every add, edit or delete is written
     * back through this object straight away.
     */
    private ExportData exportData;
    /**
     * Opened from the application context under the name "hydrago_shared". It holds the pore water
     * string and one boolean per display checkbox.
     */
    private SharedPreferences sharedPref;

    /**
     * Backing list for the location adapter. Rows are edited by index, and the whole list is
     * handed to exportData after every change.
     */
    private ArrayList<String> listItems = new ArrayList<>();
    /**
     * Names of the calibrations shown in the list. A row's position is matched back to a
     * CustomCalibration by comparing names.
     */
    private ArrayList<String> calibrationItems = new ArrayList<>();
    /**
     * Replaced with a new adapter on each call to populateCalibrationListView, which always wraps
     * the same calibrationItems list.
     */
    private ArrayAdapter<String> calibrationAdapter;
    private ListView calibrationListView;
    private ArrayAdapter<String> adapter;

    private ListView locationListView;
    /**
     * Activity context, used to build dialogs and to get the layout inflater. mContext is the
     * application context and is used for string lookups and for the location EditText.
     */
    private Context thisContext;
    private Context mContext;

    /**
     * Views inside whichever calibration dialog is open. They are reassigned by
     * buildCustomCalibrationView every time a dialog is built, so the OK handlers read the dialog
     * built most recently.
     */
    private EditText customName;
    private EditText customA;
    private EditText customB;
    private EditText customC;
    private EditText customD;
    private EditText customE;
    private EditText customF;

    /**
     * Shows the saved pore water string using the current locale's decimal separator. It is only
     * saved when the edit button is pressed.
     */
    private EditText poreWaterEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pogo = CollectData.getPogoServices();
        firmwareVersion = pogo.getFirmwareVersion();
        mContext = getApplicationContext();


        // The layout has to be set before any findViewById call below, including the ones inside
        // the populate and handle methods.
        setContentView(R.layout.activity_setup);
        thisContext = this;

        // Show firmware version
        TextView firmwareTextView = findViewById(R.id.firmwareVersionTextView);
        firmwareTextView.setText("Device firmware: "+firmwareVersion);

        // exportData has to exist before the populate calls that read zones and calibrations. The
        // populate calls have to come before handleZoneClick and handleCalibrationClick, because
        // those attach listeners to the list views the populate calls assign.
        exportData = new ExportData(this);
        sharedPref = this.getApplicationContext()
                .getSharedPreferences("hydrago_shared", Context.MODE_PRIVATE);

        populateZoneListView();
        populateCalibrationListView();
        handleEditPoreWaterEc();
        handleAddLocation();
        handleZoneClick();
        handleCalibrationClick();
        handleRefClick();
        handleAddCalibrationClick();
        handleWarningLevelsClick();

        // The value may have been saved with either separator, because the typed text is stored
        // exactly as entered. It is converted to the current locale's separator so that it
        // displays consistently. For example, "3,4" becomes "3.4" when the separator is '.', and
        // "3.4" becomes "3,4" when it is ','.
        String existingPoreWater = sharedPref.getString("pore_water_offset_string", "3.4");

        char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        if (sep == ',') {
            existingPoreWater = existingPoreWater.replace('.', ',');
        }
        if (sep == '.') {
            existingPoreWater = existingPoreWater.replace(',', '.');
        }

        this.poreWaterEditText = findViewById(R.id.pore_water_number);
        this.poreWaterEditText.setText(existingPoreWater);
        this.poreWaterEditText.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10)});


        // Each checkbox is ticked when its key is missing or stored as true. When the key is false
        // the box keeps the state it has in the layout.
        setChecked("show_soil_moisture_wfv", R.id.checkbox_soil_moisture_wfv);
        setChecked("show_soil_moisture_percent", R.id.checkbox_soil_moisture_percent);
        setChecked("show_soil_temperature_c", R.id.checkbox_soil_temperature_c);
        setChecked("show_soil_temperature_f", R.id.checkbox_soil_temperature_f);
        setChecked("show_bulk_ec_raw", R.id.checkbox_bulk_ec_raw);
        setChecked("show_bulk_ec_tc", R.id.checkbox_bulk_ec_tc);
        setChecked("show_pore_water_ec", R.id.checkbox_pore_water_ec);
        setChecked("show_raw_real_dielectric", R.id.checkbox_raw_real_dielectric);
        setChecked("show_raw_imaginary_dielectric", R.id.checkbox_raw_imaginary_dielectric);

        setChecked("show_latitude", R.id.checkbox_latitude);
        setChecked("show_longitude", R.id.checkbox_longitude);
        setChecked("show_loss_tangent", R.id.checkbox_loss_tangent);
    }

    /**
     * Only ever sets the box to checked, never unchecks it. A missing key counts as true.
     */
    private void setChecked(String paramName, int checkboxId) {
        if(sharedPref.getBoolean(paramName, true)) {
            ((CheckBox) findViewById(checkboxId)).setChecked(true);
        }
    }

    /**
     * Binds the seven dialog fields to the activity fields and applies the same input filter to
     * the six coefficient fields. If cc is given, its values are copied in; if cc is null, fixed
     * defaults are filled in. The name field gets no filter.
     */
    private void buildCustomCalibrationView(View dialogView, CustomCalibration cc) {
        customName = dialogView.findViewById(R.id.custom_name);
        customA = dialogView.findViewById(R.id.custom_a);
        customB = dialogView.findViewById(R.id.custom_b);
        customC = dialogView.findViewById(R.id.custom_c);
        customD = dialogView.findViewById(R.id.custom_d);
        customE = dialogView.findViewById(R.id.custom_e);
        customF = dialogView.findViewById(R.id.custom_f);

        char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();

        customA.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10)});
        customB.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10)});
        customC.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10)});
        customD.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10)});
        customE.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10)});
        customF.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10)});

        if (cc != null) {
            customName.setText(cc.getName());
            // DecimalFormat uses the default locale's symbols, so the separator it outputs matches
            // the one the input filter and safeTextParse expect. The pattern keeps at most twelve
            // fraction digits and drops trailing zeros.
            DecimalFormat df = new DecimalFormat("##.############");
            customA.setText(df.format(cc.getA()));
            customB.setText(df.format(cc.getB()));
            customC.setText(df.format(cc.getC()));
            customD.setText(df.format(cc.getD()));
            customE.setText(df.format(cc.getE()));
            customF.setText(df.format(cc.getF()));
        } else {
            // Set the default values
            customName.setText("new calibration");
            // The default coefficients are written with the locale's separator so the text matches
            // what the user would type. safeTextParse accepts either separator anyway.
            if (sep == ',') {
                customA.setText("0");
                customB.setText("0,0224");
                customC.setText("-0,00047");
                customD.setText("0,00000514");
                customE.setText("0");
                customF.setText("0");
            } else {
                customA.setText("0");
                customB.setText("0.0224");
                customC.setText("-0.00047");
                customD.setText("0.00000514");
                customE.setText("0");
                customF.setText("0");
            }
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Opens an empty calibration dialog. The calibration is only saved once every field is filled
     * and the name differs from all existing names.
     */
    private void handleAddCalibrationClick() {
        Button addCalButton = findViewById(R.id.add_calibration_button);
        addCalButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog uses the activity context. An application context cannot host an
                // AlertDialog window.
                AlertDialog.Builder dialog = new AlertDialog.Builder(thisContext, R.style.Theme_AppCompat_Light);
                dialog.setTitle(R.string.custom_calibration);
                LayoutInflater inflater = (LayoutInflater) thisContext.getSystemService(LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.custom_calibration, null);
                dialog.setView(dialogView);
                buildCustomCalibrationView(dialogView, null);

                dialog.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Replaced below so the dialog stays open on invalid input
                    }
                });
                dialog.setNegativeButton(mContext.getString(R.string.cancel_button_text), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                // The dialog's buttons exist only after show(), so the positive button is fetched
                // and given its own listener afterwards. A click on it then runs the checks
                // without closing the dialog automatically.
                final AlertDialog d = dialog.create();
                d.show();

                Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Any empty field, the name included, stops the save and shows the error
                        // toast. The dialog stays open.
                        if(customA.getText().toString().equals("")
                                || customB.getText().toString().equals("")
                                || customC.getText().toString().equals("")
                                || customD.getText().toString().equals("")
                                || customE.getText().toString().equals("")
                                || customF.getText().toString().equals("")
                                || customName.getText().toString().equals(""))
                        {
                            showErrorToast(mContext.getString(R.string.all_fields_required));
                        }
                        else
                        {
                            boolean unique = true;

                            // The check compares each stored name, trimmed, with the text exactly
                            // as typed. The loop stops at the first match.
                            for (CustomCalibration cc : exportData.getCustomCalibrations()) {
                                if (cc.getName().trim().equals(customName.getText().toString())) {
                                    unique  = false;
                                    break;
                                }
                            }

                            if (unique) {
                                // Each field is parsed with either separator accepted, and any
                                // text that fails to parse falls back to 0. For example,
                                // "-0,00047" becomes -0.00047.
                                Double Acal = safeTextParse(customA.getText().toString(), 0.);
                                Double Bcal = safeTextParse(customB.getText().toString(), 0.);
                                Double Ccal = safeTextParse(customC.getText().toString(), 0.);
                                Double Dcal = safeTextParse(customD.getText().toString(), 0.);
                                Double Ecal = safeTextParse(customE.getText().toString(), 0.);
                                Double Fcal = safeTextParse(customF.getText().toString(), 0.);
                                CustomCalibration cc = new CustomCalibration(customName.getText().toString(), Acal, Bcal, Ccal, Dcal, Ecal, Fcal);
                                // A fresh random UUID identifies the calibration. Deleting and
                                // editing find it by this id, not by its name.
                                cc.setUuid(UUID.randomUUID().toString());
                                exportData.addCalibration(cc);

                                // Rebuilds calibrationItems from exportData so the new name shows
                                // up, then resizes the list to fit its rows.
                                populateCalibrationListView();
                                calibrationAdapter.notifyDataSetChanged();
                                d.dismiss();
                            } else {
                                // Send toast
                                Toast toast = Toast.makeText(getApplicationContext(), mContext.getString(R.string.cal_name_not_unique), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens a fixed reference document through an ACTION_VIEW intent, which Android resolves to
     * whatever app handles the URI.
     */
    private void handleRefClick() {
        Button refPoreWater = findViewById(R.id.ref_pore_water_link);
        refPoreWater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/resources/documentation/pore_water_reference.pdf"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Opens WarningSetupScreen on top of this activity.
     */
    private void handleWarningLevelsClick() {
        Button warningLevels = findViewById(R.id.warning_levels_button);
        warningLevels.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(SetupActivity.this, WarningSetupScreen.class));
            }
        });
    }

    /**
     * Opens the edit dialog for a tapped calibration. The dialog can delete the calibration,
     * cancel, or replace it with the edited values.
     */
    private void handleCalibrationClick() {
        // Click list item to edit
        calibrationListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
            {
                // The tapped row is matched to a calibration by its displayed name, and the first
                // calibration with that name is used. Rows whose name matches no calibration do
                // nothing.
                for(final CustomCalibration cc : exportData.getCustomCalibrations())
                {
                    if (cc.getName().equals(calibrationItems.get(position))) {

                        // A calibration marked not deletable cannot be opened for editing at all.
                        // Only the error toast is shown.
                        if (!cc.getDeletable()) {
                            showErrorToast(getString(R.string.calibration_not_deletable));
                            return;
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(thisContext, R.style.Theme_AppCompat_Light);
                        dialog.setTitle(R.string.custom_calibration);
                        LayoutInflater inflater = (LayoutInflater) thisContext.getSystemService(LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.custom_calibration, null);
                        dialog.setView(dialogView);

                        // Fills the dialog with the selected calibration's current values using
                        // locale formatting.
                        buildCustomCalibrationView(dialogView, cc);

                        dialog.setNeutralButton(getString(R.string.delete_button_text), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Deletes by UUID, then rebuilds the visible names from
                                // exportData.
                                exportData.removeCalibration(cc.getUuid());
                                populateCalibrationListView();
                                calibrationAdapter.notifyDataSetChanged();

                                dialog.cancel();
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.cancel_button_text), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });
                        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Replaced below so the dialog stays open on invalid input
                            }
                        });
                        final AlertDialog d = dialog.create();
                        d.show();

                        // As in the add dialog, the listener is attached after show() so the
                        // dialog stays open when the input is rejected.
                        Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if(customA.getText().toString().equals("")
                                        || customB.getText().toString().equals("")
                                        || customC.getText().toString().equals("")
                                        || customD.getText().toString().equals("")
                                        || customE.getText().toString().equals("")
                                        || customF.getText().toString().equals("")
                                        || customName.getText().toString().equals(""))
                                {
                                    showErrorToast("All fields are required");
                                }
                                else
                                {
                                    // The name must differ from every other calibration. The
                                    // calibration being edited is skipped by UUID, so keeping the
                                    // same name is allowed.
                                    for (CustomCalibration calibration : exportData.getCustomCalibrations()) {
                                        if (!cc.getUuid().equals(calibration.getUuid())) {
                                            if (calibration.getName().trim().equals(customName.getText().toString())) {
                                                showErrorToast(mContext.getString(R.string.cal_name_not_unique));
                                                return;
                                            }
                                        }
                                    }

                                    // An edit removes the old entry and adds a new one with a new
                                    // UUID. The edited calibration therefore ends up with a
                                    // different id than it had before.
                                    exportData.removeCalibration(cc.getUuid());
                                    Double Acal = safeTextParse(customA.getText().toString(), 0.);
                                    Double Bcal = safeTextParse(customB.getText().toString(), 0.);
                                    Double Ccal = safeTextParse(customC.getText().toString(), 0.);
                                    Double Dcal = safeTextParse(customD.getText().toString(), 0.);
                                    Double Ecal = safeTextParse(customE.getText().toString(), 0.);
                                    Double Fcal = safeTextParse(customF.getText().toString(), 0.);
                                    CustomCalibration calibration = new CustomCalibration(customName.getText().toString(), Acal, Bcal, Ccal, Dcal, Ecal, Fcal);
                                    calibration.setUuid(UUID.randomUUID().toString());
                                    exportData.addCalibration(calibration);

                                    populateCalibrationListView();
                                    calibrationAdapter.notifyDataSetChanged();
                                    d.dismiss();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Parses a number after turning every comma into a period. Text that Double.parseDouble
     * rejects, including an empty string, returns safeValue instead. For example, "2,5" gives 2.5
     * and "abc" gives safeValue.
     */
    private Double safeTextParse(String txt, Double safeValue) {
        Double result;
        try {
            result = Double.parseDouble(txt.replace(',', '.'));
        } catch(NumberFormatException e) {
            result = safeValue;
        }
        return result;
    }

    /**
     * Opens a dialog to rename or delete the tapped location. The row index captured at tap time
     * is used for both.
     */
    private void handleZoneClick() {
        // Click list item to edit
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // A plain EditText serves as the whole dialog body. Its text color is set to black
                // explicitly.
                AlertDialog.Builder alert = new AlertDialog.Builder(thisContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
                alert.setTitle(R.string.location_name);
                final EditText input = new EditText(mContext);
                input.setTextColor(Color.parseColor("#000000"));
                input.setText(listItems.get(position));
                // Requests the soft keyboard whenever focus changes on the field. The requestFocus
                // call after show() is what triggers this listener.
                input.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        // Posted so the keyboard request runs after the focus change has been
                        // handled.
                        input.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //show keyboard for input
                                InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
                alert.setView(input);
                alert.setPositiveButton(getString(R.string.save_button_text), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Replaces the entry at the tapped index, refreshes the list, then saves
                        // the full list through exportData.
                        listItems.set(position, input.getText().toString());
                        adapter.notifyDataSetChanged();
                        exportData.updateLocationList(listItems);
                        dialog.cancel();
                    }
                });
                alert.setNeutralButton(getString(R.string.delete_button_text), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Removes the entry by index and saves the shorter list. The list view is
                        // then resized, because one fewer row changes its measured height.
                        listItems.remove(position);
                        adapter.notifyDataSetChanged();

                        exportData.updateLocationList(listItems);
                        setListViewHeightBasedOnChildren(locationListView);
                    }
                });
                alert.setNegativeButton(mContext.getString(R.string.cancel_button_text), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Canceled.
                        dialog.cancel();
                    }
                });

                // requestFocus comes after the dialog is shown, so the field is attached to a
                // window by the time the posted keyboard request runs.
                alert.create().show();
                //show keyboard
                input.requestFocus();
            }
        });
    }

    /**
     * Rebuilds the calibration list from exportData and fits the list view's height to its rows.
     * It then scrolls the outer ScrollView back to the top.
     */
    private void populateCalibrationListView()
    {
        calibrationListView = findViewById(R.id.calibration_list);
        // The adapter is created before the list is cleared. This works because the adapter wraps
        // the same calibrationItems list, which is refilled right after.
        calibrationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, calibrationItems);
        calibrationItems.clear();
        for(CustomCalibration cc : exportData.getCustomCalibrations())
        {
            calibrationItems.add(cc.getName());
        }
        calibrationListView.setAdapter(calibrationAdapter);
        calibrationAdapter.notifyDataSetChanged();

        // The list view's height is set to its full content so the enclosing ScrollView handles
        // scrolling.
        setListViewHeightBasedOnChildren(calibrationListView);
        ScrollView svl = findViewById(R.id.setup_scrollview);
        svl.fullScroll(View.FOCUS_UP);
        svl.smoothScrollTo(0, 0);
    }

    /**
     * Fills listItems from exportData's zones and sizes the list view to fit. listItems is not
     * cleared first, so every call appends another copy; onCreate calls it once.
     */
    private void populateZoneListView()
    {
        locationListView = findViewById(R.id.location_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);
        for(String zone : exportData.getZones())
        {
            listItems.add(zone);
        }
        locationListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        setListViewHeightBasedOnChildren(locationListView);
        ScrollView svl = findViewById(R.id.setup_scrollview);
        svl.fullScroll(View.FOCUS_UP);
        svl.smoothScrollTo(0, 0);
    }

    /**
     * Opens a dialog with one text field. OK appends the text as a new location and saves the full
     * list.
     */
    private void handleAddLocation() {
        Button addLocationButton = findViewById(R.id.add_location_button);
        addLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(thisContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
                alert.setTitle(R.string.location_name);
                final EditText input = new EditText(mContext);
                input.setTextColor(Color.parseColor("#000000"));
                input.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        input.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //show keyboard for input
                                InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
                alert.setView(input);
                alert.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The text is appended exactly as entered, with no check for empty or
                        // repeated names. The list is saved and then resized.
                        String value = input.getText().toString();
                        listItems.add(value);
                        exportData.updateLocationList(listItems);
                        adapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(locationListView);
                    }
                });
                alert.setNegativeButton(mContext.getString(R.string.cancel_button_text), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });

                alert.show();
                //show keyboard
                input.requestFocus();
            }
        });
    }

    /**
     * Returns true when the text parses as a double after commas are turned into periods. It never
     * throws a NumberFormatException.
     */
    private Boolean isValidNumber(String candidate) {
        String tmp = candidate.replace(',', '.');
        Boolean result;
        try {
            Double.parseDouble(tmp);
            result = true;
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    /**
     * Saves the typed pore water value only when it parses and lies between 1.0 and 10.0,
     * inclusive. If it is rejected, the field is reset to the previously saved string.
     */
    private void handleEditPoreWaterEc() {
        Button editPoreWater = findViewById(R.id.edit_pore_water_button);
        editPoreWater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String default_pore_water = "3.4";
                // This is read before validating so the field can be reset to it if the new value
                // is rejected.
                String existing_pore_water = sharedPref.getString("pore_water_offset_string", default_pore_water);
                String candidate = poreWaterEditText.getText().toString();
                if (!isValidNumber(candidate)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.pore_water_bounds_error), Toast.LENGTH_SHORT);
                    toast.show();
                    poreWaterEditText.setText(existing_pore_water);
                } else {
                    // The fallback of 3.4 cannot be used here, because isValidNumber has already
                    // confirmed the text parses.
                    Double pore_water_offset = safeTextParse(candidate, 3.4);
                    // For example, "0,5" parses to 0.5 and is rejected, "10" is accepted, and
                    // "10,1" is rejected.
                    if (pore_water_offset < 1.0 || pore_water_offset > 10.0) {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.pore_water_bounds_error), Toast.LENGTH_SHORT);
                        toast.show();
                        poreWaterEditText.setText(existing_pore_water);
                    } else {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The string is stored as typed, with its own separator. commit writes it
                        // synchronously before the toast is shown.
                        editor.putString("pore_water_offset_string", candidate);
                        editor.commit();
                        poreWaterEditText.setText(candidate);

                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.pore_water_settings_saved), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });
    }



    /**
     * Maps the clicked checkbox's id to its preference key and stores its new checked state. An id
     * not in the switch is ignored.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        switch(view.getId()) {
            case R.id.checkbox_soil_moisture_wfv:
                if (checked)
                    showParameter("show_soil_moisture_wfv", R.id.checkbox_soil_moisture_wfv);
                else
                    hideParameter("show_soil_moisture_wfv", R.id.checkbox_soil_moisture_wfv);
                break;
            case R.id.checkbox_soil_moisture_percent:
                if (checked)
                    showParameter("show_soil_moisture_percent", R.id.checkbox_soil_moisture_percent);
                else
                    hideParameter("show_soil_moisture_percent", R.id.checkbox_soil_moisture_percent);
                break;
            case R.id.checkbox_soil_temperature_c:
                if (checked)
                    showParameter("show_soil_temperature_c", R.id.checkbox_soil_temperature_c);
                else
                    hideParameter("show_soil_temperature_c", R.id.checkbox_soil_temperature_c);
                break;
            case R.id.checkbox_soil_temperature_f:
                if (checked)
                    showParameter("show_soil_temperature_f", R.id.checkbox_soil_temperature_f);
                else
                    hideParameter("show_soil_temperature_f", R.id.checkbox_soil_temperature_f);
                break;
            case R.id.checkbox_bulk_ec_raw:
                if (checked)
                    showParameter("show_bulk_ec_raw", R.id.checkbox_bulk_ec_raw);
                else
                    hideParameter("show_bulk_ec_raw", R.id.checkbox_bulk_ec_raw);
                break;
            case R.id.checkbox_bulk_ec_tc:
                if (checked)
                    showParameter("show_bulk_ec_tc", R.id.checkbox_bulk_ec_tc);
                else
                    hideParameter("show_bulk_ec_tc", R.id.checkbox_bulk_ec_tc);
                break;
            case R.id.checkbox_pore_water_ec:
                if (checked)
                    showParameter("show_pore_water_ec", R.id.checkbox_pore_water_ec);
                else
                    hideParameter("show_pore_water_ec", R.id.checkbox_pore_water_ec);
                break;
            case R.id.checkbox_raw_real_dielectric:
                if (checked)
                    showParameter("show_raw_real_dielectric", R.id.checkbox_raw_real_dielectric);
                else
                    hideParameter("show_raw_real_dielectric", R.id.checkbox_raw_real_dielectric);
                break;
            case R.id.checkbox_raw_imaginary_dielectric:
                if (checked)
                    showParameter("show_raw_imaginary_dielectric", R.id.checkbox_raw_imaginary_dielectric);
                else
                    hideParameter("show_raw_imaginary_dielectric", R.id.checkbox_raw_imaginary_dielectric);
                break;
            case R.id.checkbox_latitude:
                if (checked)
                    showParameter("show_latitude", R.id.checkbox_latitude);
                else
                    hideParameter("show_latitude", R.id.checkbox_latitude);
                break;
            case R.id.checkbox_longitude:
                if (checked)
                    showParameter("show_longitude", R.id.checkbox_longitude);
                else
                    hideParameter("show_longitude", R.id.checkbox_longitude);
                break;
            case R.id.checkbox_loss_tangent:
                if (checked)
                    showParameter("show_loss_tangent", R.id.checkbox_loss_tangent);
                else
                    hideParameter("show_loss_tangent", R.id.checkbox_loss_tangent);
                break;
        }
    }

    /**
     * Stores true for the key. The checkbox id is not used.
     */
    private void showParameter(String paramName, int checkboxId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(paramName, true);
        editor.commit();
    }

    /**
     * Stores false for the key, so setChecked will leave that box in its layout state on the next
     * onCreate.
     */
    private void hideParameter(String paramName, int checkboxId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(paramName, false);
        editor.commit();
    }

    /**
     * Sets a ListView's height to the sum of its measured rows plus the dividers between them, so
     * the list can sit inside a ScrollView without scrolling on its own. For example, three rows
     * of 48 px with a 2 px divider give 144 + 2 × 2 = 148. It returns early when the list has no
     * adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // The width spec carries the list's current width with the UNSPECIFIED mode, so rows are
        // not constrained horizontally.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        int totalHeight = 0;
        View item = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back in for reuse, so the adapter can rebind one
            // view instead of inflating a new one for each row.
            item = listAdapter.getView(i, item, listView);
            if (i == 0) {
                item.setLayoutParams(new ViewGroup.LayoutParams(widthSpec,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // An UNSPECIFIED height spec lets each row report its natural height.
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // No divider below the last item; an empty list gets no negative height
        layoutParams.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Shows text in the error_toast layout as a long toast centered vertically on the screen.
     */
    private void showErrorToast(String text) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.error_toast,
                (ViewGroup) findViewById(R.id.custom_toast_container));
        TextView errortext = layout.findViewById(R.id.text);
        errortext.setText(text);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
