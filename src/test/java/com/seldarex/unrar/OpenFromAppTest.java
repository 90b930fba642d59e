/*
 * Covers the main activity opened by another app with an ACTION_VIEW intent, for a plain file URI
 * and for a content URI. A nested provider serves the solid RAR fixture whatever URI it is asked
 * for, so the content case reads the same bytes as the file case. Each test grants storage and
 * binds the service first, then waits until the details view reports a solid archive, which shows
 * the archive was read. The checks then cover which path lands in the archive field and whether
 * the destination field is filled.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.seldarex.kkdrj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;

/** Another app hands the main screen an archive with a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
public class OpenFromAppTest {

    /**
     * Resolved against the working directory when the class loads, so the shared fixtures folder
     * must sit one level above the test run's directory.
     */
    private static final File SOLID = new File("../shared/fixtures/rar4-solid.rar").getAbsoluteFile();

    /** The other app: serves the fixture under a content URI. */
    public static class ArchiveProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "application/x-rar-compressed";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI and mode are ignored: every request opens the same fixture, read-only.
            return ParcelFileDescriptor.open(SOLID, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Querying, inserting, deleting and updating are not needed here, so they return null
            // or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void host() {
        AppHost.grantStorage();
        AppHost.bindService();
    }

    /**
     * Passing the VIEW intent to buildActivity makes it the activity's launch intent, as if
     * another app had started it.
     */
    private SimpleUnrarActivity open(Uri uri) throws Exception {
        SimpleUnrarActivity activity = Robolectric.buildActivity(SimpleUnrarActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // "Solid archive" appears only once the details are loaded, so the fields can be checked
        // after this returns.
        AppHost.waitUntil(() -> AppHost.text(activity, R.id.details_view).contains("Solid archive"));
        return activity;
    }

    @Test
    public void fileUriFillsBothFieldsAndLoads() throws Exception {
        SimpleUnrarActivity activity = open(Uri.fromFile(SOLID));
        // For a file URI the archive field gets the file's own path and the destination defaults
        // to the folder holding it.
        assertEquals(SOLID.getPath(), AppHost.text(activity, R.id.rar_src));
        assertEquals(SOLID.getParent(), AppHost.text(activity, R.id.rar_dest));
    }

    @Test
    public void contentUriIsCopiedToTempAndLoaded() throws Exception {
        // Registers the provider under the authority "test.archives", which the content URI below
        // uses.
        Robolectric.setupContentProvider(ArchiveProvider.class, "test.archives");
        SimpleUnrarActivity activity = open(Uri.parse("content://test.archives/solid"));
        String path = AppHost.text(activity, R.id.rar_src);
        // A content URI has no file path, so the archive is copied into the app's temp directory
        // and given a ".rar" name before loading.
        assertTrue(path, path.startsWith(new File(UnrarUtils.getTempDir(activity)).getPath()) && path.endsWith(".rar"));
        // Matching lengths show the copy ran to the end of the stream.
        assertEquals(SOLID.length(), new File(path).length());
        // With no folder to derive from a content URI, the destination stays empty.
        assertEquals("", AppHost.text(activity, R.id.rar_dest));
    }
}
