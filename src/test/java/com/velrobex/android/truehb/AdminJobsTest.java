/*
 * Runs the admin's screens under Robolectric against Backend: the admin OTP login, adding health
 * workers, listing and searching them in CheckUser, and the two web pages of uploaded and tracked
 * patients. Screens are opened from the Intent that Admin starts for a menu item, and unique names
 * keep data left by other runs from matching. Two tests also check that a screen finishes with the
 * offline toast when no network is active.
 */
package com.velrobex.android.truehb;

import static com.velrobex.android.truehb.ServerJobsTest.http;
import static com.velrobex.android.truehb.ServerJobsTest.record;
import static com.velrobex.android.truehb.ServerJobsTest.toast;
import static com.velrobex.android.truehb.ServerJobsTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrobex.android.truehb.model.Credential;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Admin login, add user, check users and the admin pages against the stand-in server, from the admin's menu. */
@RunWith(AppTestRunner.class)
public class AdminJobsTest {
    /**
     * Entered as the admin password, and the number Backend files the OTP under.
     */
    static final String ADMIN_MOBILE = "9876543210";

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /** The screen the admin menu item opens (the meter service bound to Admin is a bare, unstarted one). */
    static Intent fromAdminMenu(int item) {
        Backend.bindBareUsbService();
        Admin admin = Robolectric.buildActivity(Admin.class).setup().get();
        // clickMenuItem runs Admin's menu handling; the Intent it starts is returned so the screen
        // under test is built with it.
        shadowOf(admin).clickMenuItem(item);
        return shadowOf(admin).getNextStartedActivity();
    }

    /**
     * Fills the three fields and taps Save without waiting, so callers wait on the result
     * themselves.
     */
    static void fill(android.app.Activity screen, String name, String user, String password) {
        ((EditText) screen.findViewById(R.id.name)).setText(name);
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        AppStartTest.clickButton(screen, "Save");
    }

    /** Adds a health worker through Add_User, waiting until the server has taken it. */
    static void addUser(String user, String name, String password) {
        Add_User screen = Robolectric.buildActivity(Add_User.class).setup().get();
        fill(screen, name, user, password);
        // Add_User empties the form once the server accepts the user, so an empty name field marks
        // the add as done; a refused add keeps the fields filled.
        Backend.waitFor(() -> ((EditText) screen.findViewById(R.id.name)).getText().length() == 0);
    }

