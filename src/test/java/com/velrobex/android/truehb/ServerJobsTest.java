/*
 * Robolectric tests that drive the app's screens and its connectivity receiver against the local
 * Backend server, then check both the local PatientDbHelper database and what the server returns
 * over plain HTTP. The static helpers build and store records, count unsynced rows, upload, post
 * forms and poll lists, and other test classes import them. Every test starts Backend in setUp
 * before building any screen. Ids and user names carry a nanoTime suffix, so rows left by other
 * tests never match this test's queries. Volley answers arrive off the test thread, so most checks
 * poll with Backend.waitFor instead of asserting at once.
 */
package com.velrobex.android.truehb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.velrobex.android.truehb.model.Patient;
import com.velrobex.android.truehb.model.PatientRecord;
import com.velrobex.android.truehb.service.PatientServerUpdater;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The version check, tracking by OTP, the medicine list, sync now, background sync and the
 * retests-completed list against the stand-in server; also the helpers the other server tests share.
 */
@RunWith(AppTestRunner.class)
public class ServerJobsTest {
    Context app;
    PatientDbHelper db;
    /**
     * JUnit builds a new instance for each test method, so each test gets its own worker name and
     * server queries filtered by user see only that test's uploads.
     */
    String user = unique("worker");

    @Before
    public void setUp() throws Exception {
        // Started before the application and database helper are used, so the server the screens
        // and http() talk to is up before any request goes out.
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        db = new PatientDbHelper(app);
    }

    /**
     * For example, "t" with nanoTime 123456789012 gives "t123456789012"; callers use this for test
     * ids, worker names and OTP mobiles.
     */
    static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /** A made-up stored test, unsynced. */
    static PatientRecord record(String testId, String user, String name, String mobile) {
        // Only the id, name, mobile (fourteenth argument) and user (fifteenth) vary; every other
        // field is fixed.
        return new PatientRecord(testId, name, "30", "Kochi", "NA", "Female", "150", "50", "NO", "NO", "1/1/1994",
                "120", "80", mobile, user, "NO", "0", "1/2/2024", "10:00:00", "9.5", "NA", "ASHA", "Ernakulam",
                "Block", "PHC", "Sub");
    }

    static void store(PatientRecord... records) throws Exception {
        // A fresh helper on the Robolectric application lets static callers in other classes use
        // this without an instance; the varargs are copied into an ArrayList for insertPatients.
        new PatientDbHelper(RuntimeEnvironment.getApplication()).insertPatients(new ArrayList<>(Arrays.asList(records)));
    }

