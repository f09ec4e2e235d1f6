/*
 * Robolectric tests click the logout menu item on two screens and check what each one clears. The
 * user test seeds the "userdata" preferences, one patient row and the kerala_data download flag,
 * then opens Patient_Input and logs out twice through the confirm dialog: once while the row is
 * unsynced, and again after its server status is set to "1". The admin test seeds "admin_data",
 * opens Admin after Backend.bindBareUsbService(), and clicks logout with no dialog step.
 */
package com.velrobex.android.truehb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.velrobex.android.truehb.model.PatientRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** User logout from Patient_Input's menu and admin logout from Admin's menu. */
@RunWith(AppTestRunner.class)
public class LogoutTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        context = RuntimeEnvironment.getApplication();
    }

    private int stored(PatientDbHelper db) {
        return db.getPatientSummaries().size();
    }

    private void logout(Patient_Input home) {
        // Clicks logout, presses the positive button of the confirm dialog, then settles the
        // looper so the listener's toast, clearing and finish are in place before the asserts.
        shadowOf(home).clickMenuItem(R.id.itemlogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PatientEntryTest.settle();
    }

    @Test
    public void userLogoutRefusedWhileUnsyncedThenClearsPrefsAndDatabase() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        prefs.edit().putString("username", "hw16").commit();
        PatientDbHelper db = new PatientDbHelper(context);
        db.insertPatients(new ArrayList<>(Collections.singletonList(new PatientRecord("T16", "Asha", "30", "Kochi",
                "NA", "Female", "150", "50", "NO", "NO", "1/1/1990", "120", "80", "9400001601", "hw16", "NO", "0",
                "2026-03-01", "10:00:00", "9.0", "NA", "ASHA", "Ernakulam", "Piravom", "CHC Piravom", "Pampakuda"))));
        // as after MainActivity's first run, which imports kerala_data once
        context.getSharedPreferences("kerala_data", Context.MODE_PRIVATE).edit().putBoolean("isDownloaded3", true).commit();
        Patient_Input home = Robolectric.buildActivity(Patient_Input.class).setup().get();

        // First attempt while the row is not synced: it is refused with a toast, and the username,
        // the one row and the open screen all stay.
        logout(home);
        assertEquals("Sync data before logout", ShadowToast.getTextOfLatestToast());
        assertEquals("hw16", prefs.getString("username", null));
        assertEquals(1, stored(db));
        assertFalse(home.isFinishing());

        // Setting T16's server status to "1" is what lets the second logout through: it empties
        // all of "userdata", deletes the row and finishes the screen.
        db.updateServerStatus("T16", "1");
        logout(home);
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, stored(db));
        assertTrue(home.isFinishing());
    }

    @Test
    public void adminLogoutClearsAdminDataAndCloses() {
        SharedPreferences prefs = context.getSharedPreferences("admin_data", Context.MODE_PRIVATE);
        prefs.edit().putString("admin_check", "admin").commit();
        Backend.bindBareUsbService();
        Admin admin = Robolectric.buildActivity(Admin.class).setup().get();
        // No dialog is pressed here: the admin logout clears "admin_data" and finishes straight
        // from the menu click.
        shadowOf(admin).clickMenuItem(R.id.itemlogout);
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(admin.isFinishing());
    }
}
