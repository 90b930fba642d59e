/*
 * Test-side helpers that stand in for the Android system around SimpleUnrarService and the app's
 * screens. bindService registers one service instance as the answer to every bind of that
 * component, and deliverStartCommand feeds it the start intents the screens queued, skipping the
 * ones binding leaves behind. Because the service works on its own thread and posts results to the
 * main looper, waitUntil alternates between idling that looper and polling a condition. The screen
 * helpers read and drive views by id, so callers must grant storage and bind the service before
 * creating the activity, as openMainScreen does.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldarex.kkdrj.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric does not play by itself: it creates SimpleUnrarService and
 * hands its binder to whoever binds it, delivers a started command to it, grants storage as a
 * user would, and lets the main looper run while the service's worker thread works.
 */
public class AppHost {

    public static SimpleUnrarService bindService() {
        Application application = RuntimeEnvironment.getApplication();
        // The service goes through create() before its binder is taken, so the binder handed out
        // belongs to a fully created instance.
        SimpleUnrarService service = Robolectric.buildService(SimpleUnrarService.class).create().get();
        // From here on any bindService for this component receives this exact binder, which lets a
        // test hold the same instance the activity talks to.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, SimpleUnrarService.class), service.onBind(null));
        return service;
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The next startService intent that carries a command (binding records one without). */
    public static Intent nextStartCommand() {
        Intent intent;
        // Binding also records a started-service intent without the command extra, so those are
        // drained; when the queue runs out this returns null.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.hasExtra("ARCHIVE_INFO_COMMAND"));
        return intent;
    }

    /** Hands the next start command to the service, as the system would. */
    public static void deliverStartCommand(SimpleUnrarService service) {
        // Flags 0 and start id 1 match a first, non-redelivered start; a null intent is passed on
        // if no command was queued.
        service.onStartCommand(nextStartCommand(), 0, 1);
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of a 10 ms sleep, about ten seconds in all; each round first runs
        // main-looper work the worker thread posted, then checks.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        // Calling the condition once more makes a timeout fail with the "timed out" message
        // instead of returning quietly.
        assertTrue("timed out", condition.call());
    }

    /** Waits until the progress screen shows its completion text and returns that text. */
    public static String waitForCompletion(SimpleUnrarActivity activity) throws Exception {
        waitUntil(() -> text(activity, R.id.extract_progress_file).startsWith("Completed in"));
        return text(activity, R.id.extract_progress_file);
    }

    public static SimpleUnrarActivity openMainScreen() {
        // Permissions and the service binding must be in place before the activity starts, or it
        // would see no storage access and bind to nothing.
        grantStorage();
        bindService();
        return Robolectric.setupActivity(SimpleUnrarActivity.class);
    }

    public static void clickExtract(SimpleUnrarActivity activity, String archive, String dest) {
        // Idling first lets pending main-thread work settle so it cannot overwrite the fields set
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.rar_src)).setText(archive);
        ((EditText) activity.findViewById(R.id.rar_dest)).setText(dest);
        activity.findViewById(R.id.extract_button).performClick();
    }

    /** Checks that the view is laid out with a height and, scrolled to, shown whole in the window. */
    public static void assertShown(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(id);
        // Passing true asks for an immediate scroll, so the rectangle read right after reflects
        // the scrolled position.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect shown = new Rect();
        // A view that is partly clipped passes getGlobalVisibleRect but fails the height
        // comparison, so only a fully shown view passes.
        assertTrue("height " + view.getHeight() + ", shown " + shown, view.getGlobalVisibleRect(shown)
                && view.getHeight() > 0 && shown.height() == view.getHeight());
    }

    /** The text of a view, or "" while the screen does not show it. */
    public static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Views that are not inflated yet return null from findViewById; mapping that to "" lets
        // waitUntil conditions poll without a null check.
        return view == null ? "" : view.getText().toString();
    }
}
