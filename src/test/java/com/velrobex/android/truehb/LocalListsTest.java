/*
 * Tests the local list screens reached from Patient_Input's user menu, all fed from
 * PatientDbHelper records. add stores a record directly, and fromMenu opens a screen the way the
 * user does. text and click read or tap list rows through the adapter rather than through the
 * on-screen views. assertSearch types into the toolbar search box and waits until the list narrows
 * to one row and then returns to its full count. The retest tests also check what the edit dialog
 * writes back to the database.
 */
package com.velrobex.android.truehb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.velrobex.android.truehb.model.PatientRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * The local list screens opened from Patient_Input's user menu (tracking update, patient details,
 * retest schedule, not yet uploaded, test count) and their searches.
 */
@RunWith(AppTestRunner.class)
public class LocalListsTest {
    private PatientDbHelper db;
    /**
     * Numbers the records within one test so that ids stay distinct when name and date repeat;
     * JUnit makes a new instance for each test, so the count restarts there.
     */
    private int seq;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        db = new PatientDbHelper(RuntimeEnvironment.getApplication());
    }

    /** Stores a downloaded-style record (as UserLogin does) and returns its test id. */
    private String add(String name, String mobile, String date, String tracking, String server, String user, String hb)
            throws Exception {
        // The id is the date, a dot, the counter, an underscore and the name: date d, second
        // record, Bindu gives "d.2_Bindu".
        String id = date + "." + (++seq) + "_" + name;
        // The arguments are positional: after fixed personal fields come mobile, user, tracking
        // status, server status, date, a fixed time and hb; the date of birth is fixed, and the
        // patient details test reads it back.
        db.insertPatients(new ArrayList<>(Collections.singletonList(new PatientRecord(id, name, "30", "Kochi", "NA",
                "Female", "150", "50", "NO", "NO", "1/1/1990", "120", "80", mobile, user, tracking, server, date,
                "10:00:00", hb, "NA", "ASHA", "Ernakulam", "Piravom", "CHC Piravom", "Pampakuda"))));
        return id;
    }

    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Counting back by DAY_OF_YEAR rolls into earlier years; the result is zero-padded
        // yyyy-MM-dd, unlike the d/m/yyyy form in CalendarJobsTest.
        c.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Opens the screen as the user does: Patient_Input's menu item, then the screen it starts. */
    static <T extends Activity> T fromMenu(int item, Class<T> screen) {
        // Each call builds a fresh Patient_Input, so a screen can be opened again with the records
        // as they stand at that moment.
        ShadowActivity home = shadowOf(Robolectric.buildActivity(Patient_Input.class).setup().get());
        home.clickMenuItem(item);
        Intent next;
        // Started intents are taken off in order until one names a component; any intent without
        // one is passed over.
        do {
            next = home.getNextStartedActivity(); // skips the location settings screen
        } while (next.getComponent() == null);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T t = Robolectric.buildActivity(screen, next).setup().get();
        PatientEntryTest.settle();
        return t;
    }

    static String text(ListView l, int row, int id) {
        // The row is built fresh from the adapter with no view to reuse, so the text comes from
        // the adapter's data for that position, whether or not the row is on screen.
        return ((TextView) l.getAdapter().getView(row, null, l).findViewById(id)).getText().toString();
    }

    static View click(ListView l, int row) {
        // The position also serves as the row id passed to performItemClick.
        View v = l.getAdapter().getView(row, null, l);
        l.performItemClick(v, row, row);
        PatientEntryTest.settle();
        return v;
    }

    static void search(Activity a, String query) {
        // The SearchView is the action view of app_bar_search in the action_bar toolbar; setQuery
        // with false changes the text without submitting it.
        Toolbar bar = a.findViewById(R.id.action_bar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery(query, false);
    }

    /** The search box keeps only the rows whose name holds the query; an empty query shows all again. */
    static void assertSearch(Activity a, ListView l, String query, int nameId, String name) {
        // The list needs more than one row for the narrowing to show anything; the full count is
        // kept to check the reset.
        int all = l.getAdapter().getCount();
        assertTrue(all > 1);
        search(a, query);
        Backend.waitFor(() -> l.getAdapter().getCount() == 1);
        assertEquals(name, text(l, 0, nameId));
        search(a, "");
        Backend.waitFor(() -> l.getAdapter().getCount() == all);
    }

    @Test
    public void trackingUpdateListsUntrackedRecordsAndOpensOtp() throws Exception {
        // Two records are untracked, so the list holds two rows and Chitra, tracked YES, is left
        // out; row 1 is Bindu with hb 6.9.
        add("Asha", "9400001001", "2026-01-05", "NO", "1", "hw8", "9.5");
        String bindu = add("Bindu", "9400001002", "2026-01-05", "NO", "0", "hw8", "6.9");
        add("Chitra", "9400001003", "2026-01-05", "YES", "1", "hw8", "8.0");
        Tracking_Update a = fromMenu(R.id.itemtrack, Tracking_Update.class);
        ListView l = a.findViewById(R.id.list1);
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("Bindu 6.9", text(l, 1, R.id.texttestname) + " " + text(l, 1, R.id.texthbresult));
        assertSearch(a, l, "BIN", R.id.texttestname, "Bindu");
        click(l, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Otp_Verification.class.getName(), next.getComponent().getClassName());
        assertEquals(bindu, next.getStringExtra("testid"));
        // The row opens OTP verification with its test id and finishes the list screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void patientDetailsOpenEveryTestOfThatMobileAndDob() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userdata", Context.MODE_PRIVATE).edit()
                .putString("username", "hw9").commit();
        add("Asha", "9400001011", "2026-01-10", "NO", "1", "hw9", "9.5");
        String second = add("Asha", "9400001011", "2026-02-14", "YES", "0", "hw9", "11.2");
        add("Bindu", "9400001012", "2026-01-10", "NO", "1", "hw9", "8.8");
        add("Divya", "9400001013", "2026-01-10", "NO", "1", "someone-else", "7.7");
        // Three rows are listed from the four records; row 0 opens the full details with that
        // row's mobile and the fixed date of birth.
        Patient_Details a = fromMenu(R.id.itempaitentdetails, Patient_Details.class);
        ListView l = a.findViewById(R.id.list1);
        assertEquals(3, l.getAdapter().getCount());
        assertSearch(a, l, "bin", R.id.texttestname, "Bindu");
        click(l, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Patient_Full_Details_Single.class.getName(), next.getComponent().getClassName());
        assertEquals("9400001011 1/1/1990", next.getStringExtra("mobile") + " " + next.getStringExtra("dob"));

        Patient_Full_Details_Single d = Robolectric.buildActivity(Patient_Full_Details_Single.class, next).setup().get();
        PatientEntryTest.settle();
        Spinner tests = d.findViewById(R.id.spinTest);
        // Both Asha tests share a mobile and date of birth, so the spinner lists two. Position 0
        // shows the first test, whose server status 1 reads Updated to Server. Selecting position
        // 1 shows the second test, whose status 0 reads Not Updated to Server.
        assertEquals(2, tests.getCount());
        assertEquals("Test Date : 2026-02-14", tests.getItemAtPosition(1));
        assertEquals("Asha 9400001011 9.5 2026-01-10 Updated to Server", shown(d));
        tests.setSelection(1);
        PatientEntryTest.settle();
        assertEquals("Asha 9400001011 11.2 2026-02-14 Not Updated to Server", shown(d));
        assertEquals(second, ((TextView) d.findViewById(R.id.test_id)).getText().toString());
    }

    private static String shown(Activity d) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[] {R.id.name, R.id.mobile, R.id.hb, R.id.date, R.id.server_status}) {
            b.append(b.length() > 0 ? " " : "").append(((TextView) d.findViewById(id)).getText());
        }
        return b.toString();
    }

    private AlertDialog editRetest(ListView l, int row, String remark, int tick) {
        // Clicking a row opens the edit dialog. A null remark leaves the field's current text. The
        // given checkbox is ticked, and the dialog is returned unsaved for the caller to submit.
        click(l, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (remark != null) {
            ((EditText) dialog.findViewById(R.id.editRemark)).setText(remark);
        }
        ((CheckBox) dialog.findViewById(tick)).setChecked(true);
        return dialog;
    }

    @Test
    public void retestScheduleTakesOldRecordsOnceAndSavesTheEditDialog() throws Exception {
        // Records 60 and 70 days old are due for a retest and the 10-day-old one is not, so two
        // rows show.
        String ravi = add("Ravi", "9400001021", daysAgo(60), "NO", "1", "hw10", "7.1");
        add("Uma", "9400001022", daysAgo(70), "NO", "1", "hw10", "6.5");
        add("Sita", "9400001023", daysAgo(10), "NO", "1", "hw10", "6.0");
        Retest_Schedule a = fromMenu(R.id.itemretestschedule, Retest_Schedule.class);
        ListView l = a.findViewById(R.id.listRetestSchedule);
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("Ravi 7.1 " + daysAgo(60) + " 9400001021", text(l, 0, R.id.texttestname) + " "
                + text(l, 0, R.id.texthbresult) + " " + text(l, 0, R.id.textdate) + " " + text(l, 0, R.id.textmobile));
        assertSearch(a, l, "rav", R.id.texttestname, "Ravi");

        // A second opening still leaves two pending retests in the database, so the old records
        // are taken in only once.
        a = fromMenu(R.id.itemretestschedule, Retest_Schedule.class);
        assertEquals(2, db.getPendingRetests().size());
        l = a.findViewById(R.id.listRetestSchedule);
        // Marking the call done with a remark keeps the row, recolours its background and shows
        // the remark.
        editRetest(l, 0, "no answer", R.id.rBtnCallDone).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PatientEntryTest.settle();
        assertEquals(2, l.getAdapter().getCount());
        View row = l.getAdapter().getView(0, null, l);
        assertEquals(0xFF00FFFF, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals("no answer", text(l, 0, R.id.textremark));

        AlertDialog dialog = editRetest(l, 0, null, R.id.rBtnTestDone);
        // Reopening the dialog shows the saved remark and the call-done tick. Ticking test done
        // and saving removes Ravi from the list and records his id as the only completed retest.
        assertEquals("no answer", ((EditText) dialog.findViewById(R.id.editRemark)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.rBtnCallDone)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PatientEntryTest.settle();
        assertEquals(1, l.getAdapter().getCount());
        assertEquals("Uma", text(l, 0, R.id.texttestname));
        assertEquals(Collections.singletonList(ravi), db.getCompletedRetestIds());
    }

    /** The 55-day cut counts calendar days: 55 and 56 days back are due, 54 is not; month ends read as written.
     *  A record whose date cannot be read is skipped with a message; the rest are still listed and searched. */
    @Test
    public void retestCutIsFiftyFiveDays() throws Exception {
        // A date of NA cannot be parsed, so Kala is skipped with the "data not updated" toast
        // while the other records are still checked.
        add("Kala", "9400001030", "NA", "NO", "1", "hw10", "7.0");
        add("Lata", "9400001031", daysAgo(54), "NO", "1", "hw10", "7.0");
        add("Mini", "9400001032", daysAgo(56), "NO", "1", "hw10", "7.0");
        add("Nila", "9400001033", daysAgo(55), "NO", "1", "hw10", "7.0");
        Retest_Schedule a = fromMenu(R.id.itemretestschedule, Retest_Schedule.class);
        assertEquals("data not updated", ShadowToast.getTextOfLatestToast());
        ListView l = a.findViewById(R.id.listRetestSchedule);
        // Of the rest, records 55 and 56 days back are due and the 54-day one is not, so Mini and
        // Nila are listed.
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("Mini Nila", text(l, 0, R.id.texttestname) + " " + text(l, 1, R.id.texttestname));
        assertSearch(a, l, "mi", R.id.texttestname, "Mini");
        Calendar c = Calendar.getInstance();
        // Parsing the 31st of a month and formatting it back gives the same string, so month ends
        // are not shifted.
        c.setTimeInMillis(a.parseDateToMillis("2025-01-31"));
        assertEquals("2025-01-31", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
    }

    @Test
    public void notYetUploadedListsUnsyncedRecords() throws Exception {
        // With only an uploaded record, one with server status 1, the screen shows No Data Found,
        // and a search there leaves the list with no adapter.
        add("Zara", "9400001041", "2026-03-01", "NO", "1", "hw13", "9.0");
        Update_to_server empty = fromMenu(R.id.itemupdatetoserver, Update_to_server.class);
        assertEquals("No Data Found", ShadowToast.getTextOfLatestToast());
        search(empty, "za");
        assertNull(((ListView) empty.findViewById(R.id.patient_list)).getAdapter());

        add("Asha", "9400001042", "2026-03-02", "NO", "0", "hw13", "9.8");
        add("Bindu", "9400001043", "2026-03-03", "YES", "0", "hw13", "12.1");
        Update_to_server a = fromMenu(R.id.itemupdatetoserver, Update_to_server.class);
        ListView l = a.findViewById(R.id.patient_list);
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("Asha 9.8 2026-03-02", text(l, 0, R.id.textname) + " " + text(l, 0, R.id.texthb) + " "
                + text(l, 0, R.id.textdate));
        assertSearch(a, l, "sha", R.id.textname, "Asha");
    }

    @Test
    public void testCountShowsTestsPerDate() throws Exception {
        // The counts group by date across all server and tracking statuses: three tests on the
        // first date and one on the second.
        add("Asha", "9400001051", "2026-03-01", "NO", "1", "hw14", "9.0");
        add("Bindu", "9400001052", "2026-03-01", "NO", "0", "hw14", "9.0");
        add("Chitra", "9400001053", "2026-03-02", "YES", "1", "hw14", "9.0");
        add("Divya", "9400001054", "2026-03-01", "NO", "1", "hw14", "9.0");
        Total_Test_Count a = fromMenu(R.id.itemtestcount, Total_Test_Count.class);
        ListView l = a.findViewById(R.id.patient_list);
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("2026-03-01:3 2026-03-02:1", text(l, 0, R.id.textdate) + ":" + text(l, 0, R.id.textcount) + " "
                + text(l, 1, R.id.textdate) + ":" + text(l, 1, R.id.textcount));
        // The search matches the date text, so part of a date narrows the list to that date's row.
        assertSearch(a, l, "03-02", R.id.textdate, "2026-03-02");
    }
}
