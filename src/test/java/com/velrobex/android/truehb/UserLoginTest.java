/*
 * Robolectric tests of the UserLogin screen against the Backend server, with a worker added
 * through AdminJobsTest before each test and a fresh UserLogin built. The login path is username
 * and password, then an OTP read from Backend for USER_MOBILE, after which the screen saves the
 * username, downloads the worker's records and opens Patient_Input. Three wrong passwords lead to
 * a timed retry dialog.
 */
package com.velrobex.android.truehb;

import static com.velrobex.android.truehb.ServerJobsTest.record;
import static com.velrobex.android.truehb.ServerJobsTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A health worker added by the admin logs in by password and OTP against the stand-in. */
@RunWith(AppTestRunner.class)
public class UserLoginTest {
    /**
     * The OTP for every login here is looked up under this number.
     */
    static final String USER_MOBILE = "9123456780";
    String user = unique("worker");
    UserLogin login;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        AdminJobsTest.addUser(user, "Asha Worker", "pw1");
        login = Robolectric.buildActivity(UserLogin.class).setup().get();
    }

    private void logIn(String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.buttonlogin).performClick();
    }

    @Test
    public void otpLoginStoresTheUserDownloadsTheirRecordsAndIsRemembered() throws Exception {
        String id = unique("t");
        ServerJobsTest.store(record(id, user, "Meera", "9000000003"));
        ServerJobsTest.upload();
        // The local table is emptied so the record exists only on the server and login must
        // download it.
        new PatientDbHelper(login).getWritableDatabase().delete("patient_details", null, null); // now on the server only

        ((EditText) login.findViewById(R.id.password)).setText("pw1");
        login.findViewById(R.id.buttonlogin).performClick();
        // A password with no username must be stopped with a field error before any request goes
        // out.
        assertEquals("Username Is Required", ((EditText) login.findViewById(R.id.username)).getError().toString());
        logIn("pw1");
        // The code button is enabled once the password is accepted and an OTP has been issued.
        Backend.waitFor(() -> login.findViewById(R.id.buttoncode).isEnabled());
        ((EditText) login.findViewById(R.id.editcode)).setText(Backend.otpFor(USER_MOBILE));
        login.findViewById(R.id.buttoncode).performClick();
        Backend.waitFor(login::isFinishing);
        assertEquals(Patient_Input.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(user, login.getSharedPreferences("userdata", Context.MODE_PRIVATE).getString("username", null));
        // The download runs after the screen has finished, so the test polls for the row.
        Backend.waitFor(() -> new PatientDbHelper(login).getPatientById(id).getCount() == 1);
        Cursor row = new PatientDbHelper(login).getPatientById(id);
        row.moveToFirst();
        // NAME is stored encrypted, so it is decrypted before comparing.
        assertEquals("Meera", new CryptoHelper(login).decrypt(row.getString(row.getColumnIndex("NAME"))));

        // With a username saved, a new login screen finishes at once and forwards to
        // Patient_Input.
        UserLogin again = Robolectric.buildActivity(UserLogin.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(Patient_Input.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordsCountDownAttemptsThenShowTheTimedRetryDialog() {
        // The first two wrong passwords show the attempts left, 2 then 1; each dialog is dismissed
        // so the next one can be told apart.
        for (int left = 2; left >= 1; left--) {
            logIn("wrong");
            String message = "Invalid username or password,You are Left with " + left + " more attempts.";
            Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        logIn("wrong");
        // The third wrong password shows a dialog holding the timer view instead of a message.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timer) != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        // After 180 seconds of looper time the retry dialog closes by itself, and the code button
        // stays disabled because no OTP was ever issued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertFalse(retry.isShowing());
        assertFalse(login.findViewById(R.id.buttoncode).isEnabled());
    }
}
