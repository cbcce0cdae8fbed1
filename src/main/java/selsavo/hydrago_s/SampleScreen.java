/*
 * Lets the user take soil readings from a connected probe, shows them in labeled rows, and saves
 * them through ExportData. The sample buttons run an AsyncTask whose background step calls
 * CollectData.setData(mCallback). When the callback fires, the progress dialog is closed and
 * dataReady builds a Reading on the UI thread from CollectData's getters, a location, the selected
 * zone, the memo and the selected calibration, then fills the rows. Two spinners choose the zone
 * and the calibration and store the choice in the "hydrago_shared" preferences. When the probe has
 * no GPS and GPS is not banned, a phone location listener keeps the latest fix; it is registered
 * on resume and on each sample, and removed on pause and destroy.
 */
package selsavo.hydrago_s;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SampleScreen extends AppCompatActivity {

    /**
     * Built with the activity itself at construction time; its methods are first called from
     * onResume and the click handlers, after onCreate has run.
     */
    private ExportData exportData = new ExportData(this);

    /**
     * Taken from CollectData in onCreate and can be null; onStart, onResume, onPause and onDestroy
     * check it for null before use.
     */
    private PogoServices pogo;
    /**
     * Null until the first dataReady and replaced on each sample. The memo dialog, the calibration
     * spinner and the save button all act on whichever reading is current.
     */
    private Reading currentReading;
    private Context sampleScreenContext;
    private TextView battery_output;
    private List<ZoneLocation> locations;
    /**
     * Set by populateLocationDropdown and by the zone spinner; dataReady copies its name into each
     * new Reading.
     */
    private ZoneLocation selectedZone;
    private LocationListener locationListener;
    /**
     * Latest fix from the phone's own listener; dataReady reads it only when the probe reports no
     * GPS.
     */
    private Location lastLocation;
    /**
     * Created in onCreate only when pogo exists, has no GPS and GPS is not banned. Every later use
     * sits behind the same two GPS conditions, so it stays null in the other cases.
     */
    private LocationManager locationManager = null;
    /**
     * Replaced on every sample press; the callback dismisses whichever dialog was created last.
     */
    private ProgressDialog pd;
    /**
     * Reset to null in onStart, chosen again by populateSoilMoistureCalibrations in onResume, and
     * attached to each new Reading in dataReady.
     */
    private CustomCalibration currentCalibration;
    private SharedPreferences sharedPref;
    /**
     * True only when the request came from the sample-and-save button; dataReady then exports the
     * reading at once, with no separate save step.
     */
    private Boolean saveAndSample;
    /**
     * Copied into the next Reading by dataReady and then cleared by setViewFromCurrentReadings, so
     * a memo typed for one reading does not carry over to the next.
     */
    private String memo_text = "";
    /**
     * Reloaded from exportData on every onResume. Index 0 is the fallback selection, so the list
     * must not be empty.
     */
    private ArrayList<CustomCalibration> customCalibrations;

    /**
     * A single instance is passed to CollectData.setData by both sample buttons.
     */
    private final DataReadyCallback mCallback = new DataReadyCallback();
    /**
     * Closes the progress dialog opened by the button that started sampling, then hands off to
     * dataReady, which posts its work to the UI thread.
     */
    class DataReadyCallback implements MyCallback {
        @Override
        public void callbackCall() {
            pd.dismiss();
            dataReady();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setReadingLabel(R.id.soilMoistureWfv, getResources().getString(R.string.soil_moisture_wfv));
        setReadingLabel(R.id.soilMoisturePercent, getResources().getString(R.string.soil_moisture_percent));
        setReadingLabel(R.id.soilTemperatureC, getResources().getString(R.string.soil_temperature_c));
        setReadingLabel(R.id.soilTemperatureF, getResources().getString(R.string.soil_temperature_f));
        setReadingLabel(R.id.soilEcRaw, getResources().getString(R.string.bulk_ec_raw));
        setReadingLabel(R.id.soilEcTc, getResources().getString(R.string.bulk_ec_tc));
        setReadingLabel(R.id.poreWaterEc, getResources().getString(R.string.pore_water_ec));
        setReadingLabel(R.id.rawRealDielectric, getResources().getString(R.string.raw_real_dielectric));
        setReadingLabel(R.id.rawImaginaryDielectric, getResources().getString(R.string.raw_imaginary_dielectric));
        if (pogo != null && pogo.bannedGps()) {
            hideReadingRow(R.id.latitudeContainer);
            hideReadingRow(R.id.longitudeContainer);

        } else {
            setReadingLabel(R.id.latitude, getResources().getString(R.string.latitude));
            setReadingLabel(R.id.longitude, getResources().getString(R.string.longitude));

        }
        if (pogo != null && !pogo.hasBattery()) {
            LinearLayout batteryLinearLayout = findViewById(R.id.battery_container);
            // INVISIBLE keeps the box's space in the layout, so the views around it do not move.
            batteryLinearLayout.setVisibility(View.INVISIBLE);

        }
        setReadingLabel(R.id.timestamp_output, getResources().getString(R.string.timestamp));
        setReadingLabel(R.id.lossTangent, getResources().getString(R.string.loss_tangent));


        sampleScreenContext = this;
        saveAndSample = false;
        currentCalibration = null;
        // battery_output must already be set by onCreate before this call.
        setBattery();
    }

    /**
     * Shows or hides each reading row from its preference, with every row shown by default.
     * visibleIndex counts only shown rows, so shading alternates across what is actually visible.
     * For example, with wfv hidden, percent becomes visible row 1 (odd, shaded) and temperature C
     * becomes row 2 (white). The first check passes true directly because its index is always 1
     * there. The stripes alternate correctly only if the rows sit in the layout in the same order
     * as these checks.
     */
    private void setVisibleParameters() {
        int visibleIndex = 0;

        if (sharedPref.getBoolean("show_soil_moisture_wfv", true)) {
            visibleIndex++;
            showParameter(R.id.soilMoistureWfv, true);
        } else {
            hideParameter(R.id.soilMoistureWfv);
        }
        if (sharedPref.getBoolean("show_soil_moisture_percent", true)) {
            visibleIndex++;
            showParameter(R.id.soilMoisturePercent, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.soilMoisturePercent);
        }
        if (sharedPref.getBoolean("show_soil_temperature_c", true)) {
            visibleIndex++;
            showParameter(R.id.soilTemperatureC, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.soilTemperatureC);
        }
        if (sharedPref.getBoolean("show_soil_temperature_f", true)) {
            visibleIndex++;
            showParameter(R.id.soilTemperatureF, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.soilTemperatureF);
        }
        if (sharedPref.getBoolean("show_bulk_ec_raw", true)) {
            visibleIndex++;
            showParameter(R.id.soilEcRaw, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.soilEcRaw);
        }
        if (sharedPref.getBoolean("show_bulk_ec_tc", true)) {
            visibleIndex++;
            showParameter(R.id.soilEcTc, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.soilEcTc);
        }
        if (sharedPref.getBoolean("show_pore_water_ec", true)) {
            visibleIndex++;
            showParameter(R.id.poreWaterEc, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.poreWaterEc);
        }
        if (sharedPref.getBoolean("show_raw_real_dielectric", true)) {
            visibleIndex++;
            showParameter(R.id.rawRealDielectric, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.rawRealDielectric);
        }
        if (sharedPref.getBoolean("show_raw_imaginary_dielectric", true)) {
            visibleIndex++;
            showParameter(R.id.rawImaginaryDielectric, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.rawImaginaryDielectric);
        }
        if (sharedPref.getBoolean("show_loss_tangent", true)) {
            visibleIndex++;
            showParameter(R.id.lossTangent, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.lossTangent);
        }
        if (sharedPref.getBoolean("show_latitude", true)) {
            visibleIndex++;
            showParameter(R.id.latitude, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.latitude);
        }
        if (sharedPref.getBoolean("show_longitude", true)) {
            visibleIndex++;
            showParameter(R.id.longitude, visibleIndex % 2 == 1);
        } else {
            hideParameter(R.id.longitude);
        }

    }

    /**
     * GONE removes the row from layout, so the remaining rows stay contiguous and the striping
     * stays even.
     */
    private void hideParameter(int id) {
        LinearLayout layout = findViewById(id);
        layout.setVisibility(View.GONE);
    }
    /**
     * Odd visible positions get the shaded background and even ones get white; the row is made
     * visible in both cases.
     */
    private void showParameter(int id, Boolean highlight) {
        LinearLayout layout = findViewById(id);
        if (highlight) {
            layout.setBackgroundColor(0xf3f3f3f3);
        }
        else {
            layout.setBackgroundColor(Color.WHITE);
        }
        layout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * The int cast truncates, so a battery level of 87.9 shows as "87%". Callers ignore the
     * returned value.
     */
    private double setBattery() {
        double remainingBattery = CollectData.getBattery();
        battery_output.setText((int) remainingBattery + "%");
        return remainingBattery;
    }


    /**
     * Builds the new reading on the UI thread. Coordinates come from the probe's GPS if it has
     * one, otherwise from the phone's last fix, and otherwise default to 0,0.
     */
    private void dataReady() {
        runOnUiThread(new Runnable() {
            public void run() {
                System.out.println("!!!!dataready");
                double latitude;
                double longitude;

                if (pogo.hasGps()) {
                    System.out.println("!!!!dataready 1");
                    Location loc = pogo.getLocation();
                    longitude = loc.getLongitude();
                    latitude = loc.getLatitude();
                } else {
                    if (lastLocation != null) {
                        System.out.println("!!!!dataready 2");
                        longitude = lastLocation.getLongitude();
                        latitude = lastLocation.getLatitude();
                    } else {
                        System.out.println("!!!!dataready 3");
                        longitude = 0;
                        latitude = 0;
                    }
                }
                // Formats the time in the device's default time zone and locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDateTime = sdf.format(new Date());
                // Any comma is changed to a dot before parsing, so a stored "3,4" reads as 3.4.
                // Text that still does not parse makes Float.valueOf throw NumberFormatException.
                float poreWaterOffset = Float.valueOf(sharedPref.getString("pore_water_offset_string","3.4").replace(',','.'));

                currentReading = new Reading(CollectData.getHpSerial(),
                        CollectData.getDeviceName(),
                        selectedZone.getName(),
                        currentDateTime,
                        CollectData.getMoistureWfv(),
                        CollectData.getEcRaw(),
                        CollectData.getEcTc(),
                        CollectData.getTemperatureF(),
                        CollectData.getTemperatureC(),
                        CollectData.getRawRealDielectric(),
                        CollectData.getRawImaginaryDielectric(),
                        latitude,
                        longitude,
                        memo_text,
                        poreWaterOffset);
                // Attaching the calibration here means the first display below already uses the
                // spinner's choice.
                currentReading.setCalibration(currentCalibration);
                setBattery();

                // Temperature, moisture and raw EC all exactly zero is taken as a failed exchange
                // with the probe. The alert does not stop the steps below: the rows are still
                // updated, and in sample-and-save mode the reading is still exported.
                if (currentReading.getTemperatureC() == 0.0 && currentReading.getMoistureWfv() == 0 && currentReading.getEcRaw() == 0.0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SampleScreen.this, R.style.Theme_AppCompat_Dialog_Alert);
                    builder.setMessage(getString(R.string.communication_error));
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );

                    AlertDialog alert = builder.create();
                    alert.show();
                }

                setViewFromCurrentReadings();
                if (saveAndSample) {
                    // This is the only export on the sample-and-save path; that path never enables
                    // the manual save button.
                    exportData.addReading(currentReading);
                    Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }
    /**
     * Uses Double.toString and then swaps the dot for a comma when the default locale's decimal
     * separator is a comma. For example, 0.25 becomes "0,25". Values below 10^-3 or at least 10^7
     * come out in exponent form, such as "1,0E-4".
     */
    public String customFormat(Double value) {
        String retval = Double.toString(value);
        char decimalSeperator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        if (decimalSeperator == ',') {
            retval = retval.replace('.',',');
        }
        return retval;
    }
    /**
     * Called after each new reading and again when the calibration spinner changes, so every row
     * is refreshed from currentReading.
     */
    private void setViewFromCurrentReadings() {

        setValueText(R.id.soilMoistureWfv, customFormat(currentReading.getMoistureWfvAdjusted()) +" wfv");
        setValueText(R.id.soilMoisturePercent, customFormat(currentReading.getMoisturePercentAdjusted()) +" %");
        setValueText(R.id.soilTemperatureC, customFormat(currentReading.getTemperatureC()) +" °C");
        setValueText(R.id.soilTemperatureF, customFormat(currentReading.getTemperatureF()) + " °F");
        setValueText(R.id.soilEcRaw, customFormat(currentReading.getEcRaw()) +" dS/m");
        setValueText(R.id.soilEcTc, customFormat(currentReading.getEcTc()) + " dS/m");
        setValueText(R.id.poreWaterEc, customFormat(currentReading.getPoreWaterEC()) + " dS/m");
        setValueText(R.id.rawRealDielectric, customFormat(currentReading.getRawRealDielectric()));
        setValueText(R.id.rawImaginaryDielectric, customFormat(currentReading.getRawImaginaryDielectric()));
        setValueText(R.id.lossTangent, customFormat(currentReading.getLossTangent()));
        // Shows up to six decimals with the default HALF_EVEN rounding and locale separator. For
        // example, 45.1234567 shows as "45.123457" and 0 shows as "0".
        DecimalFormat df = new DecimalFormat("##.######");
        String lat = df.format(currentReading.getLatitude());
        String lon = df.format(currentReading.getLongitude());

        setValueText(R.id.latitude, lat );
        setValueText(R.id.longitude, lon);
        // Clearing here ends the memo's life once it has been copied into the reading.
        memo_text = "";
        setValueText(R.id.timestamp_output, currentReading.getTimestamp());


    }

    /**
     * Does nothing when the probe supplies its own GPS or GPS is banned. Otherwise it asks for
     * updates with zero minimum time and distance, so every fix reaches lastLocation.
     */
    private void updateGps() {

        if ((!pogo.bannedGps()) && (!pogo.hasGps())) {

            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
                // Only logs; the requests below use their own checks.
                System.out.println("!!!! they passed this test");
            }

            // Coarse permission gates the network request and fine permission the GPS one, since
            // the check above only logs.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }

        }
    }



    @Override
    protected void onResume() {

        System.out.println("!!!! on resume?");


        customCalibrations = exportData.getCustomCalibrations();
        populateLocationDropdown();
        populateSoilMoistureCalibrations();

        if ((pogo != null) && (!pogo.hasGps()) && (!pogo.bannedGps())) {
            System.out.println("!!!!making new locationLister");

            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location){
                    lastLocation = location;
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    System.out.println("!!!!@on status changesd");
                }

                @Override
                public void onProviderEnabled(String provider) {
                    System.out.println("!!!!@on enabled");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    System.out.println("!!!!@on disabled");
                }
            };
            System.out.println("!!!!calling force update");
            updateGps();

        }
        super.onResume();
        // Runs after the row labels set in onStart, and reads sharedPref, which onCreate has
        // already set.
        setVisibleParameters();
        if (pogo != null) {
            pogo.addAppContext(SampleScreen.this);
        }
    }

    @Override
    protected void onDestroy() {

        if (pogo != null) {
            pogo.removeAppContext(SampleScreen.this);
            if ((!pogo.hasGps()) && (!pogo.bannedGps())) {
                locationManager.removeUpdates(locationListener);
            }

        }

        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if ((pogo != null) && (!pogo.hasGps()) && (!pogo.bannedGps())) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("!!!!onCreate");

        setContentView(R.layout.activity_sample_screen);
        sharedPref = getApplicationContext().getSharedPreferences(
                "hydrago_shared", Context.MODE_PRIVATE);
        battery_output = findViewById(R.id.battery_output);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        // getSupportActionBar() returns null when the theme has no action bar; the catch turns
        // that case into a no-op.
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e){}
        pogo = CollectData.getPogoServices();
        if (pogo != null) {

            if ((!pogo.hasGps()) && (!pogo.bannedGps())) {
                System.out.println("!!!!creating locationManager");
                // Created under the same GPS conditions that guard all its later uses.
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            }
        }


        final Button sampleButton = findViewById(R.id.sample_button);
        final Button save_button = findViewById(R.id.save_button);
        final ImageButton sample_and_save_button = findViewById(R.id.sample_and_save_button);

        final Button take_memo_button = findViewById(R.id.take_memo_button);
        take_memo_button.setVisibility(View.INVISIBLE);
        save_button.setEnabled(false);
        // Multiplying with grey darkens the button background to show it is disabled.
        save_button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);


        Button viewDataButton = findViewById(R.id.view_data_button);
        final ImageButton setupButton = findViewById(R.id.setup_button);


        TextView deviceNameTextView = findViewById(R.id.device_name_output);
        deviceNameTextView.setText(CollectData.getDeviceName());

        final TextView memoBox = findViewById(R.id.temp_memo_text);
        final TextView memoLabel = findViewById(R.id.temp_memo_label);
        memoBox.setVisibility(View.GONE);
        memoLabel.setVisibility(View.GONE);


        viewDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent viewData = new Intent(SampleScreen.this, ViewData.class);
                startActivity(viewData);
            }
        });
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setupActivity = new Intent(SampleScreen.this, SetupActivity.class);
                startActivity(setupActivity);
            }
        });


        // Sample-and-save: dataReady exports the reading itself because saveAndSample is true. The
        // post step keeps the manual save disabled and hides any old memo.
        sample_and_save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registers the phone listener again before sampling so a fresh fix can arrive.
                updateGps();

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        saveAndSample = true;
                        pd = new ProgressDialog(SampleScreen.this);
                        pd.setTitle(getString(R.string.sampling_message));
                        pd.setMessage(getString(R.string.sampling_message));
                        pd.setCancelable(false);
                        // The cancel button only closes the dialog; the request already passed to
                        // CollectData is not withdrawn here.
                        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        pd.show();
                    }
                    @Override
                    protected Void doInBackground(Void... params) {
                        CollectData.setData(mCallback);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        save_button.setEnabled(false);
                        memoBox.setVisibility(View.GONE);
                        memoLabel.setVisibility(View.GONE);

                    }

                }.execute();
            }
        });

        // Plain sample: the reading is only shown. The post step enables save and the memo button
        // and hides sample-and-save, so the user either saves the reading or samples again.
        sampleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateGps();

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        saveAndSample = false;
                        memo_text = "";
                        pd = new ProgressDialog(SampleScreen.this);
                        pd.setTitle(getString(R.string.sampling_message));
                        pd.setMessage(getString(R.string.sampling_message));
                        pd.setCancelable(false);
                        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        pd.show();
                        memoBox.setText(memo_text);
                        memoBox.setVisibility(View.GONE);
                        memoLabel.setVisibility(View.GONE);

                        // Scrolls the parameter list back to the top so the new values are seen
                        // from the first row.
                        ScrollView scroller = findViewById(R.id.parameter_scroll_view);
                        scroller.scrollTo(0,0);

                    }
                    @Override
                    protected Void doInBackground(Void... params) {
                        CollectData.setData(mCallback);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        save_button.setEnabled(true);
                        take_memo_button.setVisibility(View.VISIBLE);
                        sample_and_save_button.setVisibility(View.INVISIBLE);
                        // Multiplying with white leaves the colours unchanged, which removes the
                        // grey tint set in onCreate.
                        save_button.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    }

                }.execute();
            }
        });

        // Opens a one-line text dialog. On OK, the text goes into memo_text and into the current
        // reading, appears under the rows, and the list scrolls to the bottom to show it.
        take_memo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(sampleScreenContext,
                R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                builder.setTitle(getString(R.string.memo));

                // Set up the input
                final EditText input = new EditText(sampleScreenContext);
                // Plain text input
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setMinimumWidth(800);
                builder.setView(input);
                // The keyboard request is posted to the field's queue so it runs after the dialog
                // has attached the view; calling it directly may not open the keyboard.
                input.setOnFocusChangeListener(new View.OnFocusChangeListener(){


                    @Override
                    public void onFocusChange(View view, boolean b) {
                        input.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm =
                                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });

                    }
                });
                // Set up the buttons
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                     public void onClick(DialogInterface dialog, int which) {
                        memo_text = input.getText().toString();
                        currentReading.setMemo(memo_text);
                        memoBox.setText(memo_text);
                        memoBox.setVisibility(View.VISIBLE);
                        memoLabel.setVisibility(View.VISIBLE);
                        ScrollView scroller = findViewById(R.id.parameter_scroll_view);
                        // The distance equals the content bottom plus padding, minus the bottom of
                        // the visible area. For example, with a last-child bottom of 2000, padding
                        // of 20, scrollY of 500 and height of 1200, the view scrolls by 320.
                        scroller.smoothScrollBy(0,(
                                scroller.getChildAt(
                                        scroller.getChildCount()-1
                                ).getBottom() + scroller.getPaddingBottom()) - (scroller.getScrollY() + scroller.getHeight()));

                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
                input.requestFocus();
            }
        });

        // Saves the shown reading in the background, then returns the buttons to their pre-sample
        // state: save disabled and grey, memo hidden, sample-and-save shown again.
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        // On Android 6 and up this only starts the permission request when it is
                        // missing; its return value is not used here.
                        isStoragePermissionGranted();

                    }
                    @Override
                    protected Void doInBackground(Void... params) {

                        exportData.addReading(currentReading);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        save_button.setEnabled(false);
                        take_memo_button.setVisibility(View.INVISIBLE);
                        memo_text = "";
                        sample_and_save_button.setVisibility(View.VISIBLE);
                        save_button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                        Toast.makeText(getApplicationContext(), getString(R.string.saved_word),Toast.LENGTH_SHORT).show();

                    }

                };
                myTask.execute();

            }
        });

    }

    /**
     * Selects the calibration whose UUID matches the stored "custom-cal-uuid"; the last match
     * wins. With no match it falls back to the first entry. The listener is attached before
     * setAdapter, and setSelection then fires it once. firstRun suppresses the toast for that
     * first call, but the UUID is still written and any current reading is recalculated.
     */
    private void populateSoilMoistureCalibrations() {
        final Spinner spinner = findViewById(R.id.calibration_spinner);
        String currentCalUUID = sharedPref.getString("custom-cal-uuid", "1");
        int calSelectedPosition = 0;
        int index = 0;
        for (CustomCalibration cal:customCalibrations) {
            if ((cal.getUuid() != null) && (cal.getUuid().equals(currentCalUUID))) {
                currentCalibration = cal;
                calSelectedPosition = index;

            }
            index++;
        }
        if (currentCalibration == null) {
            currentCalibration = customCalibrations.get(0);
        }

        spinner.setPrompt("Select an item");
        ArrayAdapter<CustomCalibration> dataAdapter = new ArrayAdapter<CustomCalibration>(getApplicationContext(),R.layout.spinner_item, customCalibrations){
            @Override
            public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        dataAdapter.notifyDataSetChanged();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            Boolean firstRun = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                currentCalibration = customCalibrations.get(pos);
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putString("custom-cal-uuid", currentCalibration.getUuid());
                // commit() writes synchronously, so the choice is stored before the next lifecycle
                // step reads it.
                edit.commit();

                if (!firstRun) {
                    Toast.makeText(getApplicationContext(), getString(R.string.selected) + " : " + currentCalibration.getName(), Toast.LENGTH_SHORT).show();

                }
                firstRun = false;
                // Recomputes the shown values of an existing reading under the newly chosen
                // calibration, without taking a new sample.
                if (currentReading != null) {
                    currentReading.setCalibration(currentCalibration);
                    setViewFromCurrentReadings();

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(calSelectedPosition);

    }

    /**
     * Rebuilds the zone list from exportData on each resume and restores the stored zone. The
     * adapter holds the new locations list, which getDropDownView also indexes.
     */
    private void populateLocationDropdown() {
        final Spinner spinner = findViewById(R.id.location_spinner);
        ArrayList<String> allEntries = exportData.getZones();
        locations = new ArrayList<>();
        // Zones are matched by name, and the last zone with the stored name is selected. If none
        // matches, the first zone is used, so the zone list must not be empty.
        selectedZone = null;
        String prevSelectedName = sharedPref.getString("selectedZoneName","");
        System.out.println("previous zone name "+prevSelectedName);
        int selectedPos = 0;
        int pos = 0;
        for (String zoneName: allEntries) {
            System.out.println(zoneName);
            ZoneLocation newLocation = new ZoneLocation(zoneName);
            locations.add(newLocation);
            if (newLocation.getName().equals(prevSelectedName)) {
                System.out.println("match");

                selectedZone = newLocation;
                selectedPos = pos;
            }
            pos++;
        }
        if (selectedZone == null) {
            selectedZone = locations.get(0);
        }
        spinner.setPrompt("Select an item");
        ArrayAdapter<ZoneLocation> dataAdapter = new ArrayAdapter<ZoneLocation>(getApplicationContext(),R.layout.spinner_item, locations){
            @Override
            public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                // Grey out the zone that is currently selected
                if (selectedZone != null && selectedZone.getName().equals(locations.get(position).getName()) ) {
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setTextColor(Color.BLACK);
                }

                return view;
            }
        };
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        dataAdapter.notifyDataSetChanged();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            Boolean firstRun = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                String selectedName;
                // The first call comes from setSelection during setup. It keeps the restored zone
                // and does not write the preference, so a stored name is kept as it was. Later
                // calls take the chosen item and store its name.
                if (firstRun && selectedZone != null) {
                    selectedName = selectedZone.getName();
                } else {
                    selectedName = ((ZoneLocation) parent.getItemAtPosition(pos)).getName();
                    selectedZone = (ZoneLocation) parent.getItemAtPosition(pos);
                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putString("selectedZoneName", selectedZone.getName());
                    edit.commit();
                }
                if (!firstRun) {
                    Toast.makeText(getApplicationContext(), getString(R.string.selected) + " : " + selectedName, Toast.LENGTH_SHORT).show();

                }

                firstRun = false;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(selectedPos);

    }

    /**
     * Expects each row to be a LinearLayout whose child 0 is a RelativeLayout holding the label at
     * index 0 and the value at index 1. getChildAt returns null for a missing index, which leaves
     * the row unchanged.
     */
    private void setValueText(int id, String newText) {
        LinearLayout layout = findViewById(id);
        RelativeLayout row = (RelativeLayout) layout.getChildAt(0);

        TextView reading = (TextView) row.getChildAt(1);
        if (reading != null) {
            reading.setText(newText);
        }
    }
    /**
     * Same layout contract as setValueText, but writes the label at index 0.
     */
    private void setReadingLabel(int id, String newText) {
        LinearLayout layout = findViewById(id);
        RelativeLayout row = (RelativeLayout) layout.getChildAt(0);

        TextView reading = (TextView) row.getChildAt(0);
        if (reading != null) {
            reading.setText(newText);
        }
    }
    /**
     * Hides a whole container, used for the coordinate rows when GPS is banned.
     */
    private void hideReadingRow(int id) {
        LinearLayout layout = findViewById(id);
        layout.setVisibility(View.GONE);

    }

    /**
     * Returns true when write-storage permission is held or the device is below Android 6.
     * Otherwise it starts the request with code 1 and returns false at once; the user's answer
     * arrives later and asynchronously.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Build.VERSION.SDK is the API level as a string. Only the first press of Back (repeat
        // count 0) is routed to the confirm dialog and consumed; held-key repeats and other keys
        // go to the default handling.
        if(Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        // Back never leaves directly. Yes closes the probe connection and finishes, No just
        // dismisses the dialog, and Rescan closes the connection, opens SplashScreen without
        // animation and finishes this screen.
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.exit_confirm))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        pogo.closeConnection();
                        finish();
                    }

                })
                .setNegativeButton(getString(R.string.no), null)
                .setNeutralButton(getString(R.string.rescan_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pogo.closeConnection();
                        Intent intent = new Intent(SampleScreen.this, SplashScreen.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();

                    }})
                .show();
    }
}
