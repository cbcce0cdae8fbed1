/*
 * Checks Reading's derived values on readings built by hand. The getters round, EC is scaled by
 * ten, loss tangent uses the rounded dielectric values, and the set calibration decides the
 * adjusted moisture. One test goes through the sample screen to check how the pore water offset
 * preference is parsed.
 */
package selsavo.hydrago_s;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import probe.StandInProbe;

/** The rules a reading rests on: rounding and scaling, loss tangent, pore water EC, the calibration formulas. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * Only moisture, compensated EC, the two dielectric values and the offset vary. Raw EC stays
     * 1.234, °F 70.26 and °C 21.46.
     */
    static Reading reading(double wfv, double ecTc, double real, double imaginary, float offset) {
        return new Reading("s", "HG1A", "Default", "2026-01-01 00:00:00", wfv, 1.234, ecTc, 70.26,
                21.46, real, imaginary, 0, 0, "", offset);
    }

    static CustomCalibration calibration(String uuid, double a, double b, double c, double d, double e, double f) {
        CustomCalibration cal = new CustomCalibration("c", a, b, c, d, e, f);
        cal.setUuid(uuid);
        return cal;
    }

    @Test
    public void valuesAreRoundedAndEcScaledByTen() {
        Reading r = reading(0.23456, 1.2345, 20.04, 3.06, 3.4f);
        // wfv keeps three decimals (0.23456 to 0.235) and percent two (23.456 to 23.46). EC keeps
        // two after scaling (1.2345 to 12.35), and temperatures and dielectric values keep one.
        assertEquals(0.235, r.getMoistureWfv(), 0);
        assertEquals(23.46, r.getMoisturePercent(), 0);
        assertEquals(12.34, r.getEcRaw(), 0);
        assertEquals(12.35, r.getEcTc(), 0);
        assertEquals(21.5, r.getTemperatureC(), 0);
        assertEquals(70.3, r.getTemperatureF(), 0);
        assertEquals(20.0, r.getRawRealDielectric(), 0);
        assertEquals(3.1, r.getRawImaginaryDielectric(), 0);
        // 0.16 comes from the rounded parts: 3.1 / 20.0 = 0.155, where the raw 3.06 / 20.04 would
        // round to 0.15. A zero real part gives 0 instead of a division by zero.
        assertEquals(0.16, r.getLossTangent(), 0);
        assertEquals(0.0, reading(0.2, 1, 0, 3, 3.4f).getLossTangent(), 0);
    }

    @Test
    public void poreWaterEcNeedsPositiveEcAndRealAboveOffset() {
        // 12.34 x 78.78 / (20.0 - 4.1) = 61.14. Zero EC, or a real part at or below the offset,
        // gives 0.
        assertEquals(61.1, reading(0.2, 1.234, 20.0, 3, 4.1f).getPoreWaterEC(), 1e-9);
        assertEquals(0.0, reading(0.2, 0, 20.0, 3, 4.1f).getPoreWaterEC(), 0);
        assertEquals(0.0, reading(0.2, 1.234, 4.0, 3, 4.0f).getPoreWaterEC(), 0);
        assertEquals(0.0, reading(0.2, 1.234, 3.0, 3, 4.0f).getPoreWaterEC(), 0);
    }

    @Test
    public void poreWaterOffsetSettingAcceptsAComma() {
        StandInProbe hg = AppFlow.probe("HG").setSample(0.25, 21.5, 70.7, 20.0, 3.0, 1.234, 1.1, "1");
        SampleScreen screen = AppFlow.connect(hg);
        // The offset preference is a string, and 4,1 is read as 4.1, giving the same 61.1 as the
        // direct case above.
        screen.getSharedPreferences("hydrago_shared", Context.MODE_PRIVATE).edit()
                .putString("pore_water_offset_string", "4,1").commit();

        ProbeJobsTest.sample(screen);

        assertEquals("61.1 dS/m", ProbeJobsTest.value(screen, R.id.poreWaterEc));
    }

    @Test
    public void calibrationFormulasAndClamps() {
        Reading r = reading(0.31, 1, 20.0, 3, 3.4f);
        // Default, uuid 1, ignores its coefficients and gives wfv x 100.
        r.setCalibration(calibration("1", 9, 9, 9, 9, 9, 9));
        assertEquals(31.0, r.getMoisturePercentAdjusted(), 0);
        assertEquals(0.31, r.getMoistureWfvAdjusted(), 0);

        // Peat, uuid 2, is linear in the real part: 1.3148 x 20 - 2.134 = 24.162. wfv is that
        // value over 100, to three decimals.
        r.setCalibration(calibration("2", 1.3148, -2.134, 0, 0, 0, 0));
        assertEquals(24.162, r.getMoisturePercentAdjusted(), 1e-9);
        assertEquals(0.242, r.getMoistureWfvAdjusted(), 0);

        // Any other uuid uses a + b r + c r^2 + d r^3 + e r^4 + f sqrt(r), where r is the real
        // part. Here that is about 43.472 %, rounded to three decimals, and wfv is 0.435.
        r.setCalibration(calibration("u", 1, 0.5, 0.01, 0.001, 0.0001, 1));
        double p = 1 + 0.5 * 20 + 0.01 * 400 + 0.001 * 8000 + 0.0001 * 160000 + Math.sqrt(20);
        assertEquals(Math.round(p * 1000) / 1000.0, r.getMoisturePercentAdjusted(), 1e-9);
        assertEquals(Math.round(p * 10) / 1000.0, r.getMoistureWfvAdjusted(), 1e-9);

        // Results are clamped to 0..100 %: 10 x 20 = 200 gives 100, and -20 gives 0. sqrt(-4) is
        // NaN, and that also ends as 0.
        r.setCalibration(calibration("2", 10, 0, 0, 0, 0, 0));
        assertEquals(100.0, r.getMoisturePercentAdjusted(), 0);
        assertEquals(1.0, r.getMoistureWfvAdjusted(), 0);
        r.setCalibration(calibration("2", -1, 0, 0, 0, 0, 0));
        assertEquals(0.0, r.getMoisturePercentAdjusted(), 0);
        assertEquals(0.0, r.getMoistureWfvAdjusted(), 0);
        Reading negative = reading(0.31, 1, -4.0, 3, 3.4f);
        negative.setCalibration(calibration("u", 0, 0, 0, 0, 0, 1));
        assertEquals(0.0, negative.getMoisturePercentAdjusted(), 0);
    }
}
