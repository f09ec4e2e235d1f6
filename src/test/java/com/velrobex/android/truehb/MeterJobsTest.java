/*
 * Robolectric tests that play the haemoglobin meter through Meter while driving Screen3, Make_Test
 * and Result_Display. They check the commands written to the device, how each screen reacts to
 * replies and to its 3-second delays, and what ends up in patient_details. Each test plugs in its
 * own Meter, and tearDown unplugs it so the port, the keep-alive binding and UsbService.isRunning
 * do not carry into the next test. Each screen is built from the Intent the previous screen
 * started, popped with next(), which also asserts its class.
 */
package com.velrobex.android.truehb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Screen3, Make_Test and Result_Display, the run playing the meter. */
@RunWith(AppTestRunner.class)
public class MeterJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Meter meter;

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @After
    public void tearDown() {
        // JUnit makes a new instance for each test, so meter is null unless this test plugged one
        // in.
        if (meter != null) {
            meter.unplug();
        }
    }

    static void idle(long ms) {
        // idleFor advances the main looper's clock and runs delayed posts due within ms; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the button with exactly this text. */
    static void click(Activity a, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches substrings without regard to case, so non-buttons and labels
        // that only contain the text are dropped. Exactly one must remain, or the assert names the
        // label.
        found.removeIf(v -> !(v instanceof android.widget.Button) || !label.equals(((TextView) v).getText().toString()));
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
    }

    /** Clicks a dialog button; its listener runs once the looper idles. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    private static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so a later call gives the
        // following start or null; the tests use this to prove a screen started only once.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private void patient(String pregnant) {
        app.getSharedPreferences("userdata", Context.MODE_PRIVATE).edit().putString("username", "hw1")
                .putString("pName", "Anu").putString("pMob", "9000000001").putString("pDob", "01-02-1990")
                .putString("pPregnant", pregnant).commit();
    }

    private String column(String name) {
        PatientDbHelper db = new PatientDbHelper(app);
        Cursor c = db.getReadableDatabase().rawQuery("SELECT " + name + " FROM patient_details", null);
        // Reads the last row the cursor returns, or null when the table is empty.
        String value = c.moveToLast() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    private AlertDialog saveReport(Activity result) {
        result.findViewById(R.id.btnsave).performClick();
        // The save toast comes first; the dialog shown next is the tracking choice that the
        // callers go on to answer.
        assertEquals("Report Generated", ShadowToast.getTextOfLatestToast());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** In one run: Screen3 through Make_Test to a saved record holding the meter's Hb. */
    @Test
    public void meterTestRunsFromScreen3ToSavedRecord() throws Exception {
        meter = Meter.plugIn();
        patient("NO");
        ActivityController<Screen3> screen3 = Robolectric.buildActivity(Screen3.class).setup();
        meter.connect();
        assertFalse(meter.sent("com.felhr.usbservice.NO_USB"));
        assertEquals("USB Ready", text(screen3.get(), R.id.txtdisplay));
        click(screen3.get(), "Begin");
        // Begin writes "U371". written() returns only what came since its last call, so each
        // assert sees just the newest command.
        assertEquals("U371", meter.written());
        meter.reply("Hi ON");
        Backend.waitFor(() -> text(screen3.get(), R.id.txtdisplay).equals("Hi ON"));
        // After the "Hi ON" reply, Screen3 waits 3 s: nothing has started at 2900 ms, and
        // Make_Test has started at 3000 ms.
        idle(2900);
        assertNull(shadowOf(screen3.get()).getNextStartedActivity());
        idle(100);
        Intent toTest = next(screen3.get(), Make_Test.class);
        screen3.pause().stop().destroy();

        ActivityController<Make_Test> makeTest = Robolectric.buildActivity(Make_Test.class, toTest).setup();
        // Make_Test writes "U402" 3 s after it starts.
        idle(3000);
        assertEquals("U402", meter.written());
        EditText batch = makeTest.get().findViewById(R.id.editbatchcode);
        click(makeTest.get(), "Start Test");
        // Start Test with an empty batch code sets an error on the field and sends nothing, even 3
        // s later.
        assertEquals("Batch Code Required", batch.getError().toString());
        idle(3000);
        assertEquals("", meter.written());
        meter.reply("B:AB123");
        // The "B:" reply fills the batch code field with the text after the prefix.
        Backend.waitFor(() -> batch.getText().toString().equals("AB123"));
        click(makeTest.get(), "Start Test");
        // Start Test sends "U403" followed by the batch code, and 3 s later "U401".
        assertEquals("U403AB123", meter.written());
        idle(3000);
        assertEquals("U401", meter.written());
        meter.reply("Hb: 11.2");
        // peek leaves the intent in place so that next() can pop it and check its class.
        Backend.waitFor(() -> shadowOf(makeTest.get()).peekNextStartedActivity() != null);
        Intent toResult = next(makeTest.get(), Result_Display.class);
        makeTest.pause().stop().destroy();

        ActivityController<Result_Display> result = Robolectric.buildActivity(Result_Display.class, toResult).setup();
        // Only the number from the "Hb: 11.2" reply is shown.
        assertEquals("11.2", text(result.get(), R.id.txthbresult));
        AlertDialog tracking = saveReport(result.get());
        // HB is stored encrypted: the raw column differs from the plaintext, and
        // CryptoHelper.decrypt gives it back.
        assertEquals("11.2", new CryptoHelper(app).decrypt(column("HB")));
        assertNotEquals("11.2", column("HB"));
        // The row reads "NO" until the dialog is answered. For Hb 11.2 and a patient who is not
        // pregnant, the neutral "Not Required" button is offered and changes it to "NOT REQUIRED".
        assertEquals("NO", column("TRACKING_STATUS"));
        View notRequired = tracking.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, notRequired.getVisibility());
        click(tracking, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("NOT REQUIRED", column("TRACKING_STATUS"));
    }

    /**
     * Leaving Screen3 or Make_Test within the 3 s delay opens and writes nothing
     * after; two replies open Make_Test once; a destroyed UsbService leaves no receiver behind.
     */
    @Test
    public void nothingRunsOnAfterTheScreenOrServiceIsGone() throws Exception {
        // A UsbService created and destroyed on its own must leave the application with no
        // registered receiver.
        Robolectric.buildService(UsbService.class).create().destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        meter = Meter.plugIn();
        ActivityController<Screen3> left = Robolectric.buildActivity(Screen3.class).setup();
        meter.connect();
        meter.reply("Hi");
        Backend.waitFor(() -> text(left.get(), R.id.txtdisplay).equals("Hi"));
        // The screen is destroyed right after the reply arrives, so when the 3 s have passed it
        // has started nothing.
        left.pause().stop().destroy();
        idle(3000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        // connect() is not called again: the keep-alive binding keeps the same UsbService and
        // connection for this new screen.
        Screen3 screen3 = Robolectric.buildActivity(Screen3.class).setup().get();
        meter.reply("Hi");
        Backend.waitFor(() -> text(screen3, R.id.txtdisplay).equals("Hi"));
        meter.reply("ON");
        Backend.waitFor(() -> text(screen3, R.id.txtdisplay).equals("ON"));
        idle(3000);
        // Two replies give exactly one Make_Test start: next() pops it and nothing follows.
        next(screen3, Make_Test.class);
        assertNull(shadowOf(screen3).getNextStartedActivity());

        ActivityController<Make_Test> makeTest = Robolectric.buildActivity(Make_Test.class).setup();
        ((EditText) makeTest.get().findViewById(R.id.editbatchcode)).setText("AB1");
        click(makeTest.get(), "Start Test");
        assertEquals("U403AB1", meter.written());
        // Destroying Make_Test right after Start Test means the "U401" that would come 3 s later
        // is never written.
        makeTest.pause().stop().destroy();
        idle(3000);
        assertEquals("", meter.written());
    }

    /** Screen3 with only a device UsbService skips (a root hub): no USB, and Begin unbound asks for the OTG cable. */
    @Test
    public void withoutMeterScreen3SaysNoUsbAndCheckOtg() {
        // Plugged in with a vendor id that UsbService skips, and connect() is never called, so the
        // screen reports no USB.
        meter = Meter.plugIn(7531);
        Screen3 screen3 = Robolectric.buildActivity(Screen3.class).setup().get();
        assertEquals("No USB connected", text(screen3, R.id.txtdisplay));

        // With UsbService declared unbindable, the new Screen3 never binds, and Begin shows the
        // OTG toast instead of writing a command.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, UsbService.class));
        Screen3 unbound = Robolectric.buildActivity(Screen3.class).setup().get();
        click(unbound, "Begin");
        assertEquals("Check OTG connection", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Result_Display's rules: a low first reading asks for a retest (Save off, OK restarts the meter), the
     * repeat is accepted; tracking then offers no "Not Required" below Hb 8 or for a pregnancy,
     * Start Tracking opens the OTP screen for the saved test, and Device Off turns the meter off.
     */
    @Test
    public void lowFirstReadingAsksRetestAndTrackingFollowsRule() throws Exception {
        meter = Meter.plugIn();
        patient("NO");
        // The intent carries the raw reply text under "hbresult", just as the low reading comes
        // from the meter.
        Intent low = new Intent(app, Result_Display.class).putExtra("hbresult", "Hb: 6.5");
        Result_Display first = Robolectric.buildActivity(Result_Display.class, low).setup().get();
        // connect() comes after the screen has bound the service, so the port is open for the
        // "U371" written on retest.
        meter.connect();
        AlertDialog retest = (AlertDialog) ShadowDialog.getLatestDialog();
        // On this first low reading, Save is disabled while the retest dialog is up; OK writes
        // "U371" and goes back to Screen3.
        assertFalse(first.findViewById(R.id.btnsave).isEnabled());
        click(retest, DialogInterface.BUTTON_POSITIVE);
        assertEquals("U371", meter.written());
        next(first, Screen3.class);

        Result_Display second = Robolectric.buildActivity(Result_Display.class, low).setup().get();
        // The same low reading a second time opens no new dialog: the latest is still the first
        // screen's retest dialog, and saving goes ahead.
        assertSame(retest, ShadowDialog.getLatestDialog());
        AlertDialog tracking = saveReport(second);
        // Hb 6.5 is below 8, so "Not Required" is hidden.
        assertEquals(View.GONE, tracking.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(tracking, DialogInterface.BUTTON_POSITIVE);
        // Start Tracking opens the OTP screen with the saved row's Test_Id as "testid".
        assertEquals(column("Test_Id"), next(second, Otp_Verification.class).getStringExtra("testid"));
        click(second, "Device Off");
        // Device Off writes "U370" and returns to MainActivity.
        assertEquals("U370", meter.written());
        next(second, MainActivity.class);

        patient("YES");
        Intent normal = new Intent(app, Result_Display.class).putExtra("hbresult", "Hb: 10.4");
        Result_Display pregnant = Robolectric.buildActivity(Result_Display.class, normal).setup().get();
        // With pPregnant "YES", even Hb 10.4 hides "Not Required".
        assertEquals(View.GONE, saveReport(pregnant).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }
}
