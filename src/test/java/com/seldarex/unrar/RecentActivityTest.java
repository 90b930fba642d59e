/*
 * Inserts twelve rows straight into the recent-items table, then opens RecentActivity and checks
 * two things: the list holds ten rows, and the first three show the newest archives with their
 * destination, status text and formatted time.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldarex.kkdrj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The recent list shows the stored rows, newest first, at most ten. */
@RunWith(RobolectricTestRunner.class)
public class RecentActivityTest {

    @Test
    public void listsNewestTenWithStatusAndDate() {
        SQLiteDatabase db = new RecentFileStore(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Twelve rows with rising instime, so rows 0 and 1 fall outside a ten-row list; arcstat
        // cycles through 1, 2 and 3 (i = 11 gives 1 + 11 % 3 = 3).
        for (int i = 0; i < 12; i++) {
            ContentValues values = new ContentValues();
            values.put("srcpath", "archive" + i + ".zip");
            values.put("dstpath", "/sdcard/out" + i);
            values.put("arcstat", 1 + i % 3);
            // instime is in seconds, and the rows are one minute apart.
            values.put("instime", 1700000000L + i * 60);
            db.insert("recent_items", null, values);
        }
        db.close();

        RecentActivity activity = Robolectric.setupActivity(RecentActivity.class);
        ListView list = activity.findViewById(R.id.recent_list);
        assertEquals(10, list.getAdapter().getCount());

        String[] statuses = {"(Success)", "(failed or with errors)", "(canceled)"};
        for (int row = 0; row < 3; row++) {
            // Row 0 must be the newest insert, i = 11, then i = 10 and i = 9.
            int i = 11 - row;
            View view = list.getAdapter().getView(row, null, list);
            assertEquals("archive" + i + ".zip", ((TextView) view.findViewById(R.id.recent_list_heading)).getText().toString());
            assertEquals("/sdcard/out" + i, ((TextView) view.findViewById(R.id.recent_list_dst)).getText().toString());
            // The stored seconds are multiplied by 1000 for Date; the expected text uses the JVM's
            // default locale and time zone.
            String date = new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date((1700000000L + i * 60) * 1000));
            // statuses[i % 3] lines up with arcstat 1 + i % 3: for i = 11, arcstat 3 gives
            // "(canceled)", and for i = 9, arcstat 1 gives "(Success)".
            assertEquals(statuses[i % 3] + " | " + date,
                    ((TextView) view.findViewById(R.id.recent_list_status)).getText().toString());
        }
    }
}
