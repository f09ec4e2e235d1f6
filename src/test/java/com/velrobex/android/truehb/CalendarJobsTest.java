/*
 * Drives the health worker's manual tracking calendar and the admin's medicine calendar against
 * the test server. Helpers seed data by posting forms to the server's healthtracker/ scripts. The
 * tests then open a list screen, filter it, click a patient row and build the calendar screen from
 * the intent that the click started. Calendar cells are found by their day offset from today.
 * Saved statuses are read back from the server to check what the reason dialog sent.
 */
package com.velrobex.android.truehb;

import static com.velrobex.android.truehb.MCalendarViewTest.cell;
import static com.velrobex.android.truehb.MCalendarViewTest.colour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sun.bob.mcalendarview.views.DayView;

/** The user's manual tracking calendar and the admin's medicine calendar. */
@RunWith(AppTestRunner.class)
public class CalendarJobsTest {

    @Before
    public void startServer() throws Exception {
        Backend.start();
    }

    /** Posts form data to the stand-in as the PHP server's clients do. */
    static String post(String php, String... kv) throws Exception {
        // Forwards to ServerJobsTest.http with the script name under the server's healthtracker/
        // path; kv holds keys and values in turn.
        return ServerJobsTest.http(Backend.start().baseUrl() + "healthtracker/" + php, kv);
    }

    static void trackedPatient(String id, String name, String user) throws Exception {
        // Adds a patient for that user, then sets that patient's tracking status to YES with the
        // same id, mobile and user.
        post("addpatient.php", "ptest_id", id, "pname", name, "phb", "7.9", "puser", user, "pmobile", "9000000011");
        post("update_patient_tracking_status.php", "ptest_id", id, "pmobile", "9000000011", "puser", user, "ptracking_status", "YES");
    }

