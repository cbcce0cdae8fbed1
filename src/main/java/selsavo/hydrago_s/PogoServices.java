/*
 * Manages a Bluetooth LE link to a sensor probe: it scans for advertised names with known
 * prefixes, connects over GATT, enables notifications and exchanges text commands and JSON
 * replies. The order is setContext, then searchConnections (which calls back after a timed scan),
 * then connectToDevice with a name from getDeviceNames, then readData to request a sample. After
 * the GATT connection is made, the callback chain discovers services, enables TX notifications and
 * sends "info"; each notification is parsed by processData into CollectData. Device lists are
 * static, so every instance shares scan results, while connection state is held per instance.
 */
package selsavo.hydrago_s;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PogoServices{

    /**
     * Invoked once the timed scan in scanLeDevice stops, so the caller can read the names
     * collected so far.
     */
    private SplashScreen.ConnectionCallback finishedCallback;
    private ConnectionSelection.ConnectedCallback deviceReadyCallback;
    private SampleScreen.DataReadyCallback dataReady;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private BluetoothGatt mGatt;
    /**
     * Scan length in milliseconds; the stop and finishedCallback are posted this long after the
     * scan starts.
     */
    private static final long SCAN_PERIOD = 5000;
    private static final int MIN_SDK = 21;
    private Handler mHandler = new Handler();
    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Stays empty, so the Lollipop scanner reports every device and the name filtering happens
     * inside onScanResult.
     */
    private List<ScanFilter> filters = new ArrayList<>();
    private ScanSettings settings;
    /**
     * Set only by connectToDevice("DEMO"); when true, sampleHp produces random readings and no
     * GATT traffic happens.
     */
    private Boolean demoMode = false;
    /**
     * Stays empty until connectToDevice accepts a real device; isConnected and the hasGps,
     * bannedGps and hasBattery checks all read it.
     */
    private String currentDeviceName = "";
    /**
     * Raw text of the latest GPS sentence from processData; getLocation parses its comma-separated
     * fields.
     */
    private String lastGpgga = "";
    private String firmwareVersion = "UNKNOWN";

    /**
     * Screens registered here are finished on disconnect, so every entry must be an Activity or
     * the cast in gattCallback fails. The 5 is only an initial capacity.
     */
    private ArrayList<Context> appContextArray = new ArrayList<>(5);

    /**
     * Names and devices are appended in pairs during scans, and getDeviceByName searches devices
     * by name.
     */
    private static ArrayList<String> deviceNames = new ArrayList<>();
    private static ArrayList<BluetoothDevice> devices = new ArrayList<>();

    public String getFirmwareVersion() { return firmwareVersion; }

    /**
     * Closes the GATT client but leaves mGatt and currentDeviceName set, so a later
     * connectToDevice call does not reconnect from this object.
     */
    public void closeConnection(){
        clearDeviceNames();
        if(mGatt != null)
        {
            mGatt.close();
        }
    }

    public void addAppContext(Context appContext)
    {
        appContextArray.add(appContext);
    }

    public void removeAppContext(Context appContext)
    {
        appContextArray.remove(appContext);
    }
    private Context mContext;

    public void setContext(Context newContext)
    {
        this.mContext = newContext;
    }

    /**
     * Returns the live static list, not a copy; scan callbacks may still be adding to it while the
     * scan runs.
     */
    public static ArrayList<String> getDeviceNames()
    {
        return deviceNames;
    }

    /**
     * Builds only the scan callback the running platform uses: the older LeScanCallback below
     * Lollipop, otherwise a ScanCallback. scanLeDevice makes the same version check to pick which
     * one to start.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP )
    public PogoServices()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mLeScanCallback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                        {
                            String deviceName = device.getName();
                            // The contains check stops a device that advertises repeatedly from
                            // being added twice during one scan.
                            if (!deviceNames.contains(deviceName) && deviceName != null  && (deviceName.startsWith("HG") || deviceName.startsWith("HF") || deviceName.startsWith("FY") || deviceName.startsWith("FN") || deviceName.startsWith("HH") || deviceName.startsWith("PG"))) {
                                try
                                {
                                    // Only accept names with a numeric serial after the prefix
                                    Integer.parseInt(deviceName.substring(2,deviceName.length()-1));

                                    // The name and device are added together, so getDeviceNames
                                    // and getDeviceByName stay in step for each accepted device.
                                    deviceNames.add(deviceName);
                                    devices.add(device);
                                }
                                catch (NumberFormatException e)
                                {

                                }

                            }
                        }
                    };
        }
        else {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                    BluetoothDevice device =  result.getDevice();
                    if(device != null) {
                        String deviceName = device.getName();
                        if (!deviceNames.contains(deviceName) && deviceName != null && (deviceName.startsWith("HG") || deviceName.startsWith("HF") || deviceName.startsWith("FY") || deviceName.startsWith("FN") || deviceName.startsWith("HH")|| deviceName.startsWith("PG"))) {
                            try {
                                // The first two characters and the last one are skipped, so only
                                // the middle has to be numeric: "HG1234A" passes on "1234", but
                                // "HGabcd" throws and is dropped in the catch.
                                Integer.parseInt(deviceName.substring(2, deviceName.length() - 1));
                                deviceNames.add(deviceName);
                                devices.add(device);
                            }
                            catch (NumberFormatException e)
                            {

                            }
                        }
                    }
                }
                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }
                @Override
                public void onScanFailed(int errorCode) {
                    System.out.println("onScanFailed");
                    System.out.println("Scan Failed Error Code: " + errorCode);
                }
            };
        }
    }

    public static void clearDeviceNames()
    {
        // Replaces only the name list; devices keeps its entries, so getDeviceByName can still
        // find devices seen in earlier scans.
        deviceNames = new ArrayList<>();
    }

    /**
     * Returns the first stored device whose name matches exactly, or null when nothing in devices
     * has that name.
     */
    public static BluetoothDevice getDeviceByName(String deviceName)
    {
        for(BluetoothDevice device : devices) {
            if(device.getName().equals(deviceName)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Reflects only whether connectToDevice accepted a real device name, not the live GATT state;
     * demo mode leaves it false.
     */
    public boolean isConnected(){return !currentDeviceName.equals("");}

    /**
     * setContext must have been called first, because mContext supplies the Bluetooth system
     * service.
     */
    public void searchConnections( SplashScreen.ConnectionCallback finishedCallback )
    {
        this.finishedCallback = finishedCallback;
        mHandler = new Handler();

        BluetoothManager manager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();

        // With no adapter, or with Bluetooth switched off, this returns without scanning and
        // finishedCallback is never called.
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
        {
            System.out.println("BUETOOTHADAPTHER NULL OR NOT ENABLED!");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Low-latency mode favours quick discovery within the fixed five-second window over
            // battery use.
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        }
        scanLeDevice(true);
    }

    private void scanLeDevice(final boolean enable)
    {
        if(enable) {
            // The stop is posted before the scan starts, so every started scan ends after
            // SCAN_PERIOD and then reports completion through finishedCallback.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        finishedCallback.callbackCall();
                    }
                    else {
                        mLEScanner.stopScan(mScanCallback);
                        finishedCallback.callbackCall();
                    }
                }
            }, SCAN_PERIOD);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
        }
        else
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            else
            {
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }
    /**
     * Passing "DEMO" only switches on demo mode. For any other name, only the first call takes
     * effect, because nothing in this class resets currentDeviceName.
     */
    public void connectToDevice(String deviceName, ConnectionSelection.ConnectedCallback deviceReadyCallback)
    {
        if(deviceName.equals("DEMO"))
        {
            demoMode = true;
            return;
        }
        if(currentDeviceName.equals("")){
            currentDeviceName = deviceName;
            // PG names are given the FN prefix, so both families are treated alike wherever
            // devicePrefix is used.
            if      (currentDeviceName.startsWith("HG")) { devicePrefix = "HG"; }
            else if (currentDeviceName.startsWith("HF")) { devicePrefix = "HF"; }
            else if (currentDeviceName.startsWith("HH")) { devicePrefix = "HH"; }
            else if (currentDeviceName.startsWith("FY")) { devicePrefix = "FY"; }
            else if (currentDeviceName.startsWith("FN") || currentDeviceName.startsWith("PG")) { devicePrefix = "FN"; }

            // This is null if the name was never stored by a scan, and connectGatt below needs a
            // non-null device.
            BluetoothDevice device = getDeviceByName(deviceName);

            // The service, RX and TX UUIDs must be set before the GATT callbacks run, because
            // enableTxMode, sendPacket and onCharacteristicChanged look characteristics up by
            // these fields.
            BRSP_SERVICE_UUID     = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
            BRSP_RX_UUID          = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
            BRSP_TX_UUID          = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
            BRSP_INFO_UUID        = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");//pogo-info
            BRSP_MODE_UUID        = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");//brsp-mode
            BRSP_RTS_UUID         = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");//rts
            BRSP_RTS_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

            // The connection is opened only once per instance; the remaining setup continues
            // asynchronously in gattCallback.
            if(mGatt == null) {
                this.deviceReadyCallback = deviceReadyCallback;
                mGatt = device.connectGatt(mContext, false, gattCallback );
            }
        }
    }


    public static final int BRSP_MODE_IDLE = 0;
    public static final int BRSP_MODE_DATA = 1;
    public static final int BRSP_MODE_COMMAND = 2;
    public static final int BRSP_MODE_FIRMWARE_UPDATE = 4;
    /**
     * Compared with _initStepCount in the read and descriptor callbacks; nothing here increments
     * it, so the check passes on every one of those callbacks.
     */
    private int _initState = 0;
    private static final int _initStepCount = 3;
    private String devicePrefix;
    private UUID BRSP_INFO_UUID;
    private UUID BRSP_MODE_UUID;
    private UUID BRSP_RTS_UUID;
    private UUID BRSP_RTS_DESCRIPTOR_UUID;
    private UUID BRSP_RX_UUID;
    private UUID BRSP_TX_UUID;
    public UUID BRSP_SERVICE_UUID;

    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    switch (newState){
                        case BluetoothProfile.STATE_CONNECTED:
                            // Service discovery has to finish before any characteristic can be
                            // looked up; its result arrives in onServicesDiscovered.
                            gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            //Disconnected: close all registered screens and return to the splash screen
                            Log.e("gattCallback", "STATE_DISCONNECTED");
                            clearDeviceNames();
                            gatt.close();
                            // Removing through the iterator lets the list be emptied while it is
                            // being walked, without a concurrent-modification error.
                            Iterator i = appContextArray.iterator();
                            while(i.hasNext()) {
                                ((Activity)i.next()).finish();
                                i.remove();
                            }
                            // Uses mContext rather than a finished screen, so mContext must still
                            // be able to start an activity when the link drops.
                            mContext.startActivity(new Intent(mContext, SplashScreen.class));
                            break;
                        default:
                            Log.e("gattCallback", "STATE_OTHER");
                    }
                }

                @Override
                public void onServicesDiscovered( BluetoothGatt gatt, int status ){
                    // deviceReadyCallback fires even when enableTxMode returned early because the
                    // service or TX characteristic was missing, and the status argument is not
                    // checked.
                    enableTxMode();
                    deviceReadyCallback.callbackCall();
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (_initState < _initStepCount)
                        doNextInitStep();
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        try {
                            // Only notifications from the TX characteristic carry device replies;
                            // each one is decoded as UTF-8 and handed to processData as a whole
                            // JSON message.
                            if(characteristic.getUuid().equals(BRSP_TX_UUID))
                            {
                                byte[] packet = characteristic.getValue();
                                processData(new String(packet, "UTF-8"));
                            }
                        }catch (UnsupportedEncodingException e){
                            System.out.println("string encode fail!");
                        }

                    super.onCharacteristicChanged(gatt,characteristic);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (_initState < _initStepCount)
                        doNextInitStep();
                    super.onDescriptorRead(gatt, descriptor, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // The notification descriptor written by enableTxMode completes here, which
                    // sends the first "info" request.
                    if (_initState < _initStepCount)
                        doNextInitStep();
                    super.onDescriptorWrite(gatt, descriptor, status);
                }

            };

    /**
     * Notifications have to be switched on both locally and on the device:
     * setCharacteristicNotification covers the local side, and the descriptor write tells the
     * peripheral to send.
     */
    public void enableTxMode (){
            //Get the Service
            BluetoothGattService service = mGatt.getService(BRSP_SERVICE_UUID);
            if (service == null){
                System.out.println("Rx service not found!");
                return;
            }
            //Get the TX characteristic from the service and enable notifications on it
            BluetoothGattCharacteristic brspTX = service.getCharacteristic(BRSP_TX_UUID);
            if ( brspTX == null ) {
                System.out.println("Tx charateristic not found!");
                return;
            }

            mGatt.setCharacteristicNotification(brspTX, true);
            // The descriptor is used without a null check, so the TX characteristic must expose
            // BRSP_RTS_DESCRIPTOR_UUID.
            BluetoothGattDescriptor descriptor = brspTX.getDescriptor(BRSP_RTS_DESCRIPTOR_UUID);
            descriptor.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
            mGatt.writeDescriptor(descriptor);
    }

    /**
     * Each step only resends the "info" command, and its replies come back through processData.
     */
    public void doNextInitStep(){
        setBattery();
    }

    /**
     * Stores the callback that processData or demoSampleHp calls once a full sample has been
     * collected.
     */
    public void readData(SampleScreen.DataReadyCallback dataReady) {
        this.dataReady = dataReady;
        sampleHp();
    }

    public void setBattery(){
        sendPacket("info\r\n");

    }
    /**
     * Fills CollectData with random values in realistic ranges: moisture 0 to 0.45, temperature 0
     * to 20 °C (10 °C gives 50 °F), EC 0.01 to 1.0 with the temperature-corrected value 0.1
     * higher, and real dielectric 40 to 65 with imaginary 12 lower.
     */
    private void  demoSampleHp(){
        Random r = new Random();
        CollectData.setBattery(5000.0);
        CollectData.setMoistureWfv((float) (Math.random() * 0.45));
        float temperatureC = (float) (Math.random() * 20.0);
        CollectData.setTemperatureC(temperatureC);
        CollectData.setTemperatureF((float)((temperatureC * 1.8) + 32.0));
        float ecRaw = (float) (r.nextFloat() * 0.99 + 0.01);
        CollectData.setEcTc((float) (ecRaw + .1));
        CollectData.setEcRaw(ecRaw);
        float realDielectric = r.nextFloat() * 25.0f + 40.0f;
        CollectData.setRawRealDielectric(realDielectric);
        CollectData.setRawImaginaryDielectric(realDielectric - 12.0f);
        try {
            // Blocks the calling thread for one second to imitate a device round trip. The
            // callback still fires if the sleep is interrupted.
            Thread.sleep(1000);
            CollectData.dataReady(dataReady);
        } catch (InterruptedException e) {
            CollectData.dataReady(dataReady);
        }
    }

    /**
     * Unlike sendPacket, this writes "sample" without a CRLF and assumes mGatt and the service are
     * present; the readings arrive later as notifications.
     */
    private void sampleHp(){
        if(demoMode){
            demoSampleHp();
            return;
        }
        try {
            byte[] packet = "sample".getBytes("UTF-8");
            System.out.println("sampling!");
            if (packet == null ) return;

            BluetoothGattService service = mGatt.getService(BRSP_SERVICE_UUID);
            BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(BRSP_RX_UUID);
            characteristic.setValue(packet);
            mGatt.writeCharacteristic(characteristic);


        }
        catch (UnsupportedEncodingException e){

            System.out.println("encode fail");
        }
    }

    /**
     * Writes commands to the RX characteristic. It does nothing before a connection exists, and
     * the write result is not checked.
     */
    private void sendPacket( String message ) {
        if (mGatt == null ) return;

        try {
            byte[] packet = message.getBytes("UTF-8");

            if (packet == null ) return;

            BluetoothGattService service = mGatt.getService(BRSP_SERVICE_UUID);
            BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic( BRSP_RX_UUID );
            characteristic.setValue( packet );
            mGatt.writeCharacteristic( characteristic );
        }
        catch (UnsupportedEncodingException e){
            System.out.println("encode fail");
        }
    }
    public Boolean hasGps() {
        // These are substring matches anywhere in the name, not prefix checks, so they can match
        // characters further into the name as well.
        if(currentDeviceName.contains("HF") || currentDeviceName.contains("FY") || currentDeviceName.contains("HH")){
            return true;
        }
        else{
            return false;
        }
    }
    public Boolean bannedGps() {
        if(currentDeviceName.contains("FN") || currentDeviceName.contains("PG")){
            return true;
        }
        else{
            return false;
        }
    }
    public Boolean hasBattery() {
        if(currentDeviceName.contains("HG") || currentDeviceName.contains("HF")
                || currentDeviceName.contains("HH")){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * The "dummy" provider string only labels the Location; the coordinates come from lastGpgga,
     * or 0,0 before any GPS sentence has arrived.
     */
    public Location getLocation()
    {
        Location location = new Location("dummy");
        if(lastGpgga.equals(""))
        {
            //no GPS sentence received yet, default to 0,0
            location.setLatitude(0);
            location.setLongitude(0);
        }
        else{
            String gpgga[] = lastGpgga.split(",");

            // Follows the usual GGA field layout: fields 2 and 3 hold the latitude and its N/S
            // hemisphere, and fields 4 and 5 hold the longitude and its E/W hemisphere.
            Float latitude = convertGpgga(gpgga[2], gpgga[3]);
            Float longitude = convertGpgga(gpgga[4], gpgga[5]);

            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        return location;
    }
    private Float convertGpgga(String coordinates, String sign)
    {
        // The last eight characters are taken as minutes and the rest as degrees. For example,
        // "4807.03800" splits into 48 and 07.03800, giving 48.1173; "01131.00000" gives 11 + 31/60
        // = 11.516667.
        int cutPoint = coordinates.length() - 11 + 3;
        if(coordinates.length() - cutPoint < 0 ) return 0f;
        // Values shorter than eight characters, including an empty field, return 0 instead of
        // failing in substring.
        if(cutPoint < 0) return 0f;

        String degrees = coordinates.substring(0, cutPoint);
        String minutes = coordinates.substring(cutPoint, coordinates.length());

        Float val = Float.valueOf(degrees) + (Float.valueOf(minutes)/60) ;
        if(sign.equals("W") || sign.equals("S")) val = val * -1f;
        // Rounds to six decimal places in float arithmetic, so the last digit can differ slightly
        // from the exact value.
        val = Math.round(val * 1e6f) / 1e6f;

        return val;
    }

    /**
     * Each notification must be a complete JSON object. Text that fails to parse is dropped
     * silently by the catch, so a reply split across notifications is lost.
     */
    public void processData(String data) {

        // pogo_vbatt
        // gps_gpgga
        // pogo_build_date
        // hp_moisture
        // hp_tempc
        // hp_tempf
        // hp_real
        // hp_ec_tc
        // hp_ec_ntc
        // hp_imaginary
        // hp_serial

        JSONObject obj;
        try {
            System.out.println(data);
            obj = new JSONObject(data);
            // The branch is chosen by a substring test on the raw text in the order below, and
            // only the first match is handled, so a message with several keys sets just one value.
            if(data.contains("pogo_vbatt"))
            {
                String battery = obj.getString("pogo_vbatt");
                if (!battery.equals("I2C ERROR"))
                {
                    // Strips the unit before parsing; for example, "3712 mV" is stored as 3712.0.
                    // The "I2C ERROR" value leaves the previous battery reading in place.
                    CollectData.setBattery(Float.parseFloat(battery.replace(" mV", "")));
                }

            }
            else if(data.contains("gps_gpgga"))
            {
                lastGpgga = obj.getString("gps_gpgga");
            }
            else if(data.contains("pogo_build_date"))
            {
                firmwareVersion = obj.getString("pogo_build_date");
            }
            else if(data.contains("hp_moisture"))
            {

                CollectData.setMoistureWfv(Float.parseFloat(obj.getString("hp_moisture")));
            }
            else if(data.contains("hp_tempc"))
            {

                CollectData.setTemperatureC(Float.parseFloat(obj.getString("hp_tempc")));
            }
            else if(data.contains("hp_tempf"))
            {
                CollectData.setTemperatureF(Float.parseFloat(obj.getString("hp_tempf")));
            }
            else if(data.contains("hp_real"))
            {
                CollectData.setRawRealDielectric(Float.parseFloat(obj.getString("hp_real")));
            }
            else if(data.contains("hp_ec_tc"))
            {
                CollectData.setEcTc(Float.parseFloat(obj.getString("hp_ec_tc")));
            }
            else if(data.contains("hp_ec_ntc"))
            {
                CollectData.setEcRaw(Float.parseFloat(obj.getString("hp_ec_ntc")));
            }
            else if(data.contains("hp_imaginary"))
            {
                CollectData.setRawImaginaryDielectric(Float.parseFloat(obj.getString("hp_imaginary")));
            }
            else if(data.contains("hp_serial"))
            {
                //Remove the prepended 00000 in pogo sn
                CollectData.setHpSerial(obj.getString("hp_serial").replaceFirst("^00000", ""));
                // The serial is treated as the last field of a sample, so receiving it is what
                // signals dataReady. The regex above removes a single leading "00000", turning
                // "00000123" into "123".
                CollectData.dataReady(dataReady);
            }
            else
            {
                System.out.println("unhandled: " + data);
            }
        } catch (JSONException e) {

        }


    }
}
