/*
 * Checks how MainActivity starts. A first launch fills the kerala_data table and sets the
 * isDownloaded3 flag, and a second launch leaves the row count unchanged and stays open. Its two
 * buttons start the two login screens. In the evening a resumed screen holds one registered
 * PatientServerUpdater, which pausing removes. Each test starts the shared server first.
 */
package com.velrobex.android.truehb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;

import com.velrobex.android.truehb.service.PatientServerUpdater;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A fresh start imports kerala.csv into kerala_data once, and the buttons open the logins. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Before
    public void startServer() throws Exception {
        Backend.start();
    }

    private int keralaRows() {
        Cursor c = new PatientDbHelper(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery("SELECT * FROM kerala_data", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void firstRunImportsKeralaDataOnceAndButtonsOpenLogins() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits, pumping the main looper, until isDownloaded3 is set; Backend.waitFor fails after
        // ten seconds.
        Backend.waitFor(() -> context.getSharedPreferences("kerala_data", Context.MODE_PRIVATE)
                .getBoolean("isDownloaded3", false));
        int rows = keralaRows();
        assertTrue(rows > 1);
        assertEquals(context.getResources().getString(R.string.app_name), first.get().getTitle().toString());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second launch must not import again, so the row count stays what the first launch
        // left.
        assertEquals(rows, keralaRows());
        assertFalse(second.isFinishing());

        clickButton(second, "Health Worker Login");
        // getNextStartedActivity takes the oldest started intent off the queue, so each click is
        // checked against its own intent.
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(UserLogin.class.getName(), next.getComponent().getClassName());
        clickButton(second, "Admin Login");
        next = shadowOf(second).getNextStartedActivity();
        assertEquals(AdminLogin.class.getName(), next.getComponent().getClassName());
    }

    /** In the evening a resumed start screen listens for connectivity (background sync) and lets go when paused. */
    @Test
    public void eveningReceiverIsReleasedOnPause() {
        // The flag is written before launch, so this start sees it already set.
        RuntimeEnvironment.getApplication().getSharedPreferences("kerala_data", Context.MODE_PRIVATE).edit()
                .putBoolean("isDownloaded3", true).commit();
        TimeZone zone = TimeZone.getDefault();
        int hour = LocalTime.now(ZoneOffset.UTC).getHour();
        // The local hour is the UTC hour plus this offset in hours, which always comes to 20 mod
        // 24: at UTC hour 5 the offset is (44 - 5) % 24 = 15, giving 20; at UTC hour 22 the offset
        // is 22, giving 44, which is 20.
        TimeZone.setDefault(new SimpleTimeZone((44 - hour) % 24 * 3_600_000, "20h")); // 20:xx here now
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(1, updaters());
            main.pause();
            assertEquals(0, updaters());
            main.resume();
            assertEquals(1, updaters());
        } finally {
            // The default time zone is JVM-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    private static long updaters() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof PatientServerUpdater).count();
    }

    static void clickButton(android.app.Activity activity, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // Exactly one view in the window must match the text, or the assertion fails with the text
        // as its message; that view is then cast to Button and clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        ((Button) found.get(0)).performClick();
    }
}