    @Test
    public void adminLoginRefusesWrongCredentialsThenLogsInByOtpAndIsRemembered() {
        AdminLogin login = Robolectric.buildActivity(AdminLogin.class).setup().get();
        EditText user = login.findViewById(R.id.username), pass = login.findViewById(R.id.password),
                code = login.findViewById(R.id.editcode);
        // A click with empty fields must fail on the form with the username error.
        login.findViewById(R.id.buttonmob).performClick();
        assertEquals("Username Is Required", user.getError().toString());
        user.setText("admin");
        pass.setText("1234567890");
        // A password other than ADMIN_MOBILE must be refused with the credentials toast.
        login.findViewById(R.id.buttonmob).performClick();
        Backend.waitFor(() -> "Credentials Not Match".equals(toast()));

        pass.setText(ADMIN_MOBILE);
        login.findViewById(R.id.buttonmob).performClick();
        // The code button enables once the OTP has been sent.
        Backend.waitFor(() -> login.findViewById(R.id.buttoncode).isEnabled());
        String first = Backend.otpFor(ADMIN_MOBILE);
        // Advancing the main looper by 60 seconds runs the resend countdown out, which makes the
        // resend text clickable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TextView resend = login.findViewById(R.id.resend_timer);
        assertTrue(resend.isClickable());
        resend.performClick();
        // After the resend Backend holds a new OTP, so first is stale and must be refused.
        Backend.waitFor(() -> !Backend.otpFor(ADMIN_MOBILE).equals(first));
        code.setText(first);
        login.findViewById(R.id.buttoncode).performClick();
        Backend.waitFor(() -> "Otp not verified".equals(toast()));
        code.setText(Backend.otpFor(ADMIN_MOBILE));
        login.findViewById(R.id.buttoncode).performClick();
        Backend.waitFor(login::isFinishing);
        // Success stores admin_check=true in admin_data and starts Admin.
        assertTrue(login.getSharedPreferences("admin_data", Context.MODE_PRIVATE).getBoolean("admin_check", false));
        assertEquals(Admin.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // A second launch sees the stored flag and goes straight to Admin, finishing without
        // showing the form.
        AdminLogin again = Robolectric.buildActivity(AdminLogin.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(Admin.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addUserChecksFieldsAddsTheUserAndClearsTheForm() {
        Add_User screen = Robolectric.buildActivity(Add_User.class, fromAdminMenu(R.id.itemadduser)).setup().get();
        // unique gives a fresh user id per run, so the first add cannot clash with a stored one.
        String user = unique("worker");
        // An empty name must be caught by the form before any request.
        fill(screen, "", user, "pw");
        assertEquals("Please enter the name", ((EditText) screen.findViewById(R.id.name)).getError().toString());

        fill(screen, "Latha", user, "pw");
        Backend.waitFor(() -> "User added successfully".equals(toast()));
        assertEquals("", ((EditText) screen.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.password)).getText().toString());

        // The same user again must be refused, and the form then keeps its values.
        fill(screen, "Latha", user, "pw");
        Backend.waitFor(() -> "User already exists".equals(toast()));
        assertEquals(user, ((EditText) screen.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void checkUserListsTheAddedUsersAndSearchNarrowsThem() {
        // tag makes both names unique, so a search for it can only match these two users.
        String tag = unique(""), user = unique("worker");
        addUser(unique("worker"), "Latha " + tag, "pw1");
        addUser(user, "Mini " + tag, "pw2");
        Intent open = fromAdminMenu(R.id.itemcheckuser);
        CheckUser screen = Robolectric.buildActivity(CheckUser.class, open).setup().get();
        ListView list = screen.findViewById(R.id.list1);
        Backend.waitFor(() -> list.getAdapter() != null);
        // At least two, since the server may hold users from other tests.
        assertTrue(list.getAdapter().getCount() >= 2);
        // Called directly, without the menu; the lower-case query must still find "Mini " plus
        // tag, leaving only the second user.
        screen.onQueryTextChange("mini " + tag);
        Backend.waitFor(() -> list.getAdapter().getCount() == 1);
        Credential found = (Credential) list.getAdapter().getItem(0);
        assertEquals(user, found.getUserId());
        assertEquals("pw2", found.getPassword());

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network isNetworkAvailable is false, so a new CheckUser finishes in
        // onCreate.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(Robolectric.buildActivity(CheckUser.class, open).setup().get().isFinishing());
        assertEquals("Internet not available, check connection", toast());
    }

    @Test
    public void adminPagesLoadTheStandInsPagesOfUploadedAndTrackedPatients() throws Exception {
        String user = unique("worker"), tracked = unique("t"), untracked = unique("t");
        // Two tests for one worker are stored and uploaded, and only the first is tracked, so the
        // second should appear only on the all-patients page.
        ServerJobsTest.store(record(tracked, user, "Asha", "9000000001"), record(untracked, user, "Beena", "9000000002"));
        ServerJobsTest.upload();
        ServerJobsTest.trackWithMedicine(tracked, user, "Asha");

        Show_All_Patient_Details_Admin all = Robolectric.buildActivity(Show_All_Patient_Details_Admin.class,
                fromAdminMenu(R.id.itemshowpatient)).setup().get();
        // The WebView's last loaded URL must point at Backend, and fetching it directly gives the
        // page HTML to search.
        String allUrl = shadowOf((WebView) all.findViewById(R.id.web)).getLastLoadedUrl();
        assertTrue(allUrl.startsWith(Backend.start().baseUrl()));
        String page = http(allUrl);
        assertTrue(page, page.contains(tracked) && page.contains(untracked) && page.contains("Beena"));

        Show_All_Tracking_Approvedd_Patient_Details_Admin approved = Robolectric.buildActivity(
                Show_All_Tracking_Approvedd_Patient_Details_Admin.class, fromAdminMenu(R.id.itemshowpatientapproved)).setup().get();
        String approvedUrl = shadowOf((WebView) approved.findViewById(R.id.web1)).getLastLoadedUrl();
        assertTrue(approvedUrl.startsWith(Backend.start().baseUrl()));
        page = http(approvedUrl);
        assertTrue(page, page.contains(tracked) && page.contains("Asha"));
        // The untracked test id must not appear among tracked patients.
        assertFalse(page, page.contains(untracked));

        shadowOf((ConnectivityManager) all.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Built without an intent, the screen must still check the network first and close.
        assertTrue(Robolectric.buildActivity(Show_All_Patient_Details_Admin.class).setup().get().isFinishing());
        assertEquals("Internet not available, check connection", toast());
    }
}