    /** Today plus offset days as the app writes dates: d/m/yyyy. */
    static String date(int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls the month and year over at a month or year end; the month is
        // Calendar's zero-based MONTH plus one, and no part is zero-padded.
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    static void entry(String id, int offset, String status) throws Exception {
        post("add_patient_tracking_status.php", "patient_id", id, "name", "n", "date", date(offset), "medicine_status", status);
    }

    /** Clicks the list row showing that patient id; returns the screen it starts. */
    static Intent clickRow(Activity a, ListView list, String id) {
        // Runs pending main-looper work before the list's child rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textpatientid)).getText().toString().equals(id)) {
                // Only rows that are currently child views are searched; the adapter position is
                // the first visible position plus the child index, and the child index is passed
                // as the row id.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, i);
                return shadowOf(a).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row for " + id);
    }

    /** Submits the open reason dialog untouched; returns the status the stand-in then holds for that date. */
    static String submitShownStatus(String id, int offset) throws Exception {
        // Clearing the toast makes the wait below see a new "Saved to server" rather than one left
        // from an earlier save.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> "Saved to server".equals(ShadowToast.getTextOfLatestToast()));
        // The reply is read as a JSON array of entries; the one whose date string equals
        // date(offset) gives the status, and null means nothing was saved for that day.
        JSONArray saved = new JSONArray(post("show_all_patient_medicine_details.php", "my_fun", "2", "patient_id", id));
        for (int i = 0; i < saved.length(); i++) {
            if (saved.getJSONObject(i).getString("date").equals(date(offset))) {
                return saved.getJSONObject(i).getString("medicine_status");
            }
        }
        return null;
    }

    @Test
    public void userTrackingCalendarMarksEntriesAndSavesPastDatesOnly() throws Exception {
        // A nanoTime suffix keeps this run's user and patients apart from data that other tests
        // left on the shared server.
        String u = "mt" + System.nanoTime();
        trackedPatient(u + "a", "Ravi " + u, u);
        trackedPatient(u + "b", "Laura " + u, u);
        trackedPatient(u + "c", "Ravi " + u, u + "x");   // another user's patient
        entry(u + "a", -1, "YES");
        entry(u + "a", -2, "Side effects");
        RuntimeEnvironment.getApplication().getSharedPreferences("userdata", Context.MODE_PRIVATE)
                .edit().putString("username", u).commit();

        Manual_Patient_Tracking list = Robolectric.buildActivity(Manual_Patient_Tracking.class).setup().get();
        Backend.waitFor(() -> list.adapter != null);
        // Two of the three patients belong to user u; the third belongs to u + "x" and is not
        // listed.
        assertEquals(2, list.adapter.getCount());
        // The query is upper case while the name is not, so the filter ignores case; only patient
        // a is both Ravi and u's.
        list.onQueryTextChange("RAVI");
        Backend.waitFor(() -> list.adapter.getCount() == 1);
        Intent open = clickRow(list, list.patientListView, u + "a");
        assertEquals(Manual_Tracking_Calander.class.getName(), open.getComponent().getClassName());
        assertEquals("Ravi " + u, open.getStringExtra("name"));

        Manual_Tracking_Calander cal = Robolectric.buildActivity(Manual_Tracking_Calander.class, open).setup().get();
        Backend.waitFor(() -> cell(cal, -1) instanceof DayView && cell(cal, -2) instanceof DayView);
        // In this calendar a YES entry is gray and any other saved reason is black.
        assertEquals(Color.GRAY, colour(cell(cal, -1)));
        assertEquals(Color.BLACK, colour(cell(cal, -2)));

        // a past date: the reason dialog, a reason picked, saved on the server and marked black
        cell(cal, -3).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rBtn1).performClick();
        assertEquals("Forgot to take medicine", submitShownStatus(u + "a", -3));
        assertEquals(Color.BLACK, colour(cell(cal, -3)));

        // Submit sends what the dialog shows: the date's saved reason, else YES; no earlier pick carries over
        cell(cal, -2).performClick();
        assertEquals("Side effects", submitShownStatus(u + "a", -2));
        cell(cal, 0).performClick();
        // Tapping today opens a new dialog rather than showing the earlier one again.
        assertTrue(ShadowDialog.getLatestDialog() != dialog);
        AlertDialog today = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("YES", submitShownStatus(u + "a", 0));
        assertEquals(Color.GRAY, colour(cell(cal, 0)));

        // tomorrow is refused
        cell(cal, 1).performClick();
        assertEquals("Future entries not accepted", ShadowToast.getTextOfLatestToast());
        // A future day shows a toast and opens no dialog, so the latest dialog is still today's.
        assertSame(today, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adminMenuOpensPatientsAndTheirMedicineCalendar() throws Exception {
        String u = "ad" + System.nanoTime();
        trackedPatient(u + "a", "Meera " + u, u + "w1");
        trackedPatient(u + "b", "Anu " + u, u + "w2");
        entry(u + "a", -4, "YES");
        entry(u + "a", -5, "Medicine not available");

        Backend.bindBareUsbService();   // Admin binds the meter's service
        Admin admin = Robolectric.buildActivity(Admin.class).setup().get();
        shadowOf(admin).clickMenuItem(R.id.itemshowpatientmedicine);
        Intent next = shadowOf(admin).getNextStartedActivity();
        Approved_Patient_List_Admin list = Robolectric.buildActivity(Approved_Patient_List_Admin.class, next).setup().get();
        Backend.waitFor(() -> list.adapter != null);
        list.onQueryTextChange(u);              // both users' patients, no one else's
        Backend.waitFor(() -> list.adapter.getCount() == 2);
        Intent open = clickRow(list, list.patientListView, u + "a");
        assertEquals(Admin_clander.class.getName(), open.getComponent().getClassName());

        Admin_clander cal = Robolectric.buildActivity(Admin_clander.class, open).setup().get();
        Backend.waitFor(() -> cell(cal, -4) instanceof DayView && cell(cal, -5) instanceof DayView);
        // In the admin calendar YES is green and any other reason is red; tapping a marked day
        // toasts its saved status.
        assertEquals(Color.GREEN, colour(cell(cal, -4)));
        assertEquals(Color.RED, colour(cell(cal, -5)));
        cell(cal, -5).performClick();
        assertEquals("Medicine not available", ShadowToast.getTextOfLatestToast());
        cell(cal, -4).performClick();
        assertEquals("YES", ShadowToast.getTextOfLatestToast());
    }
}
