package com.velrobex.android.truehb;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Test support: one stand-in server for the whole run, with the app's server settings pointed at
 * it, its console captured so a test reads OTPs as a person would, and a wait that pumps the main
 * looper while Volley's threads work.
 */
public final class Backend {
    private static StandInServer server;
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    private Backend() {
    }

    public static synchronized StandInServer start() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
            server.setLog(new PrintStream(console, true, "UTF-8"));
            String base = server.baseUrl();
            System.setProperty("truehb.serverUrl", base + "healthtracker/");
            System.setProperty("truehb.loginOtpUrl", base + "app/webservice/");
            System.setProperty("truehb.adminOtpUrl", base + "service/webservice/");
            System.setProperty("truehb.trackingOtpUrl", base + "backend/webservice/");
        }
        if (!MainActivity.serverUrl.startsWith(server.baseUrl())) {
            throw new IllegalStateException("app classes loaded before the stand-in started");
        }
        return server;
    }

    /** Screens that bind the meter's UsbService (Admin) get a bare, unstarted one. */
    public static void bindBareUsbService() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UsbService.class), new UsbService().new LocalBinder());
    }

    /** The last OTP the stand-in printed for this mobile number, waiting for it to arrive. */
    public static String otpFor(String mobile) {
        Pattern p = Pattern.compile("OTP for " + Pattern.quote(mobile) + ": (\\d+)");
        String[] code = new String[1];
        waitFor(() -> {
            Matcher m = p.matcher(console.toString());
            while (m.find()) {
                code[0] = m.group(1);
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** Pumps the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
