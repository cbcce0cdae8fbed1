package probe;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * STAND-IN for the HydraGO probe, a Bluetooth LE device that can't be had here. It plays one probe
 * on Robolectric's Bluetooth shadows: it advertises under its name to the running scan, offers the Nordic UART service
 * (the app writes to RX, the probe notifies on TX), and answers "info" and "sample" with one JSON
 * object per TX notification, made from the values its caller set. Like a device, it answers
 * later, on the main looper, not inside the app's call. It holds no app logic.
 */
public class StandInProbe {

    static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** How long a connection takes, as with a real probe. */
    public static final long CONNECT_MILLIS = 300;

    private static int nextAddress = 1;

    private final Handler air = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;

    private String vbatt = "3800 mV";
    private String buildDate = "";
    private String gpgga;
    private String[][] sample = {};

    /** Makes the probe and switches Bluetooth on; a scan sees it at advertise(). */
    public StandInProbe(String name) {
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(String.format("C0:FF:EE:00:%02X:%02X", nextAddress / 256, nextAddress % 256));
        nextAddress++;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Sends one advertisement: every LE scan running now sees the probe. (The shadow's stored scan
     * results reach no scan that passes an empty filter list, as the app does.)
     */
    public StandInProbe advertise() {
        ScanResult result = new ScanResult(device, null, -60, 0);
        for (ScanCallback scan : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this;
    }

    /** What "info" answers: the battery ("3800 mV" or "I2C ERROR"), the build date and, if not null, a GPGGA sentence. */
    public StandInProbe setInfo(String vbatt, String buildDate, String gpgga) {
        this.vbatt = vbatt;
        this.buildDate = buildDate;
        this.gpgga = gpgga;
        return this;
    }

    /** What "sample" answers, in the probe's order; hp_serial comes last and ends the sample. */
    public StandInProbe setSample(double moisture, double tempC, double tempF, double real, double imaginary,
                                  double ecTc, double ecNtc, String serial) {
        sample = new String[][] {{"hp_moisture", "" + moisture}, {"hp_tempc", "" + tempC},
                {"hp_tempf", "" + tempF}, {"hp_real", "" + real}, {"hp_imaginary", "" + imaginary},
                {"hp_ec_tc", "" + ecTc}, {"hp_ec_ntc", "" + ecNtc}, {"hp_serial", serial}};
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** The last bytes the app wrote to RX, as text. */
    public String lastWritten() {
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    /** The probe drops the link, as when it is switched off. A closed GATT hears nothing. */
    public void disconnect() {
        air.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);

        // The shadow hands writes to the app's callback; this one hears them first.
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                answer(new String(c.getValue(), StandardCharsets.UTF_8));
            }
        });
        air.postDelayed(() -> {
            if (!shadowOf(gatt).isClosed()) {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        }, CONNECT_MILLIS);
    }

    private void answer(String command) {
        if (command.startsWith("info")) {
            notifyTx("pogo_vbatt", vbatt);
            notifyTx("pogo_build_date", buildDate);
            if (gpgga != null) {
                notifyTx("gps_gpgga", gpgga);
            }
        } else if (command.startsWith("sample")) {
            for (String[] pair : sample) {
                notifyTx(pair[0], pair[1]);
            }
        }
    }

    private void notifyTx(String key, String value) {
        air.post(() -> {
            if (shadowOf(gatt).isClosed()) {
                return;
            }
            try {
                tx.setValue(new JSONObject().put(key, value).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            app.onCharacteristicChanged(gatt, tx);
        });
    }
}
