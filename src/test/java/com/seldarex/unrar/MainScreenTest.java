/*
 * Checks the main activity on first launch: it hosts the fragment under the tag "UnrarFragment",
 * shows the expected hints, button labels and banner unit, and lays out the archive field and
 * Extract button in view. It also proves the archive field is display-only: it takes text set by
 * code but refuses focus, reports no text editor and ignores key presses. Only the service is
 * bound, so storage permission is not needed for these checks.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;
import com.seldarex.kkdrj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher activity opens with UnrarFragment's fields and buttons, laid out, and the banner. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenShowsFieldsButtonsAndBanner() {
        // The activity binds the service while it starts, so the binder has to be registered
        // before setupActivity.
        AppHost.bindService();
        SimpleUnrarActivity activity = Robolectric.setupActivity(SimpleUnrarActivity.class);

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("UnrarFragment"));
        assertEquals("Archive (.rar or .zip)", ((EditText) activity.findViewById(R.id.rar_src)).getHint().toString());
        assertEquals("Destination folder", ((EditText) activity.findViewById(R.id.rar_dest)).getHint().toString());
        assertEquals("Extract", ((Button) activity.findViewById(R.id.extract_button)).getText().toString());
        assertEquals("List", ((Button) activity.findViewById(R.id.list_button)).getText().toString());
        assertEquals("Browse", ((Button) activity.findViewById(R.id.browse_button)).getText().toString());
        assertEquals("ca-app-pub-0000000000000000/0000000000",
                ((AdView) activity.findViewById(R.id.adView)).getAdUnitId());
        // Both views must have a height and be fully visible after scrolling, which catches a
        // layout that hides or collapses them.
        AppHost.assertShown(activity, R.id.rar_src);
        AppHost.assertShown(activity, R.id.extract_button);

        // The archive field shows the chosen path and takes no typing
        EditText archive = activity.findViewById(R.id.rar_src);
        // Text set by code still goes in, so the field can show a path chosen elsewhere.
        archive.setText("/sdcard/photos.zip");
        assertFalse(archive.requestFocus());
        assertFalse(archive.onCheckIsTextEditor());
        // A delete and a letter key, both sent while the field has no focus and no editor, must
        // leave "/sdcard/photos.zip" unchanged.
        archive.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        archive.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        assertEquals("/sdcard/photos.zip", archive.getText().toString());
    }
}
