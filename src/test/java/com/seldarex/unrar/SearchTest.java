/*
 * Builds a small folder tree, makes it the stored home path and opens SearchActivity through the
 * main screen's search menu. It then runs several searches that vary keyword, case, subfolders and
 * size, and checks the names listed. find fills the form, waits for the listing to end and returns
 * the names; back returns from the results to the form between searches. Finally it picks one
 * result and checks that the main screen takes that file as its source and the file's folder as
 * its destination.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.seldarex.kkdrj.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Searching for archives from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SearchActivity search;

    /**
     * Only the length matters, for the size filters: setLength extends the new empty file to
     * exactly size bytes.
     */
    private void file(File dir, String name, int size) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, name), "rw")) {
            file.setLength(size);
        }
    }

    /**
     * Both size spinners are set to position 1 for every search. The method presses search, waits
     * until the progress view is gone and returns the names in list order.
     */
    private List<String> find(String keyword, String min, String max) throws Exception {
        ((EditText) search.findViewById(R.id.search_txt)).setText(keyword);
        ((EditText) search.findViewById(R.id.size_greater)).setText(min);
        ((Spinner) search.findViewById(R.id.size_greater_spinner)).setSelection(1);
        ((EditText) search.findViewById(R.id.size_smaller)).setText(max);
        ((Spinner) search.findViewById(R.id.size_smaller_spinner)).setSelection(1);
        search.findViewById(R.id.search_button).performClick();
        AppHost.waitUntil(() -> search.findViewById(R.id.listing_progress).getVisibility() == View.GONE);
        ListAdapter adapter = ((ListView) search.findViewById(R.id.list_file_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((File) adapter.getItem(i)).getName());
        return names;
    }

    /**
     * Sends the back key straight to onKeyDown; after the first search the test checks that this
     * brings the form back into view.
     */
    private void back() {
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void findsArchivesByKeywordAndSizeAndReturnsOne() throws Exception {
        File home = temp.newFolder("home");
        File sub = new File(home, "sub");
        sub.mkdir();
        // A folder whose name matches, listed only once include_subdir is checked.
        new File(home, "Holiday-photos").mkdir();
        file(home, "Holiday.rar", 100);
        file(home, "holiday-big.zip", 3000);
        // holiday.txt matches the keyword but is never listed, and other.zip has a matching size
        // but the wrong name, so only matching archives count.
        file(home, "holiday.txt", 1500);
        file(home, "other.zip", 1500);
        file(sub, "HOLIDAY2.rar", 1500);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("default_home_path", home.getPath()).commit();
        SimpleUnrarActivity activity = AppHost.openMainScreen();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because a request started from a fragment carries the
        // host activity's bits above the code.
        assertEquals(46, started.requestCode & 0xffff); // the fragment's own code
        search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        assertEquals(home.getPath(), AppHost.text(search, R.id.search_dir));

        // The default search is case-sensitive and covers the top folder only, so lowercase
        // holiday-big.zip and HOLIDAY2.rar in sub are left out.
        assertEquals(Arrays.asList("Holiday.rar"), find("Holiday", "", ""));
        back();
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_scroll).getVisibility());
        ((CheckBox) search.findViewById(R.id.search_subdir)).setChecked(true);
        ((CheckBox) search.findViewById(R.id.case_insensitive)).setChecked(true);
        // The expected order is a case-insensitive name sort: '-' sorts before '.', and '.' sorts
        // before '2'.
        assertEquals(Arrays.asList("holiday-big.zip", "Holiday.rar", "HOLIDAY2.rar"), find("HOLIDAY", "", ""));
        back();
        ((CheckBox) search.findViewById(R.id.include_subdir)).setChecked(true);
        // The folder Holiday-photos joins the files in the same order, since "holiday-p" follows
        // "holiday-b" and '-' precedes '.'.
        assertEquals(Arrays.asList("holiday-big.zip", "Holiday-photos", "Holiday.rar", "HOLIDAY2.rar"),
                find("HOLIDAY", "", ""));
        back();
        ((CheckBox) search.findViewById(R.id.include_subdir)).setChecked(false);
        // Sizes 1 to 2, in the unit at spinner position 1, keep only the 1500-byte archive; the
        // 100-byte and 3000-byte archives fall outside.
        assertEquals(Arrays.asList("HOLIDAY2.rar"), find("holiday", "1", "2"));
        back();
        // An empty keyword lists nothing rather than every archive.
        assertEquals(Arrays.asList(), find("", "", ""));
        back();

        // Repeats the filtered search so that position 0 is HOLIDAY2.rar.
        find("holiday", "1", "2");
        shadowOf((ListView) search.findViewById(R.id.list_file_list)).performItemClick(0);
        // Hands SearchActivity's result intent to the main screen, as the system would when that
        // activity finishes.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals(new File(sub, "HOLIDAY2.rar").getPath(), AppHost.text(activity, R.id.rar_src));
        assertEquals(sub.getPath(), AppHost.text(activity, R.id.rar_dest));
    }
}
