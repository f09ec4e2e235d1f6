/*
 * Launches the app's first screen in the Robolectric test environment and prints what it shows to
 * standard output. start brings up the server through Backend, builds MainActivity, and waits for
 * the kerala_data preference flag isDownloaded3. It then lets queued work finish and prints the
 * title, the window's visible text, any showing dialog and the latest toast. print walks the view
 * tree depth first.
 */
package com.velrobex.android.truehb;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the stand-in server, launches MainActivity under
 * Robolectric (the app's host here) pointed at it, and prints what the first screen shows.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + Backend.start().baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Context context = RuntimeEnvironment.getApplication();
        Backend.waitFor(() -> context.getSharedPreferences("kerala_data", Context.MODE_PRIVATE)
                .getBoolean("isDownloaded3", false));
        // The pause gives background threads time to finish; the next waitFor, whose condition is
        // already true, pumps the main looper once so the results they posted get run.
        Thread.sleep(500);
        Backend.waitFor(() -> true);
        System.out.println("=== " + activity.getTitle() + " ===");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
