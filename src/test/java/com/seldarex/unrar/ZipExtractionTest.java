/*
 * Drives ZIP extraction from the main screen. Before each test it grants storage, binds
 * SimpleUnrarService and opens the main screen; each test then taps Extract with a generated ZIP,
 * delivers the service's start command and waits for completion. The checks cover the written
 * files, progress views, the last notification, the recent-items row and its status, and the
 * toasts for a double tap or empty fields. They also cover cancelling while the worker is blocked
 * writing to a pipe, the archive being closed afterwards, and the interstitial shown on every
 * second finished task. One test calls ZipExtractor directly to check its item counts.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.InterstitialAd;
import com.seldarex.kkdrj.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** ZIP extraction from the main screen through SimpleUnrarService. */
@RunWith(RobolectricTestRunner.class)
public class ZipExtractionTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private SimpleUnrarService service;
    private SimpleUnrarActivity activity;

    @Before
    public void openMainScreen() {
        context = RuntimeEnvironment.getApplication();
        AppHost.grantStorage();
        service = AppHost.bindService();
        activity = Robolectric.setupActivity(SimpleUnrarActivity.class);
    }

    /**
     * Without bigContent the ZIP holds three entries, a.txt, the folder docs/ and docs/b.txt; with
     * it, big.bin comes first and so is extracted first.
     */
    private File makeZip(String name, byte[] bigContent) throws Exception {
        File zip = new File(temp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (bigContent != null) {
                out.putNextEntry(new ZipEntry("big.bin"));
                out.write(bigContent);
            }
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("alpha".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("docs/"));
            out.putNextEntry(new ZipEntry("docs/b.txt"));
            out.write("beta".getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    /**
     * A null archive becomes an empty path, which leaves the source field blank for the
     * empty-field test.
     */
    private void clickExtract(File archive, String dest) {
        AppHost.clickExtract(activity, archive == null ? "" : archive.getPath(), dest);
    }

    /**
     * Reads EXTRA_TEXT of the most recently posted notification; it throws when none was posted.
     */
    private String notificationText() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Whether this process holds the file open. */
    private static boolean isOpen(File file) throws Exception {
        // Resolves each descriptor link under /proc/self/fd to its target and compares it with the
        // file, which only works where /proc exists, as on Linux.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalFile().equals(file.getCanonicalFile()))
                return true;
        return false;
    }

    @Test
    public void extractsZipWithProgressNotificationAndRecentRow() throws Exception {
        File dest = temp.newFolder("out");
        File zip = makeZip("sample.zip", null);
        // Extract tapped twice: the second command arrives before the first one's worker has begun
        clickExtract(zip, dest.getPath());
        clickExtract(zip, dest.getPath());
        // Both commands are delivered before either worker has started; the second must be refused
        // with the toast.
        AppHost.deliverStartCommand(service);
        AppHost.deliverStartCommand(service);
        assertTrue(ShadowToast.showedToast("Already a task in progress."));

        String status = AppHost.waitForCompletion(activity);
        // A status containing a parenthesis means failure or cancel, as in the recent list's
        // "(failed or with errors)" and "(canceled)". The status itself is the failure message.
        assertFalse(status, status.contains("("));
        // Once extraction ends, the process must no longer hold the archive open.
        assertFalse(isOpen(zip));
        assertEquals("alpha", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("beta", new String(Files.readAllBytes(new File(dest, "docs/b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("100%", AppHost.text(activity, R.id.extract_progress_text));
        assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.total_progress)).getProgress());
        assertTrue(notificationText().startsWith("Completed in"));
        AppHost.assertShown(activity, R.id.dialogButtonOK);

        List<RecentItem> recent = new RecentFileStore(context).getRecentItems(10);
        assertEquals(1, recent.size());
        assertEquals("sample.zip", recent.get(0).getFileName());
        assertEquals(dest.getPath(), recent.get(0).getDestination());
        // Status 1 is the one the recent list shows as "(Success)".
        assertEquals(1, recent.get(0).getStatus());
    }

    /**
     * With three entries the last progress item must read 3 of 3, so the folder entry docs/ counts
     * once, as one item like a file.
     */
    @Test
    public void directoryEntriesAreCountedOnce() throws Exception {
        File dest = temp.newFolder("out");
        ZipExtractor zip = new ZipExtractor(context, makeZip("sample.zip", null).getPath());
        zip.setDestName(dest.getPath());
        final ArchiveItem[] last = new ArchiveItem[1];
        zip.setListener(new ServiceCallback() {
            // Only onProgress keeps anything: the latest item reported.
            public boolean onProgress(ArchiveItem item) { last[0] = item; return false; }
            public String requestPassword(String archiveName) { return null; }
            public void onExtractionEnded(boolean canceled, long duration) { }
            public boolean onFileStarted(String fileName, int percent) { return false; }
            public String requestVolume(String archiveName) { return null; }
            public void onError(String message, int type) { }
            public boolean onFileExists(String name) { return false; }
            public void onReset() { }
            public void onIdle() { }
            public void onExtractionStarted() { }
        });
        zip.cancel(); // before extract: nothing to cancel yet
        zip.extract();
        assertEquals(3, last[0].getTotal());
        assertEquals(3, last[0].getCurrent());
    }

    @Test
    public void emptyFieldsGiveTheirToasts() {
        clickExtract(null, "");
        assertTrue(ShadowToast.showedToast(context.getString(R.string.select_rar_txt)));
        assertTrue(ShadowToast.showedToast(context.getString(R.string.select_dest_txt)));
        // No start command is queued when a field is empty.
        assertEquals(null, AppHost.nextStartCommand());
    }

    @Test
    public void cancelStopsRunningExtraction() throws Exception {
        File dest = temp.newFolder("out");
        // 1 << 20 is 1048576 zero bytes, more than a pipe holds, so the worker's writes to big.bin
        // block until they are read.
        File zip = makeZip("big.zip", new byte[1 << 20]);
        // The first target is a pipe, so the worker blocks in its write loop until it is read.
        File pipe = new File(dest, "big.bin");
        // mkfifo must exist on the system; exit status 0 means the named pipe now sits where
        // big.bin will be written.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        clickExtract(zip, dest.getPath());
        AppHost.deliverStartCommand(service);

        // Opening the read end blocks until the worker opens big.bin, and the first read shows the
        // worker is inside its write loop.
        try (InputStream in = new FileInputStream(pipe)) {
            in.read(new byte[4096]);
            AppHost.waitUntil(() -> activity.findViewById(R.id.dialogButtonCancel) != null);
            activity.findViewById(R.id.dialogButtonCancel).performClick();
            // Draining to end-of-file lets the blocked write return so the worker can see the
            // cancel; the loop ends when the worker closes the pipe.
            while (in.read(new byte[65536]) != -1) {
            }
        }

        assertTrue(AppHost.waitForCompletion(activity).endsWith("(canceled)"));
        // a.txt comes after big.bin, so a cancel during big.bin means a.txt is never written.
        assertFalse(new File(dest, "a.txt").exists());
        assertTrue(notificationText().endsWith("(canceled)"));
        // Status 3 is the one the recent list shows as "(canceled)".
        assertEquals(3, new RecentFileStore(context).getRecentItems(10).get(0).getStatus());
    }

    @Test
    public void everySecondFinishedTaskShowsAnInterstitial() throws Exception {
        File zip = makeZip("sample.zip", null);
        // After each task the counter must equal task % 2: 1 after the first task, then 0 after
        // the second, when it wraps.
        for (int task = 1; task <= 2; task++) {
            clickExtract(zip, temp.newFolder("out" + task).getPath());
            AppHost.deliverStartCommand(service);
            AppHost.waitForCompletion(activity);
            // The counter is read only once the service reports no running task, since the screen
            // can show completion before that.
            AppHost.waitUntil(() -> !service.isTaskRunning());
            int counter = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_task_completed", -1);
            assertEquals(task % 2, counter);
            activity.findViewById(R.id.dialogButtonOK).performClick();
            // Runs pending main-looper work so the dialog's dismissal has finished before the next
            // task starts.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // interstitialAd is private, so reflection reads it; the assertion expects the ad to be
        // loaded after the second finished task.
        Field field = SimpleUnrarService.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        assertTrue(((InterstitialAd) field.get(service)).isLoaded());
    }
}
