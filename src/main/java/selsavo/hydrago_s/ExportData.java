/*
 * Keeps soil readings, user calibrations and location names in one local SQLite database, and
 * exports the readings as a CSV file. As an SQLiteOpenHelper it creates the three tables on first
 * open, and drops and recreates them when the schema version rises. Readings go in through
 * addReading and come back either as Reading objects from getAll or as formatted string rows when
 * writeCsv walks the table. Removing a calibration or replacing the zone list clears the table and
 * reinserts the entries that remain. Two built-in calibrations with the ids "1" and "2" are never
 * stored and are put at the front of the list on every read.
 */
package selsavo.hydrago_s;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExportData extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "hydrago_database";
    /**
     * Raising this makes onUpgrade run on existing installs, which drops every table, so all
     * stored readings, calibrations and zones are lost.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String TABLE_NAME = "hydrago_data";
    private static final String CALIBRATION_TABLE_NAME = "hydrago_calibrations";
    private static final String ZONE_TABLE_NAME = "hydrago_zones";
    /**
     * Prefix of the export file name; writeCsv appends a yyyyMMdd_HHmmss timestamp and ".csv".
     */
    private static final String FILENAME = "HydraGO_DATA_";

    /**
     * Needed for localized strings: the default calibration and zone names and the CSV header
     * labels.
     */
    private Context mContext;
    private String saveDirectory;

    /**
     * These column names are the keys used by addReading and by both cursor readers, so renaming
     * one means changing all three places and raising DATABASE_VERSION. The A to F columns store a
     * copy of the calibration coefficients with each reading, apart from the calibration table.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "HP_SERIAL TEXT, " +
                    "SERIAL TEXT, " +
                    "LOCATION_NAME TEXT, " +
                    "TIMESTAMP TEXT, " +
                    "MOISTURE_WFV DOUBLE, " +
                    "MOISTURE_PERCENT DOUBLE, " +
                    "EC_RAW DOUBLE, " +
                    "EC_TC DOUBLE, " +
                    "TEMP_F DOUBLE, " +
                    "TEMP_C DOUBLE, " +
                    "REAL_DIELECTRIC DOUBLE, " +
                    "IMAGINARY_DIELECTRIC DOUBLE, " +
                    "LOSS_TANGENT DOUBLE, " +
                    "LATITUDE DOUBLE, " +
                    "LONGITUDE DOUBLE, " +
                    "MEMO TEXT, " +
                    "PORE_WATER_EC DOUBLE, " +
                    "PORE_WATER_OFFSET FLOAT, " +
                    "CALIBRATION_NAME TEXT, " +
                    "A DOUBLE, " +
                    "B DOUBLE, " +
                    "C DOUBLE, " +
                    "D DOUBLE, " +
                    "E DOUBLE, " +
                    "F DOUBLE " +
                    ");";

    /**
     * UUID is the only column the code matches on, but the schema does not make it unique, so
     * uniqueness depends on the callers.
     */
    private static final String CALIBRATION_TABLE_CREATE =
            "CREATE TABLE " + CALIBRATION_TABLE_NAME + " (" +
                    "UUID TEXT, " +
                    "CALIBRATION_NAME TEXT, " +
                    "A DOUBLE, " +
                    "B DOUBLE, " +
                    "C DOUBLE, " +
                    "D DOUBLE, " +
                    "E DOUBLE, " +
                    "F DOUBLE" +
                    ");";

    private static final String ZONE_TABLE_CREATE =
            "CREATE TABLE " + ZONE_TABLE_NAME + " (" +
                    "LOCATION_NAME TEXT);";



    public ExportData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        db.execSQL(ZONE_TABLE_CREATE);
        db.execSQL(CALIBRATION_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Destructive migration: no data is carried across versions, whatever oldVersion is.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ZONE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CALIBRATION_TABLE_NAME);
        onCreate(db);
    }


    public void setSaveDirectory(String dir) {
        System.out.println("setting save dir " + dir);
        saveDirectory = dir;
    }



    /**
     * Builds the list fresh on each call, with the two built-in entries first and then the stored
     * rows. The built-ins use the ids "1" and "2" and are marked non-deletable; removeCalibration
     * and addCalibration both test for those same ids, so the three places must stay in step.
     */
    public ArrayList<CustomCalibration> getCustomCalibrations() {
        ArrayList<CustomCalibration> calibs = new ArrayList<>();

        CustomCalibration defaultCalibration = new CustomCalibration(mContext.getString(R.string.default_word),
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        defaultCalibration.setDeletable(false);
        defaultCalibration.setUuid("1");
        // Peat sets A = 1.3148 and B = -2.134 with C to F at zero; the default has all six
        // coefficients at zero.
        CustomCalibration peatCalibration = new CustomCalibration("Peat",
                1.3148, -2.134, 0.0, 0.0, 0.0, 0.0);
        peatCalibration.setDeletable(false);
        peatCalibration.setUuid("2");

        calibs.add(defaultCalibration);
        calibs.add(peatCalibration);

        // getWritableDatabase opens the database on first use, creating or upgrading it if needed,
        // so even the read-only methods go through it.
        Cursor cursor = getWritableDatabase().rawQuery("select * from " + CALIBRATION_TABLE_NAME, null);

        if(cursor.moveToFirst()){
            while(!cursor.isAfterLast()){
                String name = cursor.getString(cursor.getColumnIndex("CALIBRATION_NAME"));
                double a = cursor.getDouble(cursor.getColumnIndex("A"));
                double b = cursor.getDouble(cursor.getColumnIndex("B"));
                double c = cursor.getDouble(cursor.getColumnIndex("C"));
                double d = cursor.getDouble(cursor.getColumnIndex("D"));
                double e = cursor.getDouble(cursor.getColumnIndex("E"));
                double f = cursor.getDouble(cursor.getColumnIndex("F"));

                CustomCalibration cal = new CustomCalibration(name, a, b, c, d, e, f);
                cal.setUuid(cursor.getString(cursor.getColumnIndex("UUID")));
                // Every calibration read from the table was added through addCalibration, so each
                // one may be removed.
                cal.setDeletable(true);
                calibs.add(cal);
                cursor.moveToNext();
            }
        }
        cursor.close();




        return calibs;
    }



    /**
     * Never returns an empty list: when the table has no rows, the localized default name is both
     * stored and returned, so the next call reads it from the table.
     */
    public ArrayList<String> getZones() {
        ArrayList<String> zones = new ArrayList<>();

        Cursor cursor = getWritableDatabase().rawQuery("select * from " + ZONE_TABLE_NAME, null);

        if(cursor.moveToFirst()){
            while(!cursor.isAfterLast()){
                String zone = cursor.getString(cursor.getColumnIndex("LOCATION_NAME"));
                zones.add(zone);
                cursor.moveToNext();
            }
        }
        cursor.close();

        if(zones.size() == 0){
            addZone(mContext.getString(R.string.default_word));
            zones.add(mContext.getString(R.string.default_word));
        }

        return zones;
    }



    /**
     * Deletes by rewriting the whole table: it loads the full list, clears the table and reinserts
     * every entry whose id differs. The built-ins come back from getCustomCalibrations too, but
     * addCalibration skips ids "1" and "2", so they are not written into the table. Every row
     * sharing the given id is dropped, and an unknown id leaves the contents as they were. uuid
     * must not be null.
     */
    public void removeCalibration(String uuid) {
        if(uuid.equals("1") || uuid.equals("2")) {
            return;
        }

        // Read before the delete below; doing the delete first would lose every stored
        // calibration.
        ArrayList<CustomCalibration> calibs = getCustomCalibrations();


        getWritableDatabase().execSQL("delete from " + CALIBRATION_TABLE_NAME);

        for(CustomCalibration calib : calibs) {
            if(!uuid.equals(calib.getUuid())) {
                addCalibration(calib);
            }
        }
    }



    /**
     * Replaces all zones with items, in the given order and keeping duplicates. An empty list
     * leaves the table empty, after which getZones adds the default name again.
     */
    public void updateLocationList(ArrayList<String> items) {
        getWritableDatabase().execSQL("delete from " + ZONE_TABLE_NAME);

        for(String item : items) {
            addZone(item);
        }
    }



    public void addZone(String zone) {
        ContentValues cv = new ContentValues();
        cv.put("LOCATION_NAME", zone);
        getWritableDatabase().insert(ZONE_TABLE_NAME, null, cv);
    }



    /**
     * Ignores calibrations without an id and the two built-ins, so these never become stored,
     * deletable rows. No duplicate check is made, so adding the same id twice stores two rows.
     */
    public void addCalibration(CustomCalibration calibration){

        if (calibration.getUuid() == null || calibration.getUuid().equals("1") || calibration.getUuid().equals("2")){
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("CALIBRATION_NAME", calibration.getName());
        cv.put("A", calibration.getA());
        cv.put("B", calibration.getB());
        cv.put("C", calibration.getC());
        cv.put("D", calibration.getD());
        cv.put("E", calibration.getE());
        cv.put("F", calibration.getF());
        cv.put("UUID", calibration.getUuid());

        getWritableDatabase().insert(CALIBRATION_TABLE_NAME, null, cv);
    }



    /**
     * Stores the adjusted moisture values together with a snapshot of the reading's calibration
     * name and coefficients. The table has no key, so identical readings are all kept.
     */
    public void addReading(Reading reading) {
        ContentValues cv = new ContentValues();
        cv.put("HP_SERIAL", reading.getHpSerial());
        cv.put("SERIAL", reading.getSerial());
        cv.put("LOCATION_NAME", reading.getLocationName());
        cv.put("TIMESTAMP", reading.getTimestamp());

        cv.put("MOISTURE_WFV", reading.getMoistureWfvAdjusted());
        cv.put("MOISTURE_PERCENT", reading.getMoisturePercentAdjusted());

        cv.put("EC_RAW", reading.getEcRaw());
        cv.put("EC_TC", reading.getEcTc());
        cv.put("TEMP_F", reading.getTemperatureF());
        cv.put("TEMP_C", reading.getTemperatureC());
        cv.put("REAL_DIELECTRIC", reading.getRawRealDielectric());
        cv.put("IMAGINARY_DIELECTRIC", reading.getRawImaginaryDielectric());
        cv.put("LOSS_TANGENT", reading.getLossTangent());
        cv.put("LATITUDE", reading.getLatitude());
        cv.put("LONGITUDE", reading.getLongitude());
        cv.put("MEMO", reading.getMemo());

        cv.put("PORE_WATER_EC", reading.getPoreWaterEC());
        cv.put("PORE_WATER_OFFSET", reading.getPoreWaterEcOffset());

        cv.put("CALIBRATION_NAME", reading.getCalibrationName());

        cv.put("A", reading.getA());
        cv.put("B", reading.getB());
        cv.put("C", reading.getC());
        cv.put("D", reading.getD());
        cv.put("E", reading.getE());
        cv.put("F", reading.getF());

        getWritableDatabase().insert(TABLE_NAME, null, cv);
    }


    /**
     * Sorts newest first only as far as the TIMESTAMP strings sort as text, since the column is
     * TEXT and is compared as a string.
     */
    public List<Reading> getAll() {

        List<Reading> readings = new ArrayList<>();

        Cursor cursor = getWritableDatabase().rawQuery("select * from " + TABLE_NAME + " order by TIMESTAMP desc", null);

        if(cursor.moveToFirst()){
            while(!cursor.isAfterLast()){
                Reading reading = createReadingFromCursor(cursor);
                readings.add(reading);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return readings;
    }



    /*
        Converts row in database to reading object
     */
    private Reading createReadingFromCursor(Cursor cursor) {
        String hp_serial = cursor.getString(cursor.getColumnIndex("HP_SERIAL"));
        String serial = cursor.getString(cursor.getColumnIndex("SERIAL"));
        String locationName = cursor.getString(cursor.getColumnIndex("LOCATION_NAME"));
        String timestamp = cursor.getString(cursor.getColumnIndex("TIMESTAMP"));
        // Only the stored, already adjusted WFV value is read back; MOISTURE_PERCENT, LOSS_TANGENT
        // and PORE_WATER_EC are not read here, so the Reading receives just the values passed
        // below.
        double moistureWfv = cursor.getDouble(cursor.getColumnIndex("MOISTURE_WFV"));
        double ecRaw = cursor.getDouble(cursor.getColumnIndex("EC_RAW"));
        double ecTc = cursor.getDouble(cursor.getColumnIndex("EC_TC"));
        double tempF = cursor.getDouble(cursor.getColumnIndex("TEMP_F"));
        double tempC = cursor.getDouble(cursor.getColumnIndex("TEMP_C"));
        double realDielectric = cursor.getDouble(cursor.getColumnIndex("REAL_DIELECTRIC"));
        double imaginaryDielectric = cursor.getDouble(cursor.getColumnIndex("IMAGINARY_DIELECTRIC"));
        double latitude = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("LONGITUDE"));
        String memo = cursor.getString(cursor.getColumnIndex("MEMO"));
        float poreWaterEcOffset = cursor.getFloat(cursor.getColumnIndex("PORE_WATER_OFFSET"));


        String calibrationName = cursor.getString(cursor.getColumnIndex("CALIBRATION_NAME"));
        double a = cursor.getDouble(cursor.getColumnIndex("A"));
        double b = cursor.getDouble(cursor.getColumnIndex("B"));
        double c = cursor.getDouble(cursor.getColumnIndex("C"));
        double d = cursor.getDouble(cursor.getColumnIndex("D"));
        double e = cursor.getDouble(cursor.getColumnIndex("E"));
        double f = cursor.getDouble(cursor.getColumnIndex("F"));


        Reading reading = new Reading(hp_serial, serial, locationName, timestamp,
                moistureWfv, ecRaw, ecTc, tempF, tempC, realDielectric, imaginaryDielectric,
                latitude, longitude, memo, poreWaterEcOffset);

        // This calibration gets no uuid and no deletable flag here; it carries only the name and
        // coefficients stored with the reading.
        CustomCalibration calibration = new CustomCalibration(calibrationName, a, b, c, d, e, f);

        reading.setCalibration(calibration);

        return reading;
    }





    /**
     * Turns the current row into one CSV record whose column order must match the header array in
     * writeCsv, with serial before HP serial, which is the reverse of the table. Latitude and
     * longitude go through DecimalFormat, every other number through customFormat, and text fields
     * are passed on as stored.
     */
    private String[] createCsvLineFromCursor(Cursor cursor, Boolean commaDecimal) {
        String hp_serial = cursor.getString(cursor.getColumnIndex("HP_SERIAL"));
        String serial = cursor.getString(cursor.getColumnIndex("SERIAL"));
        String locationName = cursor.getString(cursor.getColumnIndex("LOCATION_NAME"));
        String timestamp = cursor.getString(cursor.getColumnIndex("TIMESTAMP"));
        double moistureWfv = cursor.getDouble(cursor.getColumnIndex("MOISTURE_WFV"));
        double moisturePercent = cursor.getDouble(cursor.getColumnIndex("MOISTURE_PERCENT"));
        double ecRaw = cursor.getDouble(cursor.getColumnIndex("EC_RAW"));
        double ecTc = cursor.getDouble(cursor.getColumnIndex("EC_TC"));
        double tempF = cursor.getDouble(cursor.getColumnIndex("TEMP_F"));
        double tempC = cursor.getDouble(cursor.getColumnIndex("TEMP_C"));
        double realDielectric = cursor.getDouble(cursor.getColumnIndex("REAL_DIELECTRIC"));
        double imaginaryDielectric = cursor.getDouble(cursor.getColumnIndex("IMAGINARY_DIELECTRIC"));
        double latitude = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("LONGITUDE"));
        String memo = cursor.getString(cursor.getColumnIndex("MEMO"));
        double lossTangent = cursor.getDouble(cursor.getColumnIndex("LOSS_TANGENT"));
        double poreWaterEC = cursor.getDouble(cursor.getColumnIndex("PORE_WATER_EC"));
        float poreWaterOffset = cursor.getFloat(cursor.getColumnIndex("PORE_WATER_OFFSET"));


        String calibrationName = cursor.getString(cursor.getColumnIndex("CALIBRATION_NAME"));
        double a = cursor.getDouble(cursor.getColumnIndex("A"));
        double b = cursor.getDouble(cursor.getColumnIndex("B"));
        double c = cursor.getDouble(cursor.getColumnIndex("C"));
        double d = cursor.getDouble(cursor.getColumnIndex("D"));
        double e = cursor.getDouble(cursor.getColumnIndex("E"));
        double f = cursor.getDouble(cursor.getColumnIndex("F"));

        // Keeps at most six decimals and drops trailing zeros, so 45.1234567 becomes 45.123457 and
        // 10.5 stays 10.5. The decimal separator follows DecimalFormat's default-locale symbols,
        // not commaDecimal.
        DecimalFormat df = new DecimalFormat("##.######");
        String csvLatitude = df.format(latitude);
        String csvLongitude = df.format(longitude);

        // The float offset is widened to double and rounded to two places, e.g. 0.125f gives 12.5,
        // which rounds to 13 and then to 0.13.
        Double pwOffset = round2(poreWaterOffset);

        return new String[] {serial, hp_serial, timestamp, locationName, csvLatitude, csvLongitude,
                customFormat(moistureWfv, commaDecimal), customFormat(moisturePercent, commaDecimal),
                customFormat(tempC, commaDecimal), customFormat(tempF, commaDecimal),
                customFormat(ecRaw, commaDecimal), customFormat(ecTc, commaDecimal),
                customFormat(poreWaterEC, commaDecimal), customFormat(pwOffset, commaDecimal),
                customFormat(realDielectric, commaDecimal), customFormat(imaginaryDielectric, commaDecimal),
                customFormat(lossTangent, commaDecimal),
                memo, calibrationName, customFormat(a, commaDecimal), customFormat(b, commaDecimal),
                customFormat(c, commaDecimal), customFormat(d, commaDecimal), customFormat(e, commaDecimal),
                customFormat(f, commaDecimal)};
    }


    /**
     * Rounds to two decimals with Math.round's half-up rule: 1.236 × 100 = 123.6, which rounds to
     * 124 and divides back to 1.24.
     */
    public static double round2(double num) {
        return Math.round(num * 100.0) / 100.0;
    }



    /**
     * Relies on Double.toString, so the output has no fixed width: 12.5 gives "12.5", or "12,5"
     * with commaDecimal. Values of 10^7 or more, or below 10^-3, come out in exponent form, e.g.
     * 0.0001 as "1.0E-4" or "1,0E-4". A null d or commaDecimal throws on unboxing.
     */
    public String customFormat(Double d, Boolean commaDecimal){
        String result = Double.toString(d);

        if (commaDecimal)
        {
            //Replace the period with a comma
            result = result.replace('.', ',');
        }

        return result;
    }


    /**
     * Clears only the readings; calibrations and zones stay.
     */
    public void clearData() {

        SQLiteDatabase db = getWritableDatabase();

        db.execSQL("delete from "+ TABLE_NAME);
    }

    /**
     * The timestamp is the only row identity used here, so every reading with exactly this
     * TIMESTAMP string is deleted.
     */
    public void deleteReading(String tstamp)
    {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "TIMESTAMP = ?";
        String[] whereArgs = { tstamp };
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }






    /**
     * Writes the header and every stored reading to a new file in the public Downloads folder and
     * returns only the file name, not the path. On an IOException it prints the error and returns
     * null. commaDecimal is passed to each row for its numeric columns.
     */
    public String writeCsv(Boolean commaDecimal) {

        try {
            // Second resolution: two exports in the same second share one name, and FileWriter
            // overwrites the earlier file.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date dateNow = new Date();
            String timestamp = sdf.format(dateNow);

            String filename = FILENAME + timestamp + ".csv";

            String baseDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            String filePath = baseDir + File.separator + filename;

            CSVWriter writer = new CSVWriter(new FileWriter(filePath));


            List<String[]> data = new ArrayList<String[]>();
            // The header order must match the array returned by createCsvLineFromCursor, so adding
            // a column means editing both.
            data.add(new String[] {mContext.getString(R.string.csv_serial),
                    mContext.getString(R.string.csv_hp_serial),
                    mContext.getString(R.string.timestamp),
                    mContext.getString(R.string.location),
                    mContext.getString(R.string.latitude),
                    mContext.getString(R.string.longitude),
                    mContext.getString(R.string.soil_moisture_wfv),
                    mContext.getString(R.string.soil_moisture_percent),
                    mContext.getString(R.string.soil_temperature_c),
                    mContext.getString(R.string.soil_temperature_f),
                    mContext.getString(R.string.bulk_ec_raw),
                    mContext.getString(R.string.bulk_ec_tc),
                    mContext.getString(R.string.pore_water_ec),
                    mContext.getString(R.string.pore_water_ec_offset),
                    mContext.getString(R.string.raw_real_dielectric),
                    mContext.getString(R.string.raw_imaginary_dielectric),
                    mContext.getString(R.string.loss_tangent),
                    mContext.getString(R.string.memo),
                    mContext.getString(R.string.soil_moisture_calibration),
                    "A", "B", "C", "D", "E", "F",
            });

            // There is no ORDER BY here, unlike getAll, so rows are not sorted by timestamp.
            Cursor cursor = getWritableDatabase().rawQuery("select * from " + TABLE_NAME, null);

            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    String[] dbRow = createCsvLineFromCursor(cursor, commaDecimal);

                    data.add(dbRow);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            // CSVWriter quotes each field by default, so a memo containing commas or line breaks
            // stays in one cell.
            writer.writeAll(data);
            // Closing flushes the buffered data to the file; the name is returned only after this
            // succeeds.
            writer.close();

            System.out.println("base dir " + baseDir);
            System.out.println("filePath " + filePath);
            System.out.println("wrote csv, filename: " + filename);
            return filename;
        } catch(IOException ex) {
            System.out.println("write csv exception");
            System.out.println(ex);
        }

        return null;
    }

}
