/*
 * Checks the rules below the screens, and most tests here launch no activity.
 * PogoServices.processData takes one JSON object per notification and writes each known key into
 * the static CollectData values. GPGGA sentences become a Location, and CollectData clamps the
 * values it is given. The last test runs a real scan to see which advertised names the list keeps.
 */
package selsavo.hydrago_s;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import probe.StandInProbe;

/** The rules the probe jobs rest on: notification dispatch, GPGGA conversion, CollectData, the scan filter. */
@RunWith(RobolectricTestRunner.class)
public class ProbeRulesTest {

    @Test
    public void processDataStoresEachKeyAndKeepsBatteryOnI2cError() {
        PogoServices pogo = new PogoServices();
        pogo.processData("{\"pogo_vbatt\":\"3700 mV\"}");
        // I2C ERROR is not a number, so the battery keeps the 3700 mV value, which reads as one
        // third.
        pogo.processData("{\"pogo_vbatt\":\"I2C ERROR\"}");
        assertEquals(100.0 / 3, CollectData.getBattery(), 1e-9);

        pogo.processData("{\"hp_moisture\":\"0.3\"}");
        pogo.processData("{\"hp_tempc\":\"12.5\"}");
        pogo.processData("{\"hp_tempf\":\"54.5\"}");
        pogo.processData("{\"hp_real\":\"30.5\"}");
        pogo.processData("{\"hp_imaginary\":\"4.5\"}");
        pogo.processData("{\"hp_ec_tc\":\"0.75\"}");
        pogo.processData("{\"hp_ec_ntc\":\"0.5\"}");
        pogo.processData("{\"pogo_build_date\":\"Mar 3 2020\"}");
        // Text that doesn't parse as JSON is dropped, so hp_real stays 30.5 below.
        pogo.processData("not json {\"hp_real\":\"99\"");

        assertEquals(0.3, CollectData.getMoistureWfv(), 1e-6);
        assertEquals(12.5, CollectData.getTemperatureC(), 0);
        assertEquals(54.5, CollectData.getTemperatureF(), 0);
        assertEquals(30.5, CollectData.getRawRealDielectric(), 0);
        assertEquals(4.5, CollectData.getRawImaginaryDielectric(), 0);
        assertEquals(0.75, CollectData.getEcTc(), 0);
        assertEquals(0.5, CollectData.getEcRaw(), 0);
        assertEquals("Mar 3 2020", pogo.getFirmwareVersion());
    }

    @Test
    public void gpggaSignsAndMissingFix() {
        PogoServices pogo = new PogoServices();
        assertEquals(0, pogo.getLocation().getLatitude(), 0);

        // Southern and western positions are negative: 3352.128 S is -(33 + 52.128 / 60) =
        // -33.8688, and 15112.54 W is -(151 + 12.54 / 60) = -151.209.
        pogo.processData("{\"gps_gpgga\":\"$GPGGA,1,3352.12800,S,15112.54000,W,1\"}");
        Location south = pogo.getLocation();
        assertEquals(-33.868800, south.getLatitude(), 1e-5);
        assertEquals(-151.209000, south.getLongitude(), 1e-4);

        // A sentence with empty position fields and fix quality 0 resets the location to 0, 0
        // instead of keeping the last fix.
        pogo.processData("{\"gps_gpgga\":\"$GPGGA,1,,,,,0,00\"}");
        assertEquals(0, pogo.getLocation().getLatitude(), 0);
        assertEquals(0, pogo.getLocation().getLongitude(), 0);
    }

    @Test
    public void collectDataClampsAndBatteryPercentage() {
        // Moisture is clamped to 0..1, and NaN or negative EC becomes 0.
        CollectData.setMoistureWfv(1.2f);
        assertEquals(1.0, CollectData.getMoistureWfv(), 0);
        CollectData.setMoistureWfv(-0.1f);
        assertEquals(0.0, CollectData.getMoistureWfv(), 0);
        CollectData.setEcRaw(Float.NaN);
        assertEquals(0.0, CollectData.getEcRaw(), 0);
        CollectData.setEcTc(-2f);
        assertEquals(0.0, CollectData.getEcTc(), 0);

        // Battery percent comes from millivolts: 3800 gives 50 and 3700 gives one third, while
        // 3400 and 4200 clamp to 0 and 100.
        CollectData.setBattery(3800);
        assertEquals(50.0, CollectData.getBattery(), 1e-9);
        CollectData.setBattery(3400);
        assertEquals(0.0, CollectData.getBattery(), 0);
        CollectData.setBattery(4200);
        assertEquals(100.0, CollectData.getBattery(), 0);
    }

    @Test
    public void scanKeepsPrefixedNamesWithNumericSerialOnce() {
        StandInProbe hf = AppFlow.probe("HF");
        StandInProbe fy = AppFlow.probe("FY");
        StandInProbe pg = AppFlow.probe("PG");
        // Only names with a known prefix followed by digits are kept. HGABCDA has letters where
        // the serial goes, HGA has no serial, and XY is not a probe prefix. hf advertises twice
        // and is listed once, in first-seen order.
        ListView list = AppFlow.scan(hf, new StandInProbe("HGABCDA"), new StandInProbe("HGA"),
                new StandInProbe("XY12345A"), fy, hf, pg).findViewById(android.R.id.list);

        assertEquals(Arrays.asList(hf.getDevice().getName(), fy.getDevice().getName(), pg.getDevice().getName()),
                SampleScreenTest.items(list));
    }
}
