/*
 * Drives FilePickerActivity as the main screen starts it from the Browse and destination buttons.
 * Each test points the "default_home_path" preference at a fresh temporary folder, so the picker
 * opens there and lists only files the test creates. openPicker captures the for-result intent the
 * button started and builds a picker from it; the picker's result is then handed back to the main
 * activity with receiveResult, which is how the fields get filled. The tests cover filtering and
 * ordering, moving up and into folders, returning an archive or a folder, and the create-folder
 * dialog's three outcomes.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldarex.kkdrj.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file picker, started from the main screen's Browse buttons. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SimpleUnrarActivity activity;
    private File home;

    @Before
    public void openMainScreen() throws Exception {
        // Each test gets its own empty home so earlier files cannot show up in the listings.
        home = temp.newFolder("home");
        // commit() writes synchronously, so the preference is in place before the picker reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("default_home_path", home.getPath()).commit();
        activity = AppHost.openMainScreen();
    }

    /**
     * The one-element array works as an out parameter: the caller later needs the started intent,
     * both to build a second picker and to deliver the result.
     */
    private FilePickerActivity openPicker(int button, ShadowActivity.IntentForResult[] started) {
        activity.findViewById(button).performClick();
        started[0] = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(FilePickerActivity.class, started[0].intent).setup().get();
    }

    private static List<String> names(FilePickerActivity picker) {
        // Adapter items are File objects; only their names are compared, so full paths do not
        // matter.
        ListAdapter adapter = ((ListView) picker.findViewById(R.id.list_view)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((File) adapter.getItem(i)).getName());
        return names;
    }

    @Test
    public void pickingAnArchiveFillsBothFields() throws Exception {
        File sub = new File(home, "sub");
        sub.mkdir();
        // The names hold a text file, two archives and an archive inside sub, to show what is
        // filtered and what stays nested.
        for (String name : new String[]{"b.rar", "a.zip", "notes.txt", "sub/c.rar"})
            new File(home, name).createNewFile();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        FilePickerActivity picker = openPicker(R.id.browse_button, started);
        // Requests started from a fragment carry the fragment's index in the upper bits of the
        // code, so only the low 16 bits, here 1, are compared.
        assertEquals(1, started[0].requestCode & 0xffff); // the fragment's own code
        // Picking an archive needs no OK button; a tap on the file returns it.
        assertEquals(View.GONE, picker.findViewById(R.id.dialogButtonOK).getVisibility());
        // The expected order puts "|^" first, then folders, then archives by name; notes.txt is
        // left out and c.rar stays inside sub.
        assertEquals(Arrays.asList("|^", "sub", "a.zip", "b.rar"), names(picker));

        ListView list = picker.findViewById(R.id.list_view);
        // Entry 0, "|^", moves up one folder, from home to its parent.
        shadowOf(list).performItemClick(0);
        assertEquals(home.getParent(), AppHost.text(picker, R.id.current_dir));
        // The back key also moves up, one more level.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(new File(home.getParent()).getParent(), AppHost.text(picker, R.id.current_dir));

        // A new picker from the same intent starts at home again, so position 1 is sub.
        picker = Robolectric.buildActivity(FilePickerActivity.class, started[0].intent).setup().get();
        list = picker.findViewById(R.id.list_view);
        shadowOf(list).performItemClick(1);
        assertEquals(Arrays.asList("|^", "c.rar"), names(picker));
        // In sub, position 1 is c.rar; tapping a file ends the picker with a result.
        shadowOf(list).performItemClick(1);
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities on its own, so the picker's result
        // intent is delivered to the main screen here.
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(new File(sub, "c.rar").getPath(), AppHost.text(activity, R.id.rar_src));
        // Choosing an archive also sets the destination to the folder that holds it.
        assertEquals(sub.getPath(), AppHost.text(activity, R.id.rar_dest));
    }

    @Test
    public void pickingADestinationReturnsTheCurrentFolder() throws Exception {
        new File(home, "target").mkdir();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        FilePickerActivity picker = openPicker(R.id.browse_dest_button, started);
        // The destination button starts its request with code 5, again in the low 16 bits.
        assertEquals(5, started[0].requestCode & 0xffff);
        // Position 1 is target, since "|^" takes position 0; tapping a folder opens it instead of
        // returning it.
        shadowOf((ListView) picker.findViewById(R.id.list_view)).performItemClick(1);
        // OK returns the folder currently open, which is target after the tap above.
        picker.findViewById(R.id.dialogButtonOK).performClick();
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(new File(home, "target").getPath(), AppHost.text(activity, R.id.rar_dest));
    }

    /**
     * Returns the dialog's message after OK and then dismisses the dialog, so each call finds a
     * fresh one as the latest.
     */
    private String createFolder(FilePickerActivity picker, String name) {
        shadowOf(picker).clickMenuItem(R.id.menu_create_folder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dir_name)).setText(name);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void createFolderDialogCreatesAndReportsItsOutcomes() {
        FilePickerActivity picker = openPicker(R.id.browse_dest_button, new ShadowActivity.IntentForResult[1]);

        assertEquals("The folder was created.", createFolder(picker, "made"));
        assertTrue(new File(home, "made").isDirectory());
        // The listing refreshes at once and now shows the new folder after "|^".
        assertEquals(Arrays.asList("|^", "made"), names(picker));
        assertEquals("A folder with that name already exists.", createFolder(picker, "made"));
        // A name of only spaces gets the same message as an existing folder.
        assertEquals("A folder with that name already exists.", createFolder(picker, "  "));
        // The slash makes this a child of missing, a folder that does not exist, so creation
        // fails.
        assertEquals("The folder could not be created.", createFolder(picker, "missing/child"));
    }
}