    static int unsynced() {
        // The cursor is closed after counting because waitFor calls this repeatedly while polling.
        Cursor c = new PatientDbHelper(RuntimeEnvironment.getApplication()).getUnsyncedPatientCursor();
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Uploads the stored unsynced records as the background sync does. */
    static void upload() {
        // The receiver is called directly rather than broadcast, so no registration is needed; the
        // wait returns only once every stored record counts as synced.
        new PatientServerUpdater().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Backend.waitFor(() -> unsynced() == 0);
    }

    /** Fetches a URL from the stand-in: a GET, or a form POST when key/value pairs are given. */
    static String http(String url, String... kv) throws IOException {
        // Arguments are read as name, value, name, value, so kv must have an even length; only
        // values are URL-encoded, for example ("a", "1", "b", "x y") sends a=1&b=x+y.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (kv.length > 0) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            // Writing a body with doOutput set makes HttpURLConnection send a POST; with no pairs
            // the request stays a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(form.toString().getBytes(UTF_8));
        }
        // HttpURLConnection throws IOException here when the server answers with an error status,
        // which fails the calling test.
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /** Starts tracking a patient and saves one medicine day, as Otp_Verification and the calendar send them. */
    static void trackWithMedicine(String testId, String user, String name) throws IOException {
        // Posts tracking status YES to the same URL Otp_Verification uses, so the server treats
        // the patient as tracked without going through the OTP screen.
        http(Otp_Verification.updateStatusUrl, "ptest_id", testId, "pmobile", "9000000001", "puser", user,
                "pdob", "1/1/1994", "ptracking_status", "YES");
        // Adds one day with medicine_status YES, which the medicine list needs before it shows the
        // patient.
        http(MainActivity.serverUrl + "add_patient_tracking_status.php", "patient_id", testId, "name", name,
                "date", "2024-02-01", "medicine_status", "YES");
    }

    static void login(String user) {
        // commit() writes synchronously, so the username is saved before the next activity reads
        // it during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("userdata", Context.MODE_PRIVATE).edit()
                .putString("username", user).commit();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Polls until the adapter exists and holds exactly the expected number of rows, since these
     * screens fill their lists asynchronously after setup.
     */
    static ListView list(Activity screen, int id, int rows) {
        ListView list = screen.findViewById(id);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** A tap: dialog buttons pass their clicks on through the main looper. */
    static void click(android.view.View view) {
        // performClick returns false when no listener is set, so the assertion catches a button
        // that does nothing; idling runs the queued main-looper work so toasts and started
        // activities are ready to check.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog updateDialog(Dialog before) {
        // Passing the previous dialog makes the wait ignore it and accept only a newer
        // AlertDialog; null accepts the first one shown.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New Update Is Available", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void versionCheckOffersUpdateButRefusesItWhileRecordsAreUnsynced() throws Exception {
        // setAppVersion returns the previous server version, which the finally block puts back so
        // later tests are not offered an update.
        String before = Backend.start().setAppVersion("2.0");
        try {
            String id = unique("t");
            // One unsynced record must make the update button refuse with a toast instead of
            // opening the store.
            store(record(id, user, "Asha", "9000000001"));
            Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog first = updateDialog(null);
            click(first.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals("Sync data to server before update", toast());

            // Once the record is marked synced with "1", a newly built MainActivity offers the
            // update again and the button opens the market link for this package.
            db.updateServerStatus(id, "1");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(updateDialog(first).getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        } finally {
            Backend.start().setAppVersion(before);
        }
    }

    @Test
    public void trackingOtpChecksTheNumberThenStartsTrackingOnServerAndLocally() throws Exception {
        // The mobile is "8" followed by nine zero-padded digits, for example nanoTime ending
        // 000012345 gives "8000012345": ten digits, fresh per run, so codes issued to this number
        // by other runs don't interfere.
        String id = unique("t"), mobile = String.format("8%09d", System.nanoTime() % 1_000_000_000L);
        store(record(id, user, "Asha", "9000000001"));
        Otp_Verification screen = Robolectric.buildActivity(Otp_Verification.class,
                new Intent(app, Otp_Verification.class).putExtra("testid", id)).setup().get();
        EditText number = screen.findViewById(R.id.editmob), code = screen.findViewById(R.id.editcode);
        // The screen prefills the stored record's mobile in plain text.
        assertEquals("9000000001", number.getText().toString());
        // Five digits must be rejected with a field error before any request is sent.
        number.setText("98765");
        screen.findViewById(R.id.buttonmob).performClick();
        assertEquals("Please enter the valid mobile no", number.getError().toString());

        number.setText(mobile);
        screen.findViewById(R.id.buttonmob).performClick();
        // The code button is enabled only after the server has issued an OTP.
        Backend.waitFor(() -> screen.findViewById(R.id.buttoncode).isEnabled());
        String first = Backend.otpFor(mobile);
        // Advancing the main looper by 60 seconds runs the resend countdown to its end, which
        // makes the resend text clickable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TextView resend = screen.findViewById(R.id.resend_timer);
        assertTrue(resend.isClickable());
        // Counting toasts first lets the wait detect the resend's own toast, after which the
        // backend holds a different code.
        int shown = ShadowToast.shownToastCount();
        resend.performClick();
        Backend.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertNotEquals(first, Backend.otpFor(mobile));
        // The replaced first code must now be refused.
        code.setText(first);
        screen.findViewById(R.id.buttoncode).performClick();
        Backend.waitFor(() -> "Otp not verified".equals(toast()));

        // Entering the current code finishes the screen and marks tracking both locally and on the
        // server.
        code.setText(Backend.otpFor(mobile));
        screen.findViewById(R.id.buttoncode).performClick();
        Backend.waitFor(screen::isFinishing);
        assertEquals("Tracking Started", toast());
        Cursor row = db.getPatientById(id);
        assertTrue(row.moveToFirst());
        assertEquals("YES", row.getString(row.getColumnIndex("TRACKING_STATUS")));
        // MOBILE is stored encrypted, so it is decrypted before being compared with the new
        // number.
        assertEquals(mobile, new CryptoHelper(app).decrypt(row.getString(row.getColumnIndex("MOBILE"))));
        // The response body is the assertion message, so a failure shows what the server returned.
        String tracked = http(MainActivity.serverUrl + "show_all_patient_medicine_details.php", "my_fun", "4", "user", user);
        assertTrue(tracked, tracked.contains(id) && tracked.contains(mobile));
    }

    @Test
    public void medicineListFromUserMenuShowsTrackedPatientsAndSearches() throws Exception {
        // Patient_Input needs a saved username before its menu is used.
        login(user);
        Patient_Input home = Robolectric.buildActivity(Patient_Input.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.itemshowpatientmedicine);
        Intent open = shadowOf(home).getNextStartedActivity();
        // The menu's own Intent is reused for both screens, so they start with whatever extras the
        // menu puts on it.
        MedicineEndedActivity empty = Robolectric.buildActivity(MedicineEndedActivity.class, open).setup().get();
        // With nothing tracked for this user the screen toasts and finishes by itself.
        Backend.waitFor(empty::isFinishing);
        assertEquals("No Data Found", toast());

        String a = unique("t"), b = unique("t");
        store(record(a, user, "Asha", "9000000001"), record(b, user, "Beena", "9000000002"));
        // Records are uploaded before tracking so the server has them when tracking and medicine
        // days are added.
        upload();
        trackWithMedicine(a, user, "Asha");
        trackWithMedicine(b, user, "Beena");
        MedicineEndedActivity screen = Robolectric.buildActivity(MedicineEndedActivity.class, open).setup().get();
        ListView list = list(screen, R.id.listMedicineEnded, 2);
        // The lower-case query must match "Beena", leaving only the second record.
        screen.onQueryTextChange("bee");
        Backend.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(b, ((Patient) list.getAdapter().getItem(0)).getPatientId());
    }

    @Test
    public void syncNowUploadsEachUnsyncedRecordThenSaysAllSynced() throws Exception {
        String a = unique("t"), b = unique("t");
        store(record(a, user, "Asha", "9000000001"), record(b, user, "Beena", "9000000002"));
        login(user);
        Patient_Input home = Robolectric.buildActivity(Patient_Input.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.syncdata);
        // The first menu tap uploads both records; the wait ends when none is left unsynced.
        Backend.waitFor(() -> unsynced() == 0);
        String onServer = http(UserLogin.patientDetailsUrl, "user", user);
        assertTrue(onServer, onServer.contains(a) && onServer.contains("Asha") && onServer.contains(b) && onServer.contains("Beena"));

        // With nothing left unsynced, a second tap only reports that all data is synced.
        shadowOf(home).clickMenuItem(R.id.syncdata);
        assertEquals("Data synced with server", toast());
    }

    @Test
    public void connectivityBroadcastUploadsUnsyncedRecordsOnlyWhenOnline() throws Exception {
        String id = unique("t");
        store(record(id, user, "Asha", "9000000001"));
        app.registerReceiver(new PatientServerUpdater(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline when the broadcast arrives.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to the registered receiver before the queue is checked.
        shadowOf(Looper.getMainLooper()).idle();
        int[] inFlight = {0};
        // The filter counts queued requests for the upload URL and always returns false (for
        // example, 0 becomes 1 and 1 < 0 is false), so it cancels nothing; a count of zero means
        // the offline broadcast queued no upload.
        VolleySingleton.getInstance(app).getRequestQueue().cancelAll(r -> r.getUrl().equals(Result_Display.uploadUrl) && ++inFlight[0] < 0);
        assertEquals(0, inFlight[0]);

        // A connected Wi-Fi network makes the next broadcast upload the stored record.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Backend.waitFor(() -> unsynced() == 0);
        assertTrue(http(UserLogin.patientDetailsUrl, "user", user).contains(id));
    }

    @Test
    public void retestsCompletedListsTheUsersUploadsAndTrackingApprovedShowsItsLayout() throws Exception {
        login(user);
        // A worker with no uploads gets a toast and the screen finishes.
        Retest_completed empty = Robolectric.buildActivity(Retest_completed.class).setup().get();
        Backend.waitFor(empty::isFinishing);
        assertEquals("No Data Found", toast());

        // the server cannot be reached: the empty screen stays and its search box still works
        VolleySingleton volley = VolleySingleton.getInstance(app);
        // The singleton's private queue is swapped for one whose network throws NoConnectionError
        // on every request; it is started so those requests run and deliver their errors.
        Object up = ReflectionHelpers.getField(volley, "requestQueue");
        RequestQueue down = new RequestQueue(new NoCache(), r -> { throw new NoConnectionError(); });
        down.start();
        ReflectionHelpers.setField(volley, "requestQueue", down);
        try {
            Retest_completed failed = Robolectric.buildActivity(Retest_completed.class).setup().get();
            // The progress dialog closing shows the error response has been handled.
            Backend.waitFor(() -> !failed.progressDialog.isShowing());
            LocalListsTest.search(failed, "as");
        } finally {
            // The original queue is restored in finally, and the failing queue's threads stopped,
            // so later tests reach the server again.
            ReflectionHelpers.setField(volley, "requestQueue", up);
            down.stop();
        }

        String a = unique("t");
        store(record(a, user, "Asha", "9000000001"), record(unique("t"), user, "Beena", "9000000002"));
        upload();
        // Only the two uploaded records count, and the first stored record is expected first.
        ListView list = list(Robolectric.buildActivity(Retest_completed.class).setup().get(), R.id.listRetestCompleted, 2);
        assertEquals(a, ((Patient) list.getAdapter().getItem(0)).getPatientId());

        Tracking_Approved approved = Robolectric.buildActivity(Tracking_Approved.class).setup().get();
        ArrayList<android.view.View> found = new ArrayList<>();
        // Finding the text anywhere in the window shows the Tracking_Approved layout was inflated.
        approved.getWindow().getDecorView().findViewsWithText(found, "Tracking Approved", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }
}
