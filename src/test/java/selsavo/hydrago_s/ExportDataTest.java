/*
 * Checks ExportData's stored zones, calibrations and readings, and its number formatting, through
 * one instance over the Robolectric application, so each test reads back what it just wrote.
 * Readings are written with ViewDataTest.store and read back with getAll.
 */
package selsavo.hydrago_s;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ExportData's storage rules: zones, calibrations, deleting by timestamp, number formatting. */
@RunWith(RobolectricTestRunner.class)
public class ExportDataTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own ExportData
     * instance.
     */
    private final ExportData data = new ExportData(RuntimeEnvironment.getApplication());

    static List<String> names(List<CustomCalibration> calibrations) {
        List<String> names = new ArrayList<>();
        for (CustomCalibration c : calibrations) {
            names.add(c.getName() + "/" + c.getUuid());
        }
        return names;
    }

    @Test
    public void zonesDefaultWhenEmptyAndAreReplacedWhole() {
        // An empty zone list reads back as the single zone Default. A saved list keeps its order
        // and its duplicates, and saving an empty list brings Default back.
        assertEquals(Arrays.asList("Default"), data.getZones());
        data.updateLocationList(new ArrayList<>(Arrays.asList("North", "South", "North")));
        assertEquals(Arrays.asList("North", "South", "North"), data.getZones());
        data.updateLocationList(new ArrayList<>());
        assertEquals(Arrays.asList("Default"), data.getZones());
    }

    @Test
    public void builtInCalibrationsAreNeverStoredOrRemovedAndOthersGoByUuid() {
        // The uuid 2 is the built-in Peat's, so adding this calibration changes nothing. Default/1
        // and Peat/2 always lead, and the added ones follow in order.
        CustomCalibration fakePeat = new CustomCalibration("Fake", 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);
        fakePeat.setUuid("2");
        data.addCalibration(fakePeat);
        CustomCalibration a = new CustomCalibration("A", 1.0, 2.0, 3.0, 4.0, 5.0, 6.0);
        a.setUuid("uuid-a");
        CustomCalibration b = new CustomCalibration("B", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        b.setUuid("uuid-b");
        data.addCalibration(a);
        data.addCalibration(b);
        assertEquals(Arrays.asList("Default/1", "Peat/2", "A/uuid-a", "B/uuid-b"), names(data.getCustomCalibrations()));
        assertEquals(6.0, data.getCustomCalibrations().get(2).getF(), 0);

        // Removal matches by uuid only. The built-in uuids 1 and 2 and the name A remove nothing,
        // so the size stays 4 until uuid-a is given.
        data.removeCalibration("1");
        data.removeCalibration("2");
        data.removeCalibration("A");
        assertEquals(4, data.getCustomCalibrations().size());
        data.removeCalibration("uuid-a");
        assertEquals(Arrays.asList("Default/1", "Peat/2", "B/uuid-b"), names(data.getCustomCalibrations()));
    }

    @Test
    public void deleteReadingRemovesEveryReadingWithThatTimestamp() {
        ViewDataTest.store("2026-01-01 10:00:00", "a");
        ViewDataTest.store("2026-01-01 10:00:00", "b");
        ViewDataTest.store("2026-01-01 10:00:01", "c");

        // Both readings that share the first timestamp are removed; the one a second later stays.
        data.deleteReading("2026-01-01 10:00:00");

        assertEquals(1, data.getAll().size());
        assertEquals("c", data.getAll().get(0).getMemo());
    }

    @Test
    public void customFormatAndRound2() {
        // With the flag set, the decimal separator is a comma, and 0.0001 comes out in E notation
        // rather than as a plain decimal.
        assertEquals("0,25", data.customFormat(0.25, true));
        assertEquals("0.25", data.customFormat(0.25, false));
        assertEquals("1,0E-4", data.customFormat(0.0001, true));
        // round2 also takes a float. 0.15f widened to double is slightly above 0.15, and it still
        // rounds to exactly 0.15.
        assertEquals(1.24, ExportData.round2(1.236), 0);
        assertEquals(0.15, ExportData.round2(0.15f), 0);
    }
}
