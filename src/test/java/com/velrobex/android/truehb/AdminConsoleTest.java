/*
 * Drives Admin and CommandLine_Admin under Robolectric while Meter acts as the USB device,
 * checking the exact string each button writes and that replies land in the display. Each test
 * starts Backend and plugs the meter in first, and unplugs it afterwards so the next test starts
 * with no device.
 */
package com.velrobex.android.truehb;

import static com.velrobex.android.truehb.MeterJobsTest.click;
import static com.velrobex.android.truehb.MeterJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The admin's meter console and command line, the run playing the meter. */
@RunWith(AppTestRunner.class)
public class AdminConsoleTest {
    private Meter meter;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        meter = Meter.plugIn();
    }

    @After
    public void tearDown() {
        meter.unplug();
    }

    @Test
    public void consoleWritesOnOffReadAllAndAppendsReplies() {
        Admin admin = Robolectric.buildActivity(Admin.class).setup().get();
        // The display reads "USB Ready" once the meter connects to the already-created screen.
        meter.connect();
        assertEquals("USB Ready", text(admin, R.id.editdisplay));
        click(admin, "Device On");
        assertEquals("U371", meter.written());
        meter.reply(" ON");
        // Replies arrive asynchronously, so the check waits; each is appended, so "USB Ready"
        // followed by " ON" gives "USB Ready ON".
        Backend.waitFor(() -> text(admin, R.id.editdisplay).equals("USB Ready ON"));
        click(admin, "Read All Data");
        assertEquals("U502", meter.written());
        meter.reply("|1,11.2");
        Backend.waitFor(() -> text(admin, R.id.editdisplay).equals("USB Ready ON|1,11.2"));
        click(admin, "Device Off");
        assertEquals("U370", meter.written());
    }

    @Test
    public void commandLineWritesTypedCommandAndShowsReply() {
        ActivityController<Admin> admin = Robolectric.buildActivity(Admin.class).setup();
        meter.connect();
        click(admin.get(), "Command Line");
        Intent toCommandLine = shadowOf(admin.get()).getNextStartedActivity();
        // Admin is paused as it would be under the new screen, leaving CommandLine_Admin the only
        // resumed one bound to the service.
        admin.pause();
        CommandLine_Admin cmd = Robolectric.buildActivity(CommandLine_Admin.class, toCommandLine).setup().get();
        EditText command = cmd.findViewById(R.id.editcode);
        // An empty Send must set the field error and write nothing before a real command is tried.
        click(cmd, "Send");
        assertEquals("Please enter the command", command.getError().toString());
        command.setText("U505");
        click(cmd, "Send");
        assertEquals("U505", meter.written());
        assertEquals("", command.getText().toString());
        meter.reply("V2.1");
        // The command-line display starts empty, so the reply alone is expected.
        Backend.waitFor(() -> text(cmd, R.id.editdisplay).equals("V2.1"));
    }
}
