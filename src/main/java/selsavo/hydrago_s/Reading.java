/*
 * Holds one soil reading and turns its raw values into the figures shown to the user. The
 * constructor stores identity, location and memo fields directly, but it sends every measurement
 * through its setter, so each stored value is already rounded and the EC values are scaled by ten.
 * Calibration starts as the default, and setCalibration can replace it, which changes how the two
 * adjusted-moisture getters work from the raw real dielectric. getDisplayString combines the
 * getters into a three-line text block, with customFormat matching the default locale's decimal
 * separator.
 */
package selsavo.hydrago_s;

import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Reading {

    private String hpSerial;
    private String serial;
    private String location_name;
    private String timestamp;
    private String memo;
    private String calibration_name;
    /**
     * Moisture is kept twice, as a fraction (wfv) and as a percentage, both filled by setMoisture
     * from the same input.
     */
    private double moisture_wfv, moisture_percent, rawImaginaryDielectric, rawRealDielectric;
    /**
     * The EC fields hold ten times the value passed in, so display code divides them back by ten.
     */
    private double ec_raw, ec_tc, temperature_f, temperature_c;
    /**
     * Subtracted from the raw real dielectric before pore-water EC is computed.
     */
    private float poreWaterEcOffset;
    private double latitude, longitude;
    /**
     * 1 uses the stored moisture as is, 2 selects the linear formula, and any other value selects
     * the polynomial one.
     */
    private int calibrationFunction;
    /**
     * Boxed so that null means no custom calibration is loaded; they stay null until
     * setCalibration runs.
     */
    private Double A, B, C, D, E, F;

    Reading(String hpSerial, String serial, String location_name, String timestamp,
            double moisture_wfv, double ec_raw, double ec_tc, double temperature_f,
            double temperature_c, double rawReal, double rawImaginary, double latitude,
            double longitude, String memo, float poreWaterEcOffset) {

        // A null hpSerial is stored as an empty string, so getHpSerial can call equals without a
        // null check.
        if(hpSerial != null) {
            this.hpSerial = hpSerial;
        } else {
            this.hpSerial = "";
        }

        // Calibration
        calibrationFunction = 1;
        calibration_name = "Default";

        this.A = null;
        this.B = null;
        this.C = null;
        this.D = null;
        this.E = null;
        this.F = null;

        this.serial = serial;
        this.location_name = location_name;
        this.timestamp = timestamp;
        // The setters do the rounding, so a value passed here is not stored exactly, for example a
        // moisture of 0.23456 is kept as 0.235.
        setMoisture(moisture_wfv);
        setEcRaw(ec_raw);
        setEcTc(ec_tc);
        // Fahrenheit and Celsius are taken independently; neither is converted from the other.
        setTemperatureF(temperature_f);
        setTemperatureC(temperature_c);
        setRawRealDielectric(rawReal);
        setRawImaginaryDielectric(rawImaginary);
        this.latitude = latitude;
        this.longitude = longitude;
        this.memo = memo;
        this.poreWaterEcOffset = poreWaterEcOffset;
    }

    public float getPoreWaterEcOffset() {
        return poreWaterEcOffset;
    }

    /**
     * Divides imaginary by real dielectric and rounds to two decimals, e.g. 5.0 / 15.0 = 0.333
     * becomes 0.33; a real part of 0 returns 0 instead of dividing.
     */
    public double getLossTangent() {
        double tangent = 0;

        if(this.rawRealDielectric != 0) {
            double lossTangent = this.rawImaginaryDielectric / this.rawRealDielectric;
            tangent = Math.round(lossTangent * 100) / 100.0;
        }

        return tangent;
    }

    public String getLocationName() {
        return location_name;
    }

    public String getSerial() {
        return serial;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getMemo() {
        return memo;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * The wfv value is rounded to three decimals and the percent to two, e.g. 0.23456 gives 0.235
     * and 23.46.
     */
    public void setMoisture(double moisture) {
        this.moisture_wfv = Math.round(moisture * 1000) / 1000.0;
        this.moisture_percent = Math.round(moisture * 100 * 100) / 100.0;
    }

    public double getMoistureWfv() {
        return moisture_wfv;
    }

    public double getMoisturePercent() {
        return moisture_percent;
    }

    public void setEcRaw(double ec_raw) {
        // Scales by ten, then rounds to two decimals: 0.1234 is stored as 1.23.
        this.ec_raw = Math.round(ec_raw * 10 * 100) / 100.0;
    }

    public double getEcRaw() {
        return ec_raw;
    }

    public void setEcTc(double ec_tc) {
        this.ec_tc = Math.round(ec_tc * 10 * 100) / 100.0;
    }

    public double getEcTc() {
        return ec_tc;
    }

    public void setTemperatureC(double temperature_c) {
        // Rounds to one decimal, e.g. 21.46 becomes 21.5; the other temperature and both
        // dielectric setters use the same rule.
        this.temperature_c = Math.round(temperature_c * 10) / 10.0;
    }

    public double getTemperatureC() {
        return temperature_c;
    }

    public void setTemperatureF(double temperature_f) {
        this.temperature_f = Math.round(temperature_f * 10) / 10.0;
    }

    public double getTemperatureF() {
        return temperature_f;
    }

    public void setRawRealDielectric(double valueIn) {
        this.rawRealDielectric = Math.round(valueIn * 10) / 10.0;
    }

    public double getRawRealDielectric() {
        return rawRealDielectric;
    }

    public void setRawImaginaryDielectric(double valueIn) {
        this.rawImaginaryDielectric = Math.round(valueIn * 10) / 10.0;
    }

    public double getRawImaginaryDielectric() { return rawImaginaryDielectric; }

    /**
     * Returns 0 unless ec_tc is positive and the offset-corrected dielectric is nonzero. Example:
     * ec_tc 2.0, real 20.0, offset 0 gives 2.0 * 78.78 / 20 = 7.878, rounded to tenths as 7.9; it
     * stays in the tenfold scale, so the display divides it by ten to get 0.79.
     */
    public double getPoreWaterEC() {
        double poreWaterEc = 0;

        if(this.ec_tc > 0) {

            if(this.rawRealDielectric != 0 && (this.rawRealDielectric - this.poreWaterEcOffset) != 0) {
                poreWaterEc = Math.round(this.ec_tc * 78.78 / (this.rawRealDielectric - this.poreWaterEcOffset) * 10) / 10.0;

                // A real dielectric below the offset makes the divisor negative; that result is
                // clamped to 0.
                if(poreWaterEc < 0) {
                    poreWaterEc = 0;
                } else {
                    poreWaterEc = Math.round(poreWaterEc * 100) / 100.0;
                }
            }
        }

        return poreWaterEc;
    }

    /**
     * Double.toString always writes a dot, so the dot is swapped for a comma when the default
     * locale uses a comma separator, e.g. 0.235 becomes "0,235".
     */
    private String customFormat(Double nbr) {
        String whole = Double.toString(nbr);
        char currentSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

        if(currentSeparator == ',') {
            whole = whole.replace('.', ',');
        }
        return whole;
    }

    public String getDisplayString(SharedPreferences sharedPref) {
        String whole = this.serial + "  |  " + this.location_name;

        // A fix is shown only when both coordinates are nonzero, so a reading with either
        // coordinate exactly 0 shows no location; the pattern gives up to six fraction digits.
        if(this.latitude != 0.0D && this.longitude != 0.0D) {
            DecimalFormat locFormat = new DecimalFormat();
            locFormat.applyPattern("##.######");
            whole += " [" + locFormat.format(this.latitude) + ", " + locFormat.format(this.longitude) + "]";
        }

        whole += "\n";
        whole += "Soil Moisture (wfv): " + customFormat(this.getMoistureWfvAdjusted()) + "  |  ";
        whole += "Soil Moisture (%): " + customFormat(this.getMoisturePercentAdjusted()) + "  |  ";
        // EC fields are stored tenfold, so safeDivide brings them back to dS/m at two decimals: a
        // stored 1.23 displays as 0.12.
        whole += "Bulk EC (Raw) (dS/m): " + customFormat(safeDivide(this.ec_raw)) + "  |  ";
        whole += "Bulk EC (TC) (dS/m): " + customFormat(safeDivide(this.ec_tc)) + "  |  ";
        whole += "Pore Water EC (dS/m): " + customFormat(this.getPoreWaterEC() / 10);

        whole += "\n";

        whole += "Soil Temperature (°C): " + customFormat(this.temperature_c) + "  |  ";
        whole += "Soil Temperature (°F): " + customFormat(this.temperature_f) + "  |  ";
        whole += "Raw Real Dielectric: " + customFormat(this.rawRealDielectric) + "  |  ";
        whole += "Raw Imaginary Dielectric: " + customFormat(this.rawImaginaryDielectric) + "  |  ";
        whole += "Loss Tangent: " + customFormat(this.getLossTangent());

        whole += "\n";
        whole += this.memo;

        return whole;
    }

    /**
     * Divides by ten and rounds to two decimals; it is used to undo the tenfold EC scaling for
     * display.
     */
    private Double safeDivide(Double number) {

        return Math.round(number / 10 * 100) / 100.0;
    }

    /**
     * The local named moisture holds the raw real dielectric. Functions 2 and higher read the
     * coefficients, so setCalibration must have given them non-null values first, or unboxing
     * throws. Example, linear with A=2, B=-10 and real 20.0 gives 30.0; real 60.0 gives 110,
     * clamped to 100.
     */
    public double getMoisturePercentAdjusted() {

        double moisture = getRawRealDielectric();
        double result;

        if(this.calibrationFunction == 1) {
            // Default calibration
            result = getMoisturePercent();
        } else if (this.calibrationFunction == 2) {
            // Linear calibration
            result = A * moisture + B;

        } else {
            // Polynomial calibration
            result = A + B * moisture + C * Math.pow(moisture, 2) + D * Math.pow(moisture, 3) +
                    E * Math.pow(moisture, 4) + F * Math.sqrt(moisture);
        }

        result = Math.round(result * 1000) / 1000.0;

        if(result > 100) {
            result = 100;
        } else if (result < 0) {
            result = 0;
        }

        return result;
    }

    /**
     * Same formulas as the percent version, divided by 100 and clamped to 0..1; with A=2, B=-10
     * and real 20.0 the result is 0.3.
     */
    public double getMoistureWfvAdjusted() {

        double result;

        if(this.calibrationFunction == 1) {
            result = getMoistureWfv();

        } else if(this.calibrationFunction == 2) {
            double moisture = getRawRealDielectric();
            result = (A * moisture + B) / 100;

        } else {
            double moisture = getRawRealDielectric();
            result = A + B * moisture + C * Math.pow(moisture, 2) + D * Math.pow(moisture, 3) +
                    E * Math.pow(moisture, 4) + F * Math.sqrt(moisture);
            result /= 100;
        }

        result = Math.round(result * 1000) / 1000.0;

        if(result > 1) {
            result = 1;
        } else if (result < 0) {
            result = 0;
        }

        return result;
    }

    /**
     * Unboxes A, so calling this, or any of the other coefficient getters, before setCalibration
     * has set the coefficient throws NullPointerException.
     */
    public double getA() {
        return A;
    }

    public double getB() {
        return B;
    }

    public double getC() {
        return C;
    }

    public double getD() {
        return D;
    }

    public double getE() {
        return E;
    }

    public double getF() {
        return F;
    }

    public String getHpSerial() {
        // The text "ERROR" is reported as "Unknown"; any other value, including the empty string
        // from a null constructor argument, is returned as is.
        if(hpSerial.equals("ERROR")) {
            return "Unknown";
        } else {
            return hpSerial;
        }
    }

    /**
     * Copies all six coefficients, the name and the function id together, so the adjusted-moisture
     * getters use one consistent calibration.
     */
    public void setCalibration(CustomCalibration calibration) {
        this.A = calibration.getA();
        this.B = calibration.getB();
        this.C = calibration.getC();
        this.D = calibration.getD();
        this.E = calibration.getE();
        this.F = calibration.getF();
        this.calibration_name = calibration.getName();
        this.calibrationFunction = calibration.getCalibrationFunctionId();
    }

    public String getCalibrationName() {
        return this.calibration_name;
    }
}
