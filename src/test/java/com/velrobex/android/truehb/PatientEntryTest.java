/*
 * Robolectric tests of the Patient_Input form. setUp seeds four location rows, the "0" row holding
 * the spinner placeholders, then builds the screen and settles the looper. The tests refill a
 * known patient from mobile number and date of birth, cascade the district, block, institution and
 * subcenter spinners, and step through submit()'s checks one field at a time. They also submit
 * with no location data, count location listeners across pause and resume, and read encrypted
 * columns back through PatientDbHelper and CryptoHelper. A valid submit stores the patient in the
 * "userdata" preferences, starts Screen3 and finishes the form.
 */
package com.velrobex.android.truehb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.velrobex.android.truehb.model.HealthLocation;
import com.velrobex.android.truehb.model.PatientRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;

/** Patient entry with its checks in submit(), and the encrypted fields read back. */
@RunWith(AppTestRunner.class)
public class PatientEntryTest {
    private Context context;
    private PatientDbHelper db;
    private Patient_Input a;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        context = RuntimeEnvironment.getApplication();
        db = new PatientDbHelper(context);
        // The "0" row supplies the label at the head of each list, for example "Select District"
        // first in the district spinner.
        db.insertLocations(new ArrayList<>(Arrays.asList(
                new HealthLocation("0", "Select District", "Select Health Block", "Select Institution", "Select Subcenter"),
                new HealthLocation("1", "Ernakulam", "Piravom", "CHC Piravom", "Pampakuda"),
                new HealthLocation("2", "Ernakulam", "Piravom", "CHC Piravom", "Ramamangalam"),
                new HealthLocation("3", "Kozhikode", "Perambra", "CHC Perambra", "Cheruvannur"))));
        a = Robolectric.buildActivity(Patient_Input.class).setup().get();
        // Runs work that onCreate and onResume posted before the tests touch the form.
        settle();
    }

    static void settle() {
        // 100 ms of virtual time also runs main-looper tasks posted with short delays, not only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private EditText edit(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return edit(id).getText().toString();
    }

    private void pick(int spinnerId, String value) {
        Spinner s = a.findViewById(spinnerId);
        // Selects the first equal item and settles, so the spinner's listener can fill the
        // dependent list. A value not offered fails, naming the adapter.
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(value)) {
                s.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError(value + " not in " + s.getAdapter());
    }

    private ArrayList<Object> items(int spinnerId) {
        ArrayList<Object> list = new ArrayList<>();
        Spinner s = a.findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            list.add(s.getItemAtPosition(i));
        }
        return list;
    }

    private void submit() {
        AppStartTest.clickButton(a, "Submit");
        settle();
    }

    private void pickDob(int year, int month, int day) {
        edit(R.id.edidob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a 0-based month, so pickDob(2001, 2, 5) means 5 March 2001, shown as
        // "5/3/2001".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void locationsCascadeDobRefillsKnownPatientAndValidFormOpensScreen3() throws Exception {
        db.insertPatient(new PatientRecord("Meera", "25", "Piravom", "123456789012", "Female", "152", "48", "YES",
                "YES", "5/3/2001", "110", "70", "9400000001", "hw3", "NO", "0", "2026-01-02", "10:00:00", "9.1",
                "222233334444", "ASHA", "Ernakulam", "Piravom", "CHC Piravom", "Pampakuda"));
        assertEquals(Arrays.asList("Select District", "Ernakulam", "Kozhikode"), items(R.id.district));

        edit(R.id.editmob).setText("9400000001");
        // Once mobile and DOB are both set, the stored patient is found by them. Name, weight,
        // height, Aadhaar, RCH, gender and both checkboxes are refilled, and the age is worked out
        // from DOB to today.
        pickDob(2001, 2, 5);
        assertEquals("5/3/2001", text(R.id.edidob));
        assertEquals(String.valueOf(Period.between(LocalDate.of(2001, 3, 5), LocalDate.now()).getYears()), text(R.id.ediage));
        assertEquals("Meera 48 152 123456789012 222233334444", text(R.id.ediname) + " " + text(R.id.ediweight) + " "
                + text(R.id.ediheight) + " " + text(R.id.ediadhar) + " " + text(R.id.rch_portal));
        assertEquals("Female", ((Spinner) a.findViewById(R.id.spingender)).getSelectedItem());
        assertTrue(((CheckBox) a.findViewById(R.id.checkboxpregnant)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.checkboxpallor)).isChecked());

        // Switching gender to Male unchecks pregnant and empties RCH.
        pick(R.id.spingender, "Male");
        assertFalse(((CheckBox) a.findViewById(R.id.checkboxpregnant)).isChecked());
        assertEquals("", text(R.id.rch_portal));

        // Each choice narrows the next list to matching rows under its placeholder. Ernakulam
        // offers only Piravom, while its subcenter list has both Pampakuda and Ramamangalam.
        pick(R.id.district, "Ernakulam");
        assertEquals(Arrays.asList("Select Health Block", "Piravom"), items(R.id.health_block));
        pick(R.id.health_block, "Piravom");
        assertEquals(Arrays.asList("Select Institution", "CHC Piravom"), items(R.id.parent_institution));
        pick(R.id.parent_institution, "CHC Piravom");
        assertEquals(Arrays.asList("Select Subcenter", "Pampakuda", "Ramamangalam"), items(R.id.subcentre));
        pick(R.id.subcentre, "Ramamangalam");
        edit(R.id.ediplace).setText("Piravom");
        shadowOf(a).getNextStartedActivity(); // the location settings screen onResume asks for

        submit();
        SharedPreferences p = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        String stored = "";
        for (String key : new String[] {"pName", "pMob", "pDob", "pGender", "pPregnant", "pRchPortal",
                "pHealthWorkerCategory", "pDistrict", "pHealthBlock", "pParentInstitution", "pSubcentre"}) {
            stored += p.getString(key, null) + "/";
        }
        // Gender Male stores pregnancy NO, the empty RCH is stored as "NA", and the category saved
        // is "Other", not the refilled record's "ASHA".
        assertEquals("Meera/9400000001/5/3/2001/Male/NO/NA/Other/Ernakulam/Piravom/CHC Piravom/Ramamangalam/", stored);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Screen3.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** A birthday not yet come this year leaves the age a year lower; an RCH stored as "NA" is not refilled. */
    @Test
    public void dobBeforeBirthdayAndEmptyRchRefill() throws Exception {
        // The 28th birthday is tomorrow, so the age must be 27. For example, today 10 June 2025
        // gives a DOB of 11/6/1997, which is 27 years by Period.between.
        LocalDate dob = LocalDate.now().plusDays(1).minusYears(28);
        String dobText = dob.getDayOfMonth() + "/" + dob.getMonthValue() + "/" + dob.getYear();
        db.insertPatient(new PatientRecord("Sini", "27", "Kochi", "NA", "Female", "150", "45", "NO", "NO", dobText,
                "110", "70", "9400000004", "hw3", "NO", "0", "2026-01-02", "10:00:00", "9.5", "NA", "ASHA",
                "Ernakulam", "Piravom", "CHC Piravom", "Pampakuda"));
        edit(R.id.editmob).setText("9400000004");
        // getMonthValue is 1-based and the picker is 0-based, hence the -1.
        pickDob(dob.getYear(), dob.getMonthValue() - 1, dob.getDayOfMonth());
        assertEquals("27 Sini", text(R.id.ediage) + " " + text(R.id.ediname));
        // An RCH stored as "NA" leaves the field empty.
        assertEquals("", text(R.id.rch_portal));
    }

    /** Each check in submit() names its own field, in order; placeholders and short numbers are refused. */
    @Test
    public void submitReportsEachMissingOrInvalidField() {
        // fill a field, submit: the next failing check names its field (0: by a toast)
        Object[][] steps = {
                {0, null, R.id.ediname, "Please enter the name"},
                {R.id.ediname, "Asha", R.id.editmob, "Please enter the mobile no"},
                {R.id.editmob, "94000", R.id.editmob, "Please enter the valid mobile no"},
                {R.id.editmob, "9400000002", R.id.edidob, "Please enter the date of birth"},
                {R.id.edidob, "1/1/1990", R.id.ediage, "Please enter the age"},
                {R.id.ediage, "36", R.id.ediweight, "Please enter the weight"},
                {R.id.ediweight, "50", R.id.ediheight, "Please enter the height"},
                {R.id.ediheight, "150", 0, "Please select gender"},
                {R.id.spingender, "Female", R.id.ediplace, "Please enter the place"},
                {R.id.ediplace, "Kochi", 0, "Please select district"},
                {R.id.ediadhar, "12345", R.id.ediadhar, "Please enter the valid adhar number"},
                {R.id.ediadhar, "", 0, "Please select district"},
                {R.id.rch_portal, "12345", R.id.rch_portal, "Please enter the valid RCH Portal number"},
                {R.id.rch_portal, "", 0, "Please select district"},
                {R.id.district, "Ernakulam", 0, "Please select health block"},
                {R.id.health_block, "Piravom", 0, "Please select institution"},
                {R.id.parent_institution, "CHC Piravom", 0, "Please select subcenter"},
        };
        // Each row is {field to fill, value, field that must report, message}. 0 as the first
        // element fills nothing, and 0 as the third means the message comes as a toast.
        for (Object[] step : steps) {
            int field = (Integer) step[0];
            if (a.findViewById(field) instanceof Spinner) {
                pick(field, (String) step[1]);
            } else if (field != 0) {
                edit(field).setText((String) step[1]);
            }
            // Clearing toasts means a toast step passes only on a toast from its own submit.
            ShadowToast.reset();
            submit();
            int reported = (Integer) step[2];
            // A field with no error gives null, which String.valueOf turns into "null", so the
            // step fails.
            assertEquals(step[3], reported == 0 ? ShadowToast.getTextOfLatestToast()
                    : String.valueOf(edit(reported).getError()));
            if (reported != 0) {
                // The error is cleared so the next step reads only what its own submit sets.
                edit(reported).setError(null);
            }
        }
        // None of the failing submits stores the name or closes the form.
        assertNull(context.getSharedPreferences("userdata", Context.MODE_PRIVATE).getString("pName", null));
        assertFalse(a.isFinishing());
    }

    /** With no location data the place lists stay empty: a valid form is stored with "NA" places. */
    @Test
    public void submitWithoutLocationData() {
        // The rows are deleted before a new screen is built, so its spinners load empty.
        db.getWritableDatabase().delete("kerala_data", null, null);
        a = Robolectric.buildActivity(Patient_Input.class).setup().get();
        int[] ids = {R.id.ediname, R.id.editmob, R.id.edidob, R.id.ediage, R.id.ediweight, R.id.ediheight, R.id.ediplace};
        String[] values = {"Asha", "9400000002", "1/1/1990", "36", "50", "150", "Kochi"};
        for (int i = 0; i < ids.length; i++) {
            edit(ids[i]).setText(values[i]);
        }
        pick(R.id.spingender, "Female");
        submit();
        SharedPreferences p = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        // With empty lists, district and subcentre are both stored as "NA".
        assertEquals("NA/NA", p.getString("pDistrict", null) + "/" + p.getString("pSubcentre", null));
    }

    private int locationListeners() {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
    }

    /** Location is on: each resume asks for network location updates and each pause stops them. */
    @Test
    public void locationUpdatesStopOnPause() {
        int before = locationListeners(); // setUp's screen, resumed
        ActivityController<Patient_Input> screen = Robolectric.buildActivity(Patient_Input.class).setup();
        // pause, resume, pause leaves the count where it started, and one more resume adds exactly
        // one listener.
        screen.pause().resume().pause();
        assertEquals(before, locationListeners());
        screen.resume();
        assertEquals(before + 1, locationListeners());
    }

    /** The sensitive columns are stored encrypted and decrypt back to what was saved. */
    @Test
    public void storedFieldsAreEncryptedAndReadBack() throws Exception {
        db.insertPatient(new PatientRecord("Latha", "40", "Kochi", "999988887777", "Female", "160", "60", "NO", "NO",
                "2/2/1986", "120", "80", "9400000003", "hw28", "NO", "0", "2026-02-01", "09:00:00", "10.4",
                "111122223333", "JPHN", "Ernakulam", "Piravom", "CHC Piravom", "Pampakuda"));
        CryptoHelper crypto = new CryptoHelper(context);
        Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT NAME, AADHAR, DOB, MOBILE, HB, rch_portal, AGE FROM patient_details", null);
        assertTrue(c.moveToFirst());
        String[] plain = {"Latha", "999988887777", "2/2/1986", "9400000003", "10.4", "111122223333"};
        // Each of the first six columns must not contain its plaintext and must decrypt back to
        // it; AGE, index 6, is stored plain.
        for (int i = 0; i < plain.length; i++) {
            assertFalse(c.getString(i).contains(plain[i]));
            assertEquals(plain[i], crypto.decrypt(c.getString(i)));
        }
        assertEquals("40", c.getString(6));
        c.close();
        // Both lookups return decrypted values, and searching by the decrypted mobile and DOB
        // still finds the row.
        PatientRecord mine = db.getPatientsByUser("hw28").get(0);
        assertEquals("9400000003 2/2/1986", mine.getMobile() + " " + mine.getDob());
        PatientRecord back = db.getPatientsByMobileAndDob(mine.getMobile(), mine.getDob()).get(0);
        assertEquals("Latha 999988887777 10.4 111122223333",
                back.getName() + " " + back.getAadhar() + " " + back.getHb() + " " + back.getRchPortal());

        // an upgrade drops kerala_data: it is made again and MainActivity's next start refills it
        SharedPreferences kerala = context.getSharedPreferences("kerala_data", Context.MODE_PRIVATE);
        kerala.edit().putBoolean("isDownloaded3", true).commit();
        db.onUpgrade(db.getWritableDatabase(), 2, 3);
        assertTrue(db.getDistricts().isEmpty());
        // Read with a default of true, the flag comes back false, so the upgrade wrote false
        // rather than only removing the key.
        assertFalse(kerala.getBoolean("isDownloaded3", true));
    }
}
