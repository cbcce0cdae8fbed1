/*
 * Lists the device names collected by PogoServices and connects to one of them. onCreate takes the
 * shared PogoServices from CollectData; without one it returns to SplashScreen. Otherwise zero
 * names show a message, exactly one name connects at once, and several fill a list where a tap
 * connects. Each real connection shows a non-cancelable progress dialog, records the name in
 * CollectData and passes a ConnectedCallback that dismisses the dialog and opens SampleScreen.
 * Rescan and Cancel clear the stored names and return to SplashScreen, and the 21st tap on the
 * no-devices message connects to "DEMO".
 */
package selsavo.hydrago_s;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ConnectionSelection extends ListActivity {

    private ProgressDialog pd;
    private ListAdapter deviceAdapter;
    private Button rescanButton;
    /**
     * Read once when the activity object is constructed; it can be null, which onCreate checks
     * before using it.
     */
    private PogoServices pogo = CollectData.getPogoServices();
    /**
     * Counts taps on the no-devices message: at 20 the next tap enables demo mode, and at 21 demo
     * mode has already been started.
     */
    private int demoModeCounter = 0;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_connect);

        // setStatusBarColor exists only from API 21 (Lollipop), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        if(pogo!=null) {
            // The service gets this activity as its context before any connection is started from
            // this screen.
            pogo.setContext(this);
            buildDeviceListView();
        } else {
            startActivity(new Intent(this, SplashScreen.class));
            finish();
        }

        rescanButton = findViewById(R.id.rescan_bluetooth);
        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored names before returning to SplashScreen, so the old list is not
                // reused.
                PogoServices.clearDeviceNames();
                startActivity(new Intent(ConnectionSelection.this, SplashScreen.class));
                finish();
            }
        });

        Button view_data_button = findViewById(R.id.view_data_button);
        view_data_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(ConnectionSelection.this, ViewData.class));
            }
        });

        Museo700TextView noDevicesMessage = findViewById(R.id.no_devices_message);
        noDevicesMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps 1 to 20 only raise the counter, and tap 21 finds it at 20 and takes the
                // branch below.
                if(demoModeCounter < 20)
                {
                    demoModeCounter++;
                    // Countdown toasts appear only for counter values 16 to 20, and only on
                    // Lollipop or later. After the 16th tap, 21 - 16 = 5 taps remain.
                    if(demoModeCounter > 15 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        Toast.makeText(getApplicationContext(), "Demo mode in " + (21 - demoModeCounter) + " more clicks", Toast.LENGTH_SHORT).show();
                    }
                }
                else if(demoModeCounter == 20)
                {
                    Toast.makeText(getApplicationContext(), "Demo mode activated!", Toast.LENGTH_SHORT).show();
                    // Raising the counter to 21 means neither branch matches again, so the demo
                    // connection starts only once.
                    demoModeCounter++;

                    ConnectedCallback cc = new ConnectedCallback();
                    // Uses the same callback type as a real device, with the fixed name "DEMO"
                    // that is also recorded in CollectData.
                    pogo.connectToDevice("DEMO", cc);

                    CollectData.setDeviceName("DEMO");
                    startActivity(new Intent(ConnectionSelection.this, SampleScreen.class));

                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void oneDeviceFound(String device) {
        // If the service already reports a connection, no dialog is shown and no new connection is
        // started.
        if(pogo.isConnected()) {
            return;
        }

        pd = new ProgressDialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        pd.setTitle(getString(R.string.connecting));
        pd.setMessage(getString(R.string.connecting_pogo) + " " + device);
        // Back and outside taps cannot close the dialog. Only its Cancel button, which closes the
        // connection and restarts at SplashScreen, or ConnectedCallback dismisses it.
        pd.setCancelable(false);
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PogoServices.clearDeviceNames();
                pogo.closeConnection();
                startActivity(new Intent(ConnectionSelection.this, SplashScreen.class));
                finish();
            }
        });
        pd.show();

        ConnectedCallback cc = new ConnectedCallback();

        // The name is recorded before connecting, so it is already set when the callback opens
        // SampleScreen.
        CollectData.setDeviceName(device);
        System.out.println("calling connec tot dive from here " + device);
        pogo.connectToDevice(device,cc);
    }

    private void buildDeviceListView() {
        ListView deviceListView = findViewById(android.R.id.list);
        ArrayList<String> devices = PogoServices.getDeviceNames();

        Museo700TextView selDevTextView = findViewById(R.id.select_devices_message);
        Museo700TextView nDevTextView = findViewById(R.id.no_devices_message);

        // Both messages start hidden, and each branch below shows only what applies: the
        // no-devices message for zero names, nothing extra for one name, and the list with its
        // prompt for two or more.
        selDevTextView.setVisibility(View.INVISIBLE);
        nDevTextView.setVisibility(View.INVISIBLE);

        if(devices.size() == 0) {
            deviceListView.setVisibility(View.INVISIBLE);
            nDevTextView.setVisibility(View.VISIBLE);
        } else if (devices.size() == 1) {
            oneDeviceFound(devices.get(0));
        } else {
            deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, devices);
            deviceListView.setAdapter(deviceAdapter);
            deviceListView.setVisibility(View.VISIBLE);
            selDevTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Items exist only after buildDeviceListView has set deviceAdapter for two or more names.
        String device = (String) deviceAdapter.getItem(position);

        CollectData.setDeviceName(device);

        ConnectedCallback cc = new ConnectedCallback();

        // Same dialog as in oneDeviceFound, but no isConnected check runs before connecting here.
        pd = new ProgressDialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        pd.setTitle(getString(R.string.connecting));
        pd.setMessage(getString(R.string.connecting_pogo) + " " + device);
        pd.setCancelable(false);
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PogoServices.clearDeviceNames();
                pogo.closeConnection();
                startActivity(new Intent(ConnectionSelection.this, SplashScreen.class));
                finish();
            }
        });
        pd.show();
        pogo.connectToDevice(device, cc);
    }

    /**
     * Runs when the service reports a connection: it dismisses the dialog held in pd and replaces
     * this screen with SampleScreen.
     */
    class ConnectedCallback implements MyCallback {
        @Override
        public void callbackCall() {
            pd.dismiss();
            startActivity(new Intent(ConnectionSelection.this, SampleScreen.class));
            finish();
        }
    }
}
