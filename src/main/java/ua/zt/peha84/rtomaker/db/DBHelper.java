/*
 * Stores cell measurements in a local SQLite database and turns them into per-operator summaries.
 * Measurements arrive either as raw text parsed by insertCDMA or as pre-split fields through
 * insert_RTO_Data_TELIT. Both paths validate the fields and write to the main table rto1, while
 * updateLocation keeps a single current-position row that the TELIT path copies onto each record.
 * getDataCols and get_RTO group rto1 by mcc, mnc and type and keep up to seven cells per group,
 * ranked by strongest power; get_RTO also stages those cells in rto2 and joins them per mmlt key
 * into text lines. Most public methods open the helper's database and close it when done, so
 * private helpers that run inside another method take the caller's handle instead.
 */
package ua.zt.peha84.rtomaker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

/**
 * One helper instance owns the database file; SQLiteOpenHelper hands out one shared database
 * object, so a close() anywhere closes it for every holder of that handle in this class.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME   = "rtomaker.db";
    /**
     * Main table holding every accepted measurement; read by getDataCols, get_RTO and
     * get_raw_data.
     */
    private static final String RTO_TABLE_NAME = "rto1";

    private static final String RTO_COLUMN_ID           = "_id";
    private static final String RTO_COLUMN_TYPE_OP      = "type_op";
    private static final String RTO_COLUMN_MCC          = "mcc";
    private static final String RTO_COLUMN_MNC          = "mnc";
    private static final String RTO_COLUMN_LAC          = "lac";
    private static final String RTO_COLUMN_CID          = "cid";
    private static final String RTO_COLUMN_POWER        = "power";
    private static final String RTO_COLUMN_ARFCN        = "arfcn";
    /**
     * Holds the grouping key built as mcc + mnc + lac + type_op, for example "255" + "01" + "2" +
     * "2G" = "255012G"; get_MMLT and get_RTO_by_MMLT group the staging table by it.
     */
    private static final String RTO_COLUMN_MMLT         = "mmlt";
    private static final String RTO_COLUMN_LON          = "lonn";
    private static final String RTO_COLUMN_LAT          = "latt";
    private static final String RTO_COLUMN_RAW          = "raw";

    /**
     * Staging table with the same columns as rto1; get_RTO empties and refills it each time it
     * runs.
     */
    private static final String RTO_TABLE_NAME_TEMP     = "rto2";


    /**
     * Schema version 2: opening a database file with a lower stored version makes the framework
     * call onUpgrade before first use.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, 2);
    }

    /**
     * Runs when the file has no tables yet, and also from onUpgrade and clear_all_data; every
     * statement uses IF NOT EXISTS, so repeat calls leave existing tables untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // power is the only integer column in the cell tables; lac, cid, lon and lat are stored as
        // text exactly as passed in, so comparisons and grouping on them are textual.
        final String creation_rto_table = "CREATE TABLE IF NOT EXISTS " + RTO_TABLE_NAME + "("
                            + RTO_COLUMN_ID +                    " integer primary key, "
                            + RTO_COLUMN_TYPE_OP +               " text, "
                            + RTO_COLUMN_MCC +                   " text, "
                            + RTO_COLUMN_MNC +                   " text, "
                            + RTO_COLUMN_LAC +                   " text, "
                            + RTO_COLUMN_CID +                   " text, "
                            + RTO_COLUMN_POWER +                 " integer, "
                            + RTO_COLUMN_ARFCN +                 " text, "
                            + RTO_COLUMN_MMLT +                  " text, "
                            + RTO_COLUMN_LON +                   " text, "
                            + RTO_COLUMN_LAT +                   " text, "
                            + RTO_COLUMN_RAW +                   " text )";
        Timber.d(creation_rto_table);
        db.execSQL(creation_rto_table);

        // rto2 must keep the same column list as rto1, because insert_RTOTEMP_Data fills it with
        // the same ContentValues keys.
        final String creation_rto_table_temp = "CREATE TABLE IF NOT EXISTS " + RTO_TABLE_NAME_TEMP + "("
                            + RTO_COLUMN_ID +                    " integer primary key, "
                            + RTO_COLUMN_TYPE_OP +               " text, "
                            + RTO_COLUMN_MCC +                   " text, "
                            + RTO_COLUMN_MNC +                   " text, "
                            + RTO_COLUMN_LAC +                   " text, "
                            + RTO_COLUMN_CID +                   " text, "
                            + RTO_COLUMN_POWER +                 " integer, "
                            + RTO_COLUMN_ARFCN +                 " text, "
                            + RTO_COLUMN_MMLT +                  " text, "
                            + RTO_COLUMN_LON +                   " text, "
                            + RTO_COLUMN_LAT +                   " text, "
                            + RTO_COLUMN_RAW +                   " text )";
        Timber.d(creation_rto_table_temp);
        db.execSQL(creation_rto_table_temp);

        // Single-row table for the last known position, written by updateLocation and read by
        // getLocation and insert_RTO_Data_TELIT.
        final String creation_current_location =
            "CREATE TABLE IF NOT EXISTS curr_location_tbl   " +
            "(     latitude REAL,      longitude  REAL" +
            "                 )";
        Timber.d(creation_current_location);
        db.execSQL(creation_current_location);
    }

    /**
     * Drops and rebuilds only the two cell tables; curr_location_tbl is not dropped, and the
     * CREATE IF NOT EXISTS in onCreate leaves it and its row in place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + RTO_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RTO_TABLE_NAME_TEMP);
        onCreate(db);
    }

    /**
     * Replaces the stored position; dropping and recreating the table first means the table never
     * holds more than the one row inserted here.
     */
    public void updateLocation(Double _latitude, Double _longitude) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues;

        final String sql = "DROP TABLE IF EXISTS curr_location_tbl";
        db.execSQL(sql);

        final String creation_location_table = "CREATE TABLE IF NOT EXISTS curr_location_tbl   " +
                                               "(     latitude REAL,      longitude  REAL  )";
        db.execSQL(creation_location_table);

        contentValues = new ContentValues();
        contentValues.put("latitude", _latitude);
        contentValues.put("longitude", _longitude);

        try {
            // insert reports failure through its return value, not an exception, so a failed write
            // is silent here and the table stays empty until the next call.
            db.insert("curr_location_tbl", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
    }

    /**
     * Returns [latitude, longitude] from the position table, or [0.0, 0.0] when the table has no
     * row; if the query itself throws, the list comes back empty.
     */
    public ArrayList<Double> getLocation() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        ArrayList<Double> arrayList = new ArrayList<>();
        try {
            cursor = db.rawQuery(" SELECT   latitude," +
                    "   longitude" +
                    " FROM   curr_location_tbl"
                    + " ;", null);

            cursor.moveToFirst();
            // Only the first row is read; updateLocation keeps at most one.
            if (cursor.getCount() > 0) {
                arrayList.add(cursor.getDouble(cursor.getColumnIndex("latitude")));
                arrayList.add(cursor.getDouble(cursor.getColumnIndex("longitude")));
            } else {
                arrayList.add(0.0);
                arrayList.add(0.0);
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        db.close();
        return arrayList;
    }

    /**
     * Parses one raw text line and stores it through insert_RTO_Data_CDMA with type "CDMA". Any
     * structural check that fails returns without writing. The string is consumed from the front:
     * each step reads a field and then deletes the text up to and including its delimiter.
     */
    public void insertCDMA(String _data) {
        int power = 0;
        StringBuilder string = new StringBuilder(_data);
        String type_op  =    "CDMA";
        String mcc      =    "";
        String mnc      =    "";
        String lac      =    "";
        String cid      =    "";
        String arfcn    =    "";
        String lon      =    "";
        String lat      =    "";

        // Drops everything up to and including the first double quote; with no quote, indexOf is
        // -1, so replace(0, 0, "") leaves the text unchanged.
        string.replace(0, string.indexOf("\"")+1, "");
        // The first "|" must be at index 6: the six characters before it give a 3-character mcc, a
        // 2-character mnc and a sixth character that is not read.
        if(string.indexOf("|") != 6) return;
        mcc     =   string.substring(0, 3);
        mnc     =   string.substring(3, 5);
        // Removes the mcc/mnc block and its "|", so the text now starts at the next field group.
        string.replace(0, string.indexOf("|")+1, "");
        // Comma fields are read only when the next "|" lies past index 10; otherwise lac, cid and
        // arfcn stay empty and the later Integer.parseInt("") ends the method.
        if(string.indexOf("|") > 10) {
            // Each indexOf(",") <= 0 check stops on a missing comma or an empty field (comma at
            // index 0). Fields in order are lac, one skipped field, cid, arfcn and lon.
            if(string.indexOf(",")<=0) return;
            lac     =  string.substring(0, string.indexOf(","));
            string.replace(0, string.indexOf(",") + 1, "");
            if(string.indexOf(",")<=0) return;
            string.replace(0, string.indexOf(",") + 1, "");
            if(string.indexOf(",")<=0) return;
            cid     =  string.substring(0, string.indexOf(","));
            string.replace(0, string.indexOf(",") + 1, "");
            if(string.indexOf(",")<=0) return;
            arfcn   =  string.substring(0, string.indexOf(","));
            string.replace(0, string.indexOf(",") + 1, "");
            if(string.indexOf(",")<=0) return;
            lon     =  string.substring(0, string.indexOf(","));
            string.replace(0, string.indexOf(",") + 1, "");
        }
        // lat is everything up to the next "|". The nested checks below then drop nine leading
        // comma fields and require a non-empty tenth field, which is read as power.
        if(string.indexOf("|")>=0) {
            lat     =   string.substring(0, string.indexOf("|"));
            if(string.indexOf(",")>0) {
                string.replace(0, string.indexOf(",") + 1, "");
                if(string.indexOf(",")>0) {
                    string.replace(0, string.indexOf(",") + 1, "");
                    if(string.indexOf(",")>0) {
                        string.replace(0, string.indexOf(",") + 1, "");
                        if(string.indexOf(",")>0) {
                            string.replace(0, string.indexOf(",") + 1, "");
                            if(string.indexOf(",")>0) {
                                string.replace(0, string.indexOf(",") + 1, "");
                                if(string.indexOf(",")>0) {
                                    string.replace(0, string.indexOf(",") + 1, "");
                                    if(string.indexOf(",")>0) {
                                        string.replace(0, string.indexOf(",") + 1, "");
                                        if(string.indexOf(",")>0) {
                                            string.replace(0, string.indexOf(",") + 1, "");
                                            if(string.indexOf(",")>0) {
                                                string.replace(0, string.indexOf(",") + 1, "");
                                                if(string.indexOf(",")>0) {
                                                    try {
                                                        // A non-numeric power field leaves power at 0, and
                                                        // the record can still be stored.
                                                        power = Integer.parseInt(string.substring(0, string.indexOf(",")));
                                                    } catch (NumberFormatException ignored) {}

                                                    try {
                                                        // The parsed numbers serve only as range checks; the
                                                        // original strings are what get stored. Rejected
                                                        // cases: mcc 0 or above 999, mnc 0 or above 99, lac
                                                        // or cid equal to 0 or 65535, arfcn 0, or lon/lat
                                                        // that are not valid doubles.
                                                        int i_mcc = Integer.parseInt(mcc);
                                                        int i_mnc;
                                                        int i_lac;
                                                        int i_cid;

                                                        int i_arfcn;
                                                        Double d_lon;
                                                        Double d_lat;
                                                        if(i_mcc==0) return;
                                                        if(i_mcc>999) return;
                                                        i_mnc = Integer.parseInt(mnc);
                                                        if(i_mnc==0) return;
                                                        if(i_mnc>99) return;
                                                        i_lac = Integer.parseInt(lac);
                                                        if(i_lac==0) return;
                                                        if(i_lac==65535) return;
                                                        i_cid = Integer.parseInt(cid);
                                                        if(i_cid==0) return;
                                                        if(i_cid==65535) return;
                                                        i_arfcn = Integer.parseInt(arfcn);
                                                        if(i_arfcn==0) return;
                                                        d_lon = Double.parseDouble(lon);
                                                        d_lat = Double.parseDouble(lat);

                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                        return;
                                                    }

                                                    // raw is the whole input line before any trimming,
                                                    // so get_raw_data returns what was received.
                                                    insert_RTO_Data_CDMA(type_op, mcc, mnc, lac, cid, power, arfcn, lon, lat, _data) ;

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Shared validation and write step for one cell. It opens the database and closes it on every
     * return path. mnc is padded to two digits before it is stored and before it becomes part of
     * the mmlt key, so "1" becomes "01" and the key for mcc 255, lac 5, type CDMA is "255015CDMA".
     */
    private void insert_RTO_Data_CDMA(String type_op, String mcc, String mnc, String lac,
                                String cid, int power, String arfcn, String lon, String lat,
                                String raw) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues;


        contentValues = new ContentValues();
        if(mnc.length()==1) mnc = "0" + mnc;
        contentValues.put(RTO_COLUMN_TYPE_OP,   type_op);
        contentValues.put(RTO_COLUMN_MCC,       mcc);
        contentValues.put(RTO_COLUMN_MNC,       mnc);
        contentValues.put(RTO_COLUMN_LAC,       lac);
        contentValues.put(RTO_COLUMN_CID,       cid);
        contentValues.put(RTO_COLUMN_POWER,     power);
        contentValues.put(RTO_COLUMN_ARFCN,     arfcn);
        contentValues.put(RTO_COLUMN_MMLT,      mcc + mnc + lac + type_op);
        contentValues.put(RTO_COLUMN_LON,       lon);
        contentValues.put(RTO_COLUMN_LAT,       lat);
        contentValues.put(RTO_COLUMN_RAW,       raw);

        // Numeric check only: each field must parse as a long, otherwise nothing is written. The
        // parsed values are not used after this.
        try {
            long mcc_   =   Long.parseLong(mcc);
            long mnc_   =   Long.parseLong(mnc);
            long lac_   =   Long.parseLong(lac);
            long cid_   =   Long.parseLong(cid);
            long arfcn_ =   Long.parseLong(arfcn);
        } catch (Exception ex) {
            ex.printStackTrace();
            db.close();
            return;
        }

        // The single | evaluates every comparison (no short-circuit) but yields the same result as
        // ||. A lac or cid equal to any listed value, or to "0", is not stored.
        if ( lac.equals("65535") | lac.equals("2147483647") |
                lac.equals("8388607255") | lac.equals("16777215255") | lac.equals("0") |
                cid.equals("65535") | cid.equals("2147483647") |
                cid.equals("8388607255") | cid.equals("16777215255") |
                cid.equals("0")) {
            db.close();
            return;
        }

        // Length checks run after padding, so mnc "1" passes as "01", while a 3-digit mnc or an
        // mcc such as "25" is rejected.
        if(mcc.length()!=3) {
            db.close();
            return;
        }
        if(mnc.length()!=2) {
            db.close();
            return;
        }

        try {
            db.insert(RTO_TABLE_NAME, null, contentValues);
            Timber.d(contentValues.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        db.close();
    }

    /**
     * Same checks and write as insert_RTO_Data_CDMA, except lon and lat come from the stored
     * current position instead of from the caller. They default to "0" when no position row exists
     * or the query fails.
     */
    public void insert_RTO_Data_TELIT(String type_op, String mcc, String mnc, String lac,
                                String cid, int power, String arfcn, String raw) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues;
        Cursor cursor;
        String lon = "0";
        String lat = "0";
        try {
            cursor = db.rawQuery(" SELECT   latitude," +
                         "   longitude" +
                         " FROM   curr_location_tbl"
                         + " ;", null);

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // "%1$,.7f" gives seven decimals with grouping in the device locale; under
                // Locale.US, 50.45 becomes "50.4500000", and a locale whose decimal mark is a
                // comma writes "50,4500000".
                lat = String.format(Locale.getDefault(), "%1$,.7f", cursor.getDouble(cursor.getColumnIndex("latitude")));
                lon = String.format(Locale.getDefault(), "%1$,.7f", cursor.getDouble(cursor.getColumnIndex("longitude")));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        contentValues = new ContentValues();
        if(mnc.length()==1) mnc = "0" + mnc;
        contentValues.put(RTO_COLUMN_TYPE_OP,   type_op);
        contentValues.put(RTO_COLUMN_MCC,       mcc);
        contentValues.put(RTO_COLUMN_MNC,       mnc);
        contentValues.put(RTO_COLUMN_LAC,       lac);
        contentValues.put(RTO_COLUMN_CID,       cid);
        contentValues.put(RTO_COLUMN_POWER,     power);
        contentValues.put(RTO_COLUMN_ARFCN,     arfcn);
        contentValues.put(RTO_COLUMN_MMLT,      mcc + mnc + lac + type_op);
        contentValues.put(RTO_COLUMN_LON,       lon);
        contentValues.put(RTO_COLUMN_LAT,       lat);
        contentValues.put(RTO_COLUMN_RAW,       raw);

        try {
            long mcc_   =   Long.parseLong(mcc);
            long mnc_   =   Long.parseLong(mnc);
            long lac_   =   Long.parseLong(lac);
            // A cid containing the text "до" skips the long check, so it can still be stored,
            // provided it is not one of the listed values.
            if(!cid.contains("до")) {
                long cid_   =   Long.parseLong(cid);
            }
            long arfcn_ =   Long.parseLong(arfcn);
        } catch (Exception ex) {
            ex.printStackTrace();
            db.close();
            return;
        }

        if ( lac.equals("65535") | lac.equals("2147483647") |
                lac.equals("8388607255") | lac.equals("16777215255") | lac.equals("0") |
                cid.equals("65535") | cid.equals("2147483647") |
                cid.equals("8388607255") | cid.equals("16777215255") |
                cid.equals("0")) {
            db.close();
            return;
        }

        if(mcc.length()!=3) {
            db.close();
            return;
        }
        if(mnc.length()!=2) {
            db.close();
            return;
        }

        try {
            db.insert(RTO_TABLE_NAME, null, contentValues);
            Timber.d(contentValues.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        db.close();
    }

    /**
     * Writes one row into rto2 with no validation or padding and does not close db: get_RTO calls
     * it inside its cursor loops on its own open handle.
     */
    private void insert_RTOTEMP_Data(SQLiteDatabase db,
                                     String type_op, String mcc, String mnc, String lac,
                                     String cid, int power, String arfcn, String lon, String lat,
                                     String raw) {
        ContentValues contentValues;


        contentValues = new ContentValues();
        contentValues.put(RTO_COLUMN_TYPE_OP,   type_op);
        contentValues.put(RTO_COLUMN_MCC,       mcc);
        contentValues.put(RTO_COLUMN_MNC,       mnc);
        contentValues.put(RTO_COLUMN_LAC,       lac);
        contentValues.put(RTO_COLUMN_CID,       cid);
        contentValues.put(RTO_COLUMN_POWER,     power);
        contentValues.put(RTO_COLUMN_ARFCN,     arfcn);
        contentValues.put(RTO_COLUMN_MMLT,      mcc + mnc + lac + type_op);
        contentValues.put(RTO_COLUMN_LON,       lon);
        contentValues.put(RTO_COLUMN_LAT,       lat);
        contentValues.put(RTO_COLUMN_RAW,       raw);

        try {
            db.insert(RTO_TABLE_NAME_TEMP, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops all three tables, so the stored position is lost too, then rebuilds empty tables
     * through onCreate.
     */
    public void clear_all_data() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + RTO_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + RTO_TABLE_NAME_TEMP);
            db.execSQL("DROP TABLE IF EXISTS curr_location_tbl");
            onCreate(db);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        db.close();
    }

    /**
     * Empties rto2 but keeps the table, then closes the shared database; get_RTO calls it before
     * opening its own handle so this close does not hit that handle.
     */
    private void clear_temp_data() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("delete from " + RTO_TABLE_NAME_TEMP);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        db.close();
    }

    /**
     * Builds a table for display. The outer query lists each (mcc, mnc, type) group in ascending
     * order. The inner query lists that group's distinct (lac, cid) cells by descending maximum
     * power. Each output row has six strings: operator label, type, lac, cid, max power, and
     * mcc+mnc.
     */
    public ArrayList<ArrayList<String>> getDataCols() {
        Cursor cursor_1;
        Cursor cursor_2;
        ArrayList<ArrayList<String>> arrayData = new ArrayList<>();
        String opsANDtypes = "";
        String res;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Timber.d("Створення opsANDtypes");
            opsANDtypes = " SELECT " +
                            RTO_COLUMN_MCC + ", " +
                            RTO_COLUMN_MNC + ", " +
                            RTO_COLUMN_TYPE_OP + ", " +
                            "COUNT(" + RTO_COLUMN_TYPE_OP + ")" +
                            " FROM  " + RTO_TABLE_NAME +
                            " GROUP BY " + RTO_COLUMN_MCC + ", " + RTO_COLUMN_MNC + ", " + RTO_COLUMN_TYPE_OP + " ORDER BY " +
                            RTO_COLUMN_MCC + ", " + RTO_COLUMN_MNC + ", " + RTO_COLUMN_TYPE_OP + " ;";
            cursor_1 = db.rawQuery(opsANDtypes, null);
            Timber.d("opsANDtypes на початок");
            cursor_1.moveToFirst();
            // Index of the last row added across all groups; it starts at -1 so the first add
            // lands at index 0, and it is never reset between groups.
            int arraylistCountCut = -1;
            while (!cursor_1.isAfterLast()) {
                Timber.d("Створення res");

                res = " SELECT " +
                        RTO_COLUMN_MCC + ", " +
                        RTO_COLUMN_MNC + ", " +
                        RTO_COLUMN_LAC + ", " +
                        RTO_COLUMN_CID + ", " +
                        RTO_COLUMN_TYPE_OP + ", " +
                        "MAX(" + RTO_COLUMN_POWER + ") as mp" +
                        " FROM " + RTO_TABLE_NAME +
                        " WHERE " + RTO_COLUMN_MCC + "=? AND " +
                        RTO_COLUMN_MNC + "=? AND " +
                        RTO_COLUMN_TYPE_OP + "=?" +
                        " GROUP BY " +
                        RTO_COLUMN_MCC + ", " +
                        RTO_COLUMN_MNC + ", " +
                        RTO_COLUMN_TYPE_OP + ", " +
                        RTO_COLUMN_LAC + ", " +
                        RTO_COLUMN_CID +
                        " ORDER BY mp DESC;";

                // Group values come back as bound arguments, so the inner query matches the outer
                // group by exact text.
                cursor_2 = db.rawQuery(res, new String[]{
                        cursor_1.getString(cursor_1.getColumnIndex(RTO_COLUMN_MCC)),
                        cursor_1.getString(cursor_1.getColumnIndex(RTO_COLUMN_MNC)),
                        String.valueOf(cursor_1.getString(cursor_1.getColumnIndex(RTO_COLUMN_TYPE_OP)))});
                Timber.d("на початок");
                // With no rows, moveToFirst leaves the cursor past the end, isAfterLast is true
                // and the loop body is skipped.
                cursor_2.moveToFirst();
                int arraylistCount = 0;
                while (!cursor_2.isAfterLast()) {
                    // Each pass appends a fresh row and fills it through arraylistCountCut, which
                    // always points at the row just added.
                    arrayData.add(new ArrayList<String>());
                    arraylistCountCut++;
                    arraylistCount++;
                    arrayData.get(arraylistCountCut).add(
                            getOpName(
                                    cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_MCC)),
                                    cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_MNC))
                            )
                    );
                    arrayData.get(arraylistCountCut).add(
                            cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_TYPE_OP))
                    );
                    arrayData.get(arraylistCountCut).add(
                            cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_LAC))
                    );
                    arrayData.get(arraylistCountCut).add(
                            cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_CID))
                    );
                    arrayData.get(arraylistCountCut).add(
                            cursor_2.getString(cursor_2.getColumnIndex("mp"))
                    );
                    arrayData.get(arraylistCountCut).add(
                            cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_MCC))
                            + cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_MNC))
                    );

                    // Stops after the last row without stepping past it; the count check below
                    // then caps each group at seven cells. After the 7th row the count is 7, so
                    // the loop ends even if more rows remain.
                    if (!cursor_2.isLast()) {
                        cursor_2.moveToNext();
                    } else break;
                    if (arraylistCount == 7) break;
                }
                cursor_2.close();

                if (!cursor_1.isLast()) {
                    cursor_1.moveToNext();
                } else break;
            }
            cursor_1.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        db.close();
        return arrayData;
    }

    /**
     * Returns a display label for a pair: with "255" in mcc, an mnc containing one of the listed
     * codes gets that code's label. Every check runs, so a later match wins over an earlier one.
     * Any other pair returns the mnc unchanged, for example ("250", "01") gives "01".
     */
    private String getOpName(String mcc, String mnc) {
        String result = mnc;
        if (mcc.contains("255")) {
            if (mnc.contains("01")) result = "ПрАТ \"ВФ Україна\"";
            if (mnc.contains("02")) result = "ПрАТ \"Київстар\"";
            if (mnc.contains("03")) result = "ПрАТ \"Київстар\"";
            if (mnc.contains("04")) result = "ТОВ \"КП \"ІНТЕРТЕЛЕКОМ\"";
            if (mnc.contains("05")) result = "Golden Telecom";
            if (mnc.contains("06")) result = "ТОВ \"лайфселл\"";
            if (mnc.contains("07")) result = "ПАТ \"Укртелеком\"";
            if (mnc.contains("21")) result = "PEOPLEnet";
            if (mnc.contains("23")) result = "Intertelecom";
            if (mnc.contains("25")) result = "NEWTONE";
        }
        return result;
    }

    /**
     * Returns the raw column of every row in rto1; no ORDER BY is given, so the order is whatever
     * SQLite returns.
     */
    public ArrayList<String> get_raw_data() {
        ArrayList<String> arrayList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select " + RTO_COLUMN_RAW + " from " + RTO_TABLE_NAME + ";", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                arrayList.add(cursor.getString(cursor.getColumnIndex(RTO_COLUMN_RAW)));
                if (!cursor.isLast()) {
                    cursor.moveToNext();
                } else break;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return arrayList;
    }

    /**
     * Lists each distinct mmlt key in rto2; the count column is selected but not read.
     */
    private ArrayList<String> get_MMLT(SQLiteDatabase db) {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + RTO_COLUMN_MMLT + ", count(" + RTO_COLUMN_MMLT + ") from " + RTO_TABLE_NAME_TEMP + " group by " + RTO_COLUMN_MMLT + ";", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursor.getString(cursor.getColumnIndex(RTO_COLUMN_MMLT)));
            if (!cursor.isLast()) cursor.moveToNext();
            else break;
        }
        cursor.close();
        return result;
    }

    /**
     * Summarises one mmlt key as four strings: operator label, type, lac, and the key's cids
     * joined by ", " in descending max-power order. The first row supplies the first three values,
     * so the key must have at least one row; keys from get_MMLT always do.
     */
    private ArrayList<String> get_RTO_by_MMLT(SQLiteDatabase db, String _mmlt) {
        ArrayList<String> arrayList = new ArrayList<>();
        String cids = "";
        Cursor cursor = db.rawQuery("select " +
                RTO_COLUMN_TYPE_OP + ", " +
                RTO_COLUMN_MCC + ", " +
                RTO_COLUMN_MNC + ", " +
                RTO_COLUMN_LAC + ", " +
                RTO_COLUMN_CID + ", count(" + RTO_COLUMN_CID + "), max(" + RTO_COLUMN_POWER + ") as power from " + RTO_TABLE_NAME_TEMP +
                " where " + RTO_COLUMN_MMLT + "=?" + " group by " + RTO_COLUMN_TYPE_OP + ", " + RTO_COLUMN_MCC + ", " + RTO_COLUMN_MNC + ", " + RTO_COLUMN_LAC + ", " +
                RTO_COLUMN_CID + " order by power DESC; ", new String[]{String.valueOf(_mmlt)});
        cursor.moveToFirst();
        arrayList.add(getOpName(cursor.getString(cursor.getColumnIndex(RTO_COLUMN_MCC)),
                cursor.getString(cursor.getColumnIndex(RTO_COLUMN_MNC))));
        arrayList.add(cursor.getString(cursor.getColumnIndex(RTO_COLUMN_TYPE_OP)));
        arrayList.add(cursor.getString(cursor.getColumnIndex(RTO_COLUMN_LAC)));
        while (!cursor.isAfterLast()) {
            cids += cursor.getString(cursor.getColumnIndex(RTO_COLUMN_CID)) + ", ";
            if (!cursor.isLast())
                cursor.moveToNext();
            else break;
        }
        cursor.close();
        // Removes the trailing ", ", so "2, 5, " becomes "2, 5"; an empty cids string is left as
        // it is.
        if (cids.length() > 2) cids = cids.substring(0, cids.length() - 2);
        arrayList.add(cids);
        return arrayList;
    }

    /**
     * Produces one text line per mmlt key, such as "label (2G) LAC: 2 CID: 2, 7". The work happens
     * in two passes: first it copies the top seven cells of each (mcc, mnc, type) group from rto1
     * into rto2, then it groups rto2 by mmlt and formats each key through get_RTO_by_MMLT.
     */
    public ArrayList<String> get_RTO() {
        ArrayList<String> resArray = new ArrayList<>();
        // Must run before getWritableDatabase below, because clear_temp_data closes the shared
        // database when it finishes.
        clear_temp_data();
        SQLiteDatabase db = getWritableDatabase();
        try {
            String op_type = " SELECT " +
                    RTO_COLUMN_MCC + ", " +
                    RTO_COLUMN_MNC + ", " +
                    RTO_COLUMN_TYPE_OP + ", " +
                    "COUNT(" + RTO_COLUMN_TYPE_OP + ")" +
                    " FROM  " + RTO_TABLE_NAME +
                    " GROUP BY " + RTO_COLUMN_MCC + ", " + RTO_COLUMN_MNC + ", " + RTO_COLUMN_TYPE_OP + " ORDER BY " + RTO_COLUMN_MCC + ", " + RTO_COLUMN_MNC + ", " + RTO_COLUMN_TYPE_OP + " ;";
            Cursor cursor_1 = db.rawQuery(op_type, null);
            cursor_1.moveToFirst();
            while (!cursor_1.isAfterLast()) {
                String cids = " SELECT " +
                        RTO_COLUMN_MCC + ", " +
                        RTO_COLUMN_MNC + ", " +
                        RTO_COLUMN_LAC + ", " +
                        RTO_COLUMN_CID + ", " +
                        RTO_COLUMN_TYPE_OP + ", " +
                        "MAX(" + RTO_COLUMN_POWER + ") as mp" +
                        " FROM " + RTO_TABLE_NAME +
                        " WHERE " + RTO_COLUMN_MCC + "=? AND " +
                        RTO_COLUMN_MNC + "=? AND " +
                        RTO_COLUMN_TYPE_OP + "=?" +
                        " GROUP BY " +
                        RTO_COLUMN_MCC + ", " +
                        RTO_COLUMN_MNC + ", " +
                        RTO_COLUMN_TYPE_OP + ", " +
                        RTO_COLUMN_LAC + ", " +
                        RTO_COLUMN_CID +
                        " ORDER BY mp DESC;";

                Cursor cursor_2 = db.rawQuery(cids, new String[]{
                        cursor_1.getString(cursor_1.getColumnIndex(RTO_COLUMN_MCC)),
                        cursor_1.getString(cursor_1.getColumnIndex(RTO_COLUMN_MNC)),
                        String.valueOf(cursor_1.getString(cursor_1.getColumnIndex(RTO_COLUMN_TYPE_OP)))});
                cursor_2.moveToFirst();
                int arrayListCount = 0;
                while (!cursor_2.isAfterLast()) {
                    arrayListCount++;
                    // MAX(power) comes back as text and is parsed base 10; a non-numeric value
                    // throws NumberFormatException, which is caught below and ends the build with
                    // the lines made so far.
                    int maxPower = Integer.parseInt(cursor_2.getString(cursor_2.getColumnIndex("mp")), 10);
                    String type = cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_TYPE_OP));
                    String mcc = cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_MCC));
                    String mnc = cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_MNC));
                    String lac = cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_LAC));
                    String cid = cursor_2.getString(cursor_2.getColumnIndex(RTO_COLUMN_CID));
                    // arfcn, lon, lat and raw are written as "0" because the staged rows are only
                    // used for grouping and output.
                    insert_RTOTEMP_Data(db, type, mcc, mnc, lac, cid, maxPower, "0", "0", "0", "0");

                    if (!cursor_2.isLast()) {
                        cursor_2.moveToNext();
                    } else break;
                    // Same seven-cell cap per group as in getDataCols.
                    if (arrayListCount == 7) break;
                }
                cursor_2.close();

                if (!cursor_1.isLast()) {
                    cursor_1.moveToNext();
                } else break;
            }
            cursor_1.close();
            ArrayList<String> arrayList;
            ArrayList<String> mmlt = get_MMLT(db);
            for (int i = 0; i < mmlt.size(); i++) {
                arrayList = get_RTO_by_MMLT(db, mmlt.get(i));
                // The parts of get_RTO_by_MMLT's result are read by position: 0 label, 1 type, 2
                // lac, 3 joined cids.
                String res = arrayList.get(0) + " (";
                res += arrayList.get(1) + ") ";
                res += "LAC: " + arrayList.get(2) + " ";
                res += "CID: " + arrayList.get(3);
                resArray.add(res);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        db.close();
        return resArray;
    }

    /**
     * Seeds rto1 with nine TELIT rows, three identical ones for each of 2G, 3G and 4G, stamped
     * with the stored position, plus one CDMA row. The CDMA row goes straight to
     * insert_RTO_Data_CDMA, so it skips insertCDMA's text parsing. Afterwards each type group
     * holds one cell with max power -114.
     */
    public void fillTestData() {
        insert_RTO_Data_TELIT("2G", "255", "01", "2", "2", -114, "1700", "255,01,00000002,00000002,0715,0,-114,-11.0,0");
        insert_RTO_Data_TELIT("2G", "255", "01", "2", "2", -114, "1700", "255,01,00000002,00000002,0715,0,-114,-11.0,0");
        insert_RTO_Data_TELIT("2G", "255", "01", "2", "2", -114, "1700", "255,01,00000002,00000002,0715,0,-114,-11.0,0");

        insert_RTO_Data_TELIT("3G", "255", "01", "3", "3", -114, "1700", "255,01,00000003,00000003,0715,0,-114,-11.0,0");
        insert_RTO_Data_TELIT("3G", "255", "01", "3", "3", -114, "1700", "255,01,00000003,00000003,0715,0,-114,-11.0,0");
        insert_RTO_Data_TELIT("3G", "255", "01", "3", "3", -114, "1700", "255,01,00000003,00000003,0715,0,-114,-11.0,0");

        insert_RTO_Data_TELIT("4G", "255", "01", "4", "4", -114, "1700", "255,01,00000004,00000004,0715,0,-114,-11.0,0");
        insert_RTO_Data_TELIT("4G", "255", "01", "4", "4", -114, "1700", "255,01,00000004,00000004,0715,0,-114,-11.0,0");
        insert_RTO_Data_TELIT("4G", "255", "01", "4", "4", -114, "1700", "255,01,00000004,00000004,0715,0,-114,-11.0,0");

        insert_RTO_Data_CDMA("CDMA", "255", "04", "5", "5", -114, "1700", "50,2817019", "28,5983060", "255,01,00000004,00000004,0715,0,-114,-11.0,0");
    }
}
