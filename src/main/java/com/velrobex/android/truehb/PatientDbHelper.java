/*
 * Stores patient test records and retest follow-ups in SQLite, plus a location table that feeds
 * the district, health block, institution and subcentre pick lists. Sensitive patient columns
 * (name, mobile, DOB, Aadhar, HB, rch_portal) go through CryptoHelper.encrypt on insert and
 * through decrypt on most reads. Searches by mobile and DOB encrypt the search values first and
 * compare ciphertexts. SharedPreferences supplies the device IMEI for new test IDs and the
 * isDownloaded3 flag that controls whether onCreate makes the location table. Raising the schema
 * version wipes all three tables through onUpgrade.
 */
package com.velrobex.android.truehb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrobex.android.truehb.model.HealthLocation;
import com.velrobex.android.truehb.model.PatientRecord;
import com.velrobex.android.truehb.model.TestRecord;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PatientDbHelper extends SQLiteOpenHelper {
    /**
     * Set as a side effect of every constructor call. It stays empty until a helper is first
     * built.
     */
    public static String databaseName = "";
    SharedPreferences prefs;
    CryptoHelper cryptoHelper;

    public PatientDbHelper(Context context) {
        // Schema version 3. Changing it runs onUpgrade, which drops all stored data.
        super(context, databaseName = context.getString(R.string.DB), null, 3);
        // This preferences file holds imei_number and the isDownloaded3 flag.
        prefs = context.getSharedPreferences("kerala_data", Context.MODE_PRIVATE);
        cryptoHelper = new CryptoHelper(context);
    }

    /**
     * Returns true when no retest row carries this id. insertRetestPatient relies on it to keep
     * test ids unique in that table.
     */
    public boolean isTestIdNew(String testId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT  * FROM retest_patient_table WHERE test_id = ? ", new String[]{testId});
        boolean exists = res.moveToNext();
        res.close();
        return !exists;
    }

    public ArrayList<PatientRecord> getPendingPatients() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Only rows whose TRACKING_STATUS is exactly "NO" are returned. Decrypt throws on any row
        // it cannot decrypt, so one bad NAME or HB value makes the whole call fail.
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM patient_details WHERE TRACKING_STATUS = ?";
        Cursor c = db.rawQuery(query, new String[]{"NO"});
        ArrayList<PatientRecord> patients = new ArrayList<>();
        while (c.moveToNext()) {
            PatientRecord patient = new PatientRecord(c.getString(c.getColumnIndex("Test_Id")), cryptoHelper.decrypt(c.getString(c.getColumnIndex("NAME"))), cryptoHelper.decrypt(c.getString(c.getColumnIndex("HB"))));
            patients.add(patient);
        }
        c.close();
        return patients;
    }

    public ArrayList<PatientRecord> getPatientsByMobileAndDob(String mobile, String dob) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  * FROM patient_details WHERE MOBILE = ? AND DOB = ? ";
        // The search values are encrypted rather than the stored ones decrypted. This matches only
        // because encryption is deterministic and must use the same key that wrote the rows.
        Cursor c = db.rawQuery(query, new String[]{cryptoHelper.encrypt(mobile), cryptoHelper.encrypt(dob)});
        ArrayList<PatientRecord> patients = new ArrayList<>();
        while (c.moveToNext()) {
            // Six columns are decrypted here (NAME, AADHAR, DOB, MOBILE, HB, rch_portal) and the
            // rest are read as stored. The argument order has to follow the PatientRecord
            // constructor exactly.
            PatientRecord patient = new PatientRecord(c.getString(c.getColumnIndex("Test_Id")), cryptoHelper.decrypt(c.getString(c.getColumnIndex("NAME"))), c.getString(c.getColumnIndex("AGE")), c.getString(c.getColumnIndex("PLACE")), cryptoHelper.decrypt(c.getString(c.getColumnIndex("AADHAR"))), c.getString(c.getColumnIndex("GENDER")), c.getString(c.getColumnIndex("HEIGHT")), c.getString(c.getColumnIndex("WEIGHT")), c.getString(c.getColumnIndex("PALLOR")), c.getString(c.getColumnIndex("PREGNANT")), cryptoHelper.decrypt(c.getString(c.getColumnIndex("DOB"))), c.getString(c.getColumnIndex("Systolic_Blood_Pressure")), c.getString(c.getColumnIndex("Diastolic_Blood_Pressure")), cryptoHelper.decrypt(c.getString(c.getColumnIndex("MOBILE"))), c.getString(c.getColumnIndex("USER")), c.getString(c.getColumnIndex("TRACKING_STATUS")), c.getString(c.getColumnIndex("SERVER_STATUS")), c.getString(c.getColumnIndex("DATE")), c.getString(c.getColumnIndex("TIME")), cryptoHelper.decrypt(c.getString(c.getColumnIndex("HB"))), cryptoHelper.decrypt(c.getString(c.getColumnIndex("rch_portal"))), c.getString(c.getColumnIndex("health_worker_category")), c.getString(c.getColumnIndex("district")), c.getString(c.getColumnIndex("health_block")), c.getString(c.getColumnIndex("parent_institution")), c.getString(c.getColumnIndex("subcentre")));
            patients.add(patient);
        }
        c.close();
        return patients;
    }

    /**
     * Retest rows still awaiting a test, marked "NO". Their values are returned exactly as stored,
     * with no decryption.
     */
    public ArrayList<TestRecord> getPendingRetests() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  * FROM retest_patient_table WHERE test_done_status = ? ";
        Cursor c = db.rawQuery(query, new String[]{"NO"});
        ArrayList<TestRecord> patients = new ArrayList<>();
        while (c.moveToNext()) {
            TestRecord patient = new TestRecord(c.getString(c.getColumnIndex("test_id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("hb")), c.getString(c.getColumnIndex("date")), c.getString(c.getColumnIndex("mobile")), c.getString(c.getColumnIndex("call_done_status")), c.getString(c.getColumnIndex("test_done_status")), c.getString(c.getColumnIndex("remark")));
            patients.add(patient);
        }
        c.close();
        return patients;
    }

    /**
     * Collects only the test ids of rows whose test_done_status is "YES".
     */
    public ArrayList<String> getCompletedRetestIds() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  * FROM retest_patient_table WHERE test_done_status = ? ";
        Cursor c = db.rawQuery(query, new String[]{"YES"});
        ArrayList<String> patients = new ArrayList<>();
        while (c.moveToNext()) {
            patients.add(c.getString(c.getColumnIndex("test_id")));
        }
        c.close();
        return patients;
    }

    public boolean insertRetestPatient(String testId, String name, String mobile, String hb,
                                       String date, String callDoneStatus, String testDoneStatus, String remark) {
        // Starting at 0 means a duplicate id skips the insert but still returns true. Only a
        // failed insert, which returns -1, gives false.
        long result = 0L;
        if (isTestIdNew(testId)) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("test_id", testId);
            cv.put("name", name);
            cv.put("mobile", mobile);
            cv.put("hb", hb);
            cv.put("date", date);
            cv.put("call_done_status", callDoneStatus);
            cv.put("test_done_status", testDoneStatus);
            cv.put("remark", remark);
            result = db.insert("retest_patient_table", "", cv);
        }
        return result != -1L;
    }

    String getLastTestId() {
        SQLiteDatabase db = getReadableDatabase();
        String lastTestId = "";
        Cursor cursor = db.rawQuery("select * from patient_details", null);
        if (cursor.moveToLast()) {
            lastTestId = cursor.getString(cursor.getColumnIndex("Test_Id"));
        }
        cursor.close();
        return lastTestId;
    }

    public boolean updateRetestStatus(String testId, String callDoneStatus, String testDoneStatus, String remark) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("test_done_status", testDoneStatus);
        cv.put("call_done_status", callDoneStatus);
        cv.put("remark", remark);
        // SQLite column names ignore case, so Test_Id matches the test_id column. The method
        // returns true even when no row matched.
        db.update("retest_patient_table", cv, "Test_Id = ?", new String[]{String.valueOf(testId)});
        // Closing here closes the helper's shared connection. The next getReadableDatabase or
        // getWritableDatabase call reopens it.
        db.close();
        return true;
    }

    public boolean updateServerStatus(String testId, String value) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("SERVER_STATUS", value);
        // getUnsyncedPatientCursor selects rows with value '0', so any other value takes the row
        // out of that set.
        db.update("patient_details", cv, "Test_Id=?", new String[]{String.valueOf(testId)});
        db.close();
        return true;
    }

    public boolean updateTrackingStatus(String testId, String value, String mobile) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("TRACKING_STATUS", value);
        // The mobile number is re-encrypted with the status so that later DOB and mobile lookups
        // still match it.
        cv.put("MOBILE", cryptoHelper.encrypt(mobile));
        db.update("patient_details", cv, "Test_Id=?", new String[]{String.valueOf(testId)});
        db.close();
        return true;
    }

    /**
     * Drops only the patient and retest tables. The location table and its rows are left in place.
     */
    boolean resetDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS patient_details");
        db.execSQL("DROP TABLE IF EXISTS retest_patient_table");
        onCreate(db);
        return true;
    }

    public void clearLocations() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row but keeps the table, so insertLocations can refill it.
        db.delete("kerala_data", null, null);
    }

    /**
     * Collects column 0 of each row and closes the cursor, which the caller must not use
     * afterwards.
     */
    ArrayList toStringList(Cursor c) {
        ArrayList<String> list = new ArrayList<>();

        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();
        return list;
    }

    // The prompt entry comes first, followed by each value of the cursor's first column.
    ArrayList listHealthBlocks(Cursor c) {
        ArrayList<String> list = new ArrayList<>();
        String str = "Select Health Block";

        // Each value is added before the cursor advances. Cursor rows A and B give [prompt, A, B],
        // and an empty cursor gives just [prompt].
        while (true) {
            list.add(str);
            if (!c.moveToNext()) {
                c.close();
                return list;
            }

            str = c.getString(0);
        }
    }

    /**
     * Same prompt-first pattern as listHealthBlocks, for the institution list.
     */
    ArrayList listInstitutions(Cursor c) {
        ArrayList<String> list = new ArrayList<>();
        String str = "Select Institution";
        while (true) {
            list.add(str);
            if (!c.moveToNext()) {
                c.close();
                return list;
            }
            str = c.getString(0);
        }
    }

    /**
     * Same prompt-first pattern, for the subcentre list.
     */
    ArrayList listSubcentres(Cursor c) {
        ArrayList<String> list = new ArrayList<>();
        String str = "Select Subcenter";
        while (true) {
            list.add(str);
            if (!c.moveToNext()) {
                c.close();
                return list;
            }
            str = c.getString(0);
        }
    }

    String generateTestId() {
        String imei = prefs.getString("imei_number", "NA");
        // The id has the form yyyy-MM-dd.HH:mm:ss followed by an underscore and the IMEI, or NA
        // when no IMEI is stored. It has one-second resolution, so two ids made in the same second
        // on one device are equal.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss").format(new Timestamp(System.currentTimeMillis()));
        return timeStamp + "_" + imei;
    }

    /**
     * Every patient row, mapped to a TestRecord with NAME, HB and MOBILE decrypted and DATE read
     * as stored.
     */
    public ArrayList<TestRecord> getPatients() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM patient_details";
        Cursor c = db.rawQuery(query, null);
        ArrayList<TestRecord> patients = new ArrayList<>();
        while (c.moveToNext()) {
            TestRecord patient = new TestRecord(c.getString(c.getColumnIndex("Test_Id")),
                    cryptoHelper.decrypt(c.getString(c.getColumnIndex("NAME"))),
                    cryptoHelper.decrypt(c.getString(c.getColumnIndex("HB"))),
                    c.getString(c.getColumnIndex("DATE")),
                    cryptoHelper.decrypt(c.getString(c.getColumnIndex("MOBILE"))));
            patients.add(patient);
        }
        c.close();
        return patients;
    }

    public ArrayList<PatientRecord> getPatientsByUser(String username) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SQLiteDatabase db = getWritableDatabase();
        // USER is compared as plain text. NAME, DOB and MOBILE are decrypted for each match.
        Cursor c = db.rawQuery("SELECT * FROM patient_details WHERE USER = ? ", new String[]{username});
        ArrayList<PatientRecord> patients = new ArrayList<PatientRecord>();
        while (c.moveToNext()) {
            patients.add(new PatientRecord(c.getString(c.getColumnIndex("Test_Id")),
                    cryptoHelper.decrypt(c.getString(c.getColumnIndex("NAME"))),
                    cryptoHelper.decrypt(c.getString(c.getColumnIndex("DOB"))),
                    cryptoHelper.decrypt(c.getString(c.getColumnIndex("MOBILE")))));
        }
        c.close();
        return patients;
    }

    public ArrayList getDistricts() {
        SQLiteDatabase db = getReadableDatabase();
        // There is no DISTINCT, so a district appears once for every location row that names it.
        Cursor cursor = db.rawQuery("SELECT district FROM kerala_data", null);
        return toStringList(cursor);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String patientTableQuery = "create table patient_details(Test_Id TEXT, NAME TEXT, AGE TEXT, DOB TEXT, GENDER TEXT, MOBILE TEXT, HEIGHT TEXT, WEIGHT TEXT, AADHAR TEXT, PALLOR TEXT, PREGNANT TEXT, Systolic_Blood_Pressure TEXT, Diastolic_Blood_Pressure TEXT, HB TEXT, DATE TEXT, TIME TEXT, PLACE TEXT, USER TEXT, TRACKING_STATUS TEXT, SERVER_STATUS TEXT, rch_portal TEXT, health_worker_category TEXT, district TEXT, health_block TEXT, parent_institution TEXT, subcentre TEXT )";
        db.execSQL(patientTableQuery);
        String retestTableQuery = "create table retest_patient_table ( test_id Text ,name Text ,hb Text ,date Text ,mobile Text ,call_done_status Text ,test_done_status Text ,remark Text )";
        db.execSQL(retestTableQuery);
        // The location table is created only while this flag is false. The flag defaults to false,
        // so a fresh install creates it.
        boolean isDownloaded = prefs.getBoolean("isDownloaded3", false);

        if (!isDownloaded) {
            String kerla_table = "create table kerala_data ( s_no Text ,district Text ,health_block Text ,parent_institution Text ,subcentre Text )";
            db.execSQL(kerla_table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all tables whatever oldVersion and newVersion are, so an upgrade loses every
        // patient and retest row.
        db.execSQL("DROP TABLE IF EXISTS patient_details");
        db.execSQL("DROP TABLE IF EXISTS kerala_data");
        db.execSQL("DROP TABLE IF EXISTS retest_patient_table");
        // kerala_data is gone, so MainActivity must read kerala.csv into it again
        prefs.edit().putBoolean("isDownloaded3", false).commit();
        onCreate(db);
    }

    public ArrayList getHealthBlocks(String district) {
        SQLiteDatabase db = getReadableDatabase();
        // Matches the district exactly. A block repeats once per location row under that district.
        Cursor cursor = db.rawQuery("SELECT  health_block FROM kerala_data WHERE district = ? ", new String[]{district});
        return listHealthBlocks(cursor);
    }

    public ArrayList<PatientRecord> getPatientSummaries() {
        SQLiteDatabase db = getWritableDatabase();
        // Columns 0 and 1 are Test_Id and NAME because of the column order in onCreate. NAME is
        // not decrypted here, so each second value is Base64 ciphertext.
        Cursor c = db.rawQuery("SELECT * FROM 'patient_details'", null);
        ArrayList<PatientRecord> patients = new ArrayList<PatientRecord>();
        while (c.moveToNext()) {
            patients.add(new PatientRecord(c.getString(0), c.getString(1)));
        }
        c.close();
        return patients;
    }

    Cursor getPatientById(String id) {
        SQLiteDatabase db = getReadableDatabase();
        // The cursor is returned open, and the caller must close it.
        return db.rawQuery("Select * from patient_details where Test_Id = ? ", new String[]{"" + id});
    }

    public Cursor getPatientCursorByDobMobile(String dob, String mobile)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SQLiteDatabase db = getWritableDatabase();
        // Parameters come as dob then mobile, the reverse of getPatientsByMobileAndDob. Both are
        // encrypted before matching, and the caller closes the cursor.
        return db.rawQuery("SELECT * FROM patient_details WHERE DOB = ? AND MOBILE = ? ", new String[]{cryptoHelper.encrypt(dob), cryptoHelper.encrypt(mobile)});
    }

    public ArrayList getInstitutions(String health_block) {
        SQLiteDatabase db = getReadableDatabase();
        // Filters on health_block alone, so the same block name under different districts gives a
        // combined list.
        Cursor cursor = db.rawQuery("SELECT  parent_institution FROM kerala_data WHERE health_block = ? ", new String[]{health_block});
        return listInstitutions(cursor);
    }

    public ArrayList<PatientRecord> getPatientCountsByDate() {
        SQLiteDatabase db = getWritableDatabase();
        // Each result row is a count of ids per DATE. The count becomes the record's first string
        // and the date its second.
        Cursor c = db.rawQuery("SELECT count(test_id) as count,date as date FROM 'patient_details' group by Date;", null);
        ArrayList<PatientRecord> patients = new ArrayList<PatientRecord>();
        while (c.moveToNext()) {
            patients.add(new PatientRecord(c.getString(0), c.getString(1)));
        }
        c.close();
        return patients;
    }

    public Cursor getUnsyncedPatientCursor() {
        SQLiteDatabase db = getReadableDatabase();
        // SERVER_STATUS is compared with the text '0'. The caller owns and must close the returned
        // cursor.
        return db.rawQuery("SELECT * FROM patient_details WHERE SERVER_STATUS = '0'", null);
    }

    public ArrayList getSubcentres(String parent_institution) {
        SQLiteDatabase db = getReadableDatabase();
        // Filters on the institution name alone and puts the prompt entry first through
        // listSubcentres.
        Cursor cursor = db.rawQuery("SELECT  subcentre FROM kerala_data WHERE parent_institution = ? ", new String[]{parent_institution});
        return listSubcentres(cursor);
    }

    public boolean insertLocations(ArrayList<HealthLocation> locations) {
        SQLiteDatabase db = getWritableDatabase();
        // One ContentValues is reused, and every key is overwritten on each pass.
        ContentValues cv = new ContentValues();
        long result = 0L;
        for (HealthLocation loc : locations) {
            cv.put("s_no", loc.getSerialNumber());
            cv.put("district", loc.getDistrict());
            cv.put("health_block", loc.getHealthBlock());
            cv.put("parent_institution", loc.getParentInstitution());
            cv.put("subcentre", loc.getSubcentre());
            result = db.insert("kerala_data", "", cv);
        }
        // The result reflects only the last insert. An empty list leaves result at 0 and returns
        // false.
        return result > 0;
    }

    /**
     * Keeps each record's own Test_Id instead of generating one. Any list element that is not a
     * PatientRecord throws ClassCastException.
     */
    public boolean insertPatients(ArrayList patients) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SQLiteDatabase db = getWritableDatabase();
        long result = 0L;
        for (int i = 0; i < patients.size(); i++) {
            PatientRecord patient = (PatientRecord) patients.get(i);
            ContentValues cv = new ContentValues();
            cv.put("Test_Id", patient.getTestId());
            // Each encrypted field must be non-null, because encrypt calls getBytes on its input.
            cv.put("NAME", cryptoHelper.encrypt(patient.getName()));
            cv.put("AGE", patient.getAge());
            cv.put("MOBILE", cryptoHelper.encrypt(patient.getMobile()));
            cv.put("DOB", cryptoHelper.encrypt(patient.getDob()));
            cv.put("GENDER", patient.getGender());
            cv.put("AADHAR", cryptoHelper.encrypt(patient.getAadhar()));
            cv.put("HEIGHT", patient.getHeight());
            cv.put("WEIGHT", patient.getWeight());
            cv.put("HB", cryptoHelper.encrypt(patient.getHb()));
            cv.put("PALLOR", patient.getPallor());
            cv.put("PREGNANT", patient.getPregnant());
            cv.put("PLACE", patient.getPlace());
            cv.put("Diastolic_Blood_Pressure", patient.getDiastolic());
            cv.put("Systolic_Blood_Pressure", patient.getSystolic());
            cv.put("DATE", patient.getDate());
            cv.put("TIME", patient.getTime());
            cv.put("TRACKING_STATUS", patient.getTrackingStatus());
            cv.put("SERVER_STATUS", patient.getServerStatus());
            cv.put("USER", patient.getUser());
            cv.put("rch_portal", cryptoHelper.encrypt(patient.getRchPortal()));
            cv.put("health_worker_category", patient.getHealthWorkerCategory());
            cv.put("district", patient.getDistrict());
            cv.put("health_block", patient.getHealthBlock());
            cv.put("subcentre", patient.getSubcentre());
            cv.put("parent_institution", patient.getParentInstitution());
            result = db.insert("patient_details", null, cv);
        }
        // Only the last insert decides the result. An empty list returns true.
        return result != -1L;
    }

    public boolean insertPatient(PatientRecord patient) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        long result;
        // Any Test_Id the record holds is ignored, and a fresh IMEI and timestamp id is stored
        // instead.
        cv.put("Test_Id", generateTestId());
        cv.put("NAME", cryptoHelper.encrypt(patient.getName()));
        cv.put("AGE", patient.getAge());
        cv.put("MOBILE", cryptoHelper.encrypt(patient.getMobile()));
        cv.put("DOB", cryptoHelper.encrypt(patient.getDob()));
        cv.put("GENDER", patient.getGender());
        cv.put("AADHAR", cryptoHelper.encrypt(patient.getAadhar()));
        cv.put("HEIGHT", patient.getHeight());
        cv.put("WEIGHT", patient.getWeight());
        cv.put("HB", cryptoHelper.encrypt(patient.getHb()));
        cv.put("PALLOR", patient.getPallor());
        cv.put("PREGNANT", patient.getPregnant());
        cv.put("PLACE", patient.getPlace());
        cv.put("Diastolic_Blood_Pressure", patient.getDiastolic());
        cv.put("Systolic_Blood_Pressure", patient.getSystolic());
        cv.put("DATE", patient.getDate());
        cv.put("TIME", patient.getTime());
        cv.put("TRACKING_STATUS", patient.getTrackingStatus());
        cv.put("SERVER_STATUS", patient.getServerStatus());
        cv.put("USER", patient.getUser());
        cv.put("rch_portal", cryptoHelper.encrypt(patient.getRchPortal()));
        cv.put("health_worker_category", patient.getHealthWorkerCategory());
        cv.put("district", patient.getDistrict());
        cv.put("health_block", patient.getHealthBlock());
        cv.put("parent_institution", patient.getParentInstitution());
        cv.put("subcentre", patient.getSubcentre());
        result = db.insert("patient_details", null, cv);
        return result != -1L;
    }
}
