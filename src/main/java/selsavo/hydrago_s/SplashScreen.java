package selsavo.hydrago_s;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher. Each start closes any earlier link, makes a fresh PogoServices, scans for probes
 * and then opens the device list.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // A closed PogoServices keeps its device name and GATT, so every scan gets a new one.
        CollectData.destroyAnyPogoServices();
        PogoServices pogo = new PogoServices();
        CollectData.setPogoServices(pogo);
        pogo.setContext(this);

        WarningLevels.initWarningLevels(getApplicationContext());

        // The scan and the sample screen's phone location both need this permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, 2);

        pogo.searchConnections(new ConnectionCallback());
    }

    /**
     * Called when the 5 s scan ends. It opens the device list and finishes the splash.
     */
    class ConnectionCallback implements MyCallback {
        @Override
        public void callbackCall() {
            startActivity(new Intent(SplashScreen.this, ConnectionSelection.class));
            finish();
        }
    }
}
