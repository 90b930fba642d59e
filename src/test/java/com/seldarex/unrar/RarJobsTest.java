/*
 * Runs RAR jobs end to end: the main screen's fields and buttons queue a start command, AppHost
 * hands it to the bound SimpleUnrarService, and the test waits on the progress screen's "Completed
 * in" text. A status holding "(" means the run ended failed or canceled, so clean runs are checked
 * by its absence. Prompts for a password, an existing file or a missing volume appear as views in
 * the activity; helpers wait for them to be inflated, fill them in and press OK or Cancel while
 * the worker thread waits. Other tests cover archive details and comments after Browse, extracting
 * a selection chosen in ArchiveBrowserList, and the storage permission request.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** RAR archives' details, extraction and prompts, from the app's own screens through SimpleUnrarService. */
@RunWith(RobolectricTestRunner.class)
public class RarJobsTest {

    /**
     * Relative to the working directory, like the fixture path in OpenFromAppTest; fixture() makes
     * each entry absolute before it goes into a field.
     */
    private static final File FIXTURES = new File("../shared/fixtures");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SimpleUnrarService service;
    private SimpleUnrarActivity activity;
    private File dest;

    /**
     * Storage is granted and the service bound before the activity starts; every extraction writes
     * into the fresh folder out.
     */
    @Before
    public void openMainScreen() throws Exception {
        AppHost.grantStorage();
        service = AppHost.bindService();
        activity = Robolectric.setupActivity(SimpleUnrarActivity.class);
        dest = temp.newFolder("out");
    }

    private String fixture(String name) {
        return new File(FIXTURES, name).getAbsolutePath();
    }

    /**
     * Reads are relative to dest and decoded as UTF-8, so line endings stay as stored, e.g.
     * "file2\r\n".
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dest, path).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String path, String content) throws Exception {
        Files.write(new File(dest, path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the final status text, e.g. "Completed in ... (canceled)" for a canceled run.
     */
    private String extract(String archive) throws Exception {
        AppHost.clickExtract(activity, archive, dest.getPath());
        AppHost.deliverStartCommand(service);
        return AppHost.waitForCompletion(activity);
    }

    /**
     * Prompt views exist only while the prompt is up, so a non-null lookup means the worker thread
     * is waiting for an answer.
     */
    private void waitForView(int id) throws Exception {
        AppHost.waitUntil(() -> activity.findViewById(id) != null);
    }

    private void extractUntilPrompt(String archive, int promptView) throws Exception {
        // Absolute paths, such as a copy in a temp folder, are used as given; bare names are taken
        // from the fixtures folder.
        AppHost.clickExtract(activity, new File(archive).isAbsolute() ? archive : fixture(archive), dest.getPath());
        AppHost.deliverStartCommand(service);
        waitForView(promptView);
    }

    /** Starts the second extraction of rar4-stored.rar and waits for its first file-exists prompt. */
    private void extractStoredAgain() throws Exception {
        // The first run must end clean, so both files exist when the second run starts.
        assertFalse(extract(fixture("rar4-stored.rar")).contains("("));
        // Changing both files to "old" lets later checks tell a skipped file from an overwritten
        // one.
        write("FILE1.TXT", "old");
        write("FILE2.TXT", "old");
        // OK dismisses the finished progress screen so Extract can be clicked again.
        activity.findViewById(R.id.dialogButtonOK).performClick();
        AppHost.clickExtract(activity, fixture("rar4-stored.rar"), dest.getPath());
        AppHost.deliverStartCommand(service);
        // Waiting for FILE1.TXT in the text makes sure the first prompt is the one answered.
        AppHost.waitUntil(() -> AppHost.text(activity, R.id.file_exists_text).contains("FILE1.TXT"));
    }

    /**
     * The spinner positions are used as the prompt offers them: 0 overwrites and 1 skips, as the
     * tests' notes say.
     */
    private void answerFileExists(int position) {
        ((Spinner) activity.findViewById(R.id.exists_choise)).setSelection(position);
        activity.findViewById(R.id.dialogButtonOK).performClick();
    }

    /** Browse, with the fixtures as the default path, and a tap on the archive. */
    private void pickThroughBrowse(String name) throws Exception {
        // commit() writes synchronously, so the picker opens in the fixtures folder.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("default_home_path", FIXTURES.getAbsolutePath()).commit();
        activity.findViewById(R.id.browse_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.list_view);
        // Every entry with a matching name is tapped; tapping an archive ends the picker with it
        // as the result.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((File) list.getAdapter().getItem(i)).getName().equals(name))
                shadowOf(list).performItemClick(i);
        // The picker's result is delivered by hand, which fills both fields and starts loading
        // details.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @Test
    public void pickedSolidArchiveShowsItsDetails() throws Exception {
        pickThroughBrowse("rar4-solid.rar");
        AppHost.waitUntil(() -> AppHost.text(activity, R.id.details_view).contains("Solid archive"));
        String details = AppHost.text(activity, R.id.details_view);
        assertTrue(details, details.contains("File: rar4-solid.rar"));
        // Details list whether the archive has a lock and a recovery record; this fixture has
        // neither.
        assertTrue(details, details.contains("Lock: absent"));
        assertTrue(details, details.contains("Recovery record: absent"));
    }

    @Test
    public void pickedArchiveShowsItsCommentAndTheNextOneNone() throws Exception {
        pickThroughBrowse("rar4-comment.rar");
        AppHost.waitUntil(() -> AppHost.text(activity, R.id.details_view).contains("File: rar4-comment.rar"));
        // The comment view shows the archive's comment after a "Comment:" line.
        assertEquals("Comment:\nHoliday photos, 2026", AppHost.text(activity, R.id.comment_view));
        // The comment must also be laid out and fully visible after scrolling.
        AppHost.assertShown(activity, R.id.comment_view);

        pickThroughBrowse("rar4-stored.rar");
        AppHost.waitUntil(() -> AppHost.text(activity, R.id.details_view).contains("File: rar4-stored.rar"));
        // Picking an archive without a comment must clear the earlier one; "" also covers the view
        // being gone.
        assertEquals("", AppHost.text(activity, R.id.comment_view));
    }

    @Test
    public void extractsAllEntriesWithFolders() throws Exception {
        // Folders inside the archive are created under dest, so the nested path can be read back.
        String status = extract(fixture("rar4-nested-folders.rar"));
        assertFalse(status, status.contains("("));
        assertEquals("Short text for example", read("files/test/short-text.txt"));
        // At a clean end the progress text shows the full 100%.
        assertEquals("100%", AppHost.text(activity, R.id.extract_progress_text));
    }

    @Test
    public void crcErrorIsReportedAndTheBrokenFileDeleted() throws Exception {
        // This fixture has a bad checksum in FILE1.TXT only, so the run ends with the error
        // suffix.
        String status = extract(fixture("rar4-data-crc-error.rar"));
        assertTrue(status, status.endsWith("(failed or with errors)"));
        assertEquals("CRC error in FILE1.TXT.", AppHost.text(activity, R.id.current_error));
        // By default the broken file is deleted, while FILE2.TXT beside it is extracted intact.
        assertFalse(new File(dest, "FILE1.TXT").exists());
        assertEquals("file2\r\n", read("FILE2.TXT"));
    }

    @Test
    public void brokenFileIsKeptWhenTicked() throws Exception {
        // Browse fills the destination with the fixtures folder, so dest is set afterwards to keep
        // the output out of the fixtures.
        pickThroughBrowse("rar4-data-crc-error.rar");
        // Ticking the box keeps files that fail their check instead of deleting them.
        activity.findViewById(R.id.broken_check).performClick();
        ((EditText) activity.findViewById(R.id.rar_dest)).setText(dest.getPath());
        activity.findViewById(R.id.extract_button).performClick();
        AppHost.deliverStartCommand(service);
        assertTrue(AppHost.waitForCompletion(activity).endsWith("(failed or with errors)"));
        // The kept FILE1.TXT holds the damaged data as extracted, not the intact text.
        assertEquals("fiEe1\r\n", read("FILE1.TXT"));
    }

    /** Extracts a fixture whose password is "junrar", answering the one prompt it should show. */
    private void extractWithOnePasswordPrompt(String archive, String prompt) throws Exception {
        // The prompt waits for a password, so the run cannot finish until it is answered.
        extractUntilPrompt(archive, R.id.password_text);
        assertEquals(prompt, AppHost.text(activity, R.id.file_name_tv));
        ((EditText) activity.findViewById(R.id.password_text)).setText("junrar");
        activity.findViewById(R.id.dialogButtonOK).performClick();

        // Completion without a second prompt shows the password was asked only once; another
        // prompt would block until waitUntil times out.
        String status = AppHost.waitForCompletion(activity);
        // A clean status also shows the password was accepted.
        assertFalse(status, status.contains("("));
        assertEquals("file1\n", read("file1.txt"));
    }

    @Test
    public void passwordPromptExtractsEncryptedFile() throws Exception {
        extractWithOnePasswordPrompt("rar4-file-password-junrar.rar",
                "File file1.txt in rar4-file-password-junrar.rar needs a password.");
    }

    @Test
    public void encryptedHeadersAskForThePasswordOnce() throws Exception {
        // With encrypted headers the archive itself asks first, and the prompt names the archive
        // instead of a file.
        extractWithOnePasswordPrompt("rar4-headers-encrypted-junrar.rar",
                "Archive rar4-headers-encrypted-junrar.rar needs a password.");
    }

    @Test
    public void cancelledPasswordPromptEndsAsCanceled() throws Exception {
        // Cancelling the password prompt ends the whole run, and no partial file is left.
        extractUntilPrompt("rar4-file-password-junrar.rar", R.id.password_text);
        activity.findViewById(R.id.dialogButtonCancel).performClick();

        assertTrue(AppHost.waitForCompletion(activity).endsWith("(canceled)"));
        assertFalse(new File(dest, "file1.txt").exists());
    }

    @Test
    public void fileExistsPromptSkipsOrOverwrites() throws Exception {
        extractStoredAgain();
        // Skipping FILE1.TXT must keep its "old" content.
        answerFileExists(1); // Skip
        // The second prompt shows only after the first is answered, so this waits for it before
        // answering.
        AppHost.waitUntil(() -> AppHost.text(activity, R.id.file_exists_text).contains("FILE2.TXT"));
        answerFileExists(0); // Overwrite

        assertFalse(AppHost.waitForCompletion(activity).contains("("));
        // FILE1.TXT was skipped and still holds "old", while FILE2.TXT was overwritten with the
        // archive's text.
        assertEquals("old", read("FILE1.TXT"));
        assertEquals("file2\r\n", read("FILE2.TXT"));
    }

    @Test
    public void cancelDuringRarExtractionEndsAsCanceled() throws Exception {
        extractStoredAgain();
        // Overwrite lets the run continue, and the progress screen comes back.
        answerFileExists(0);
        // Cancel is pressed only once the progress views exist again, so it cancels the running
        // extraction and not a prompt.
        waitForView(R.id.total_progress);
        activity.findViewById(R.id.dialogButtonCancel).performClick();

        assertTrue(AppHost.waitForCompletion(activity).endsWith("(canceled)"));
        // FILE2.TXT still holds "old", so the run stopped before it was replaced.
        assertEquals("old", read("FILE2.TXT"));
        // The canceled run is stored as the newest recent item, with status 3.
        assertEquals(3, new RecentFileStore(activity).getRecentItems(10).get(0).getStatus());
    }

    @Test
    public void missingVolumeIsAskedFor() throws Exception {
        // The first volume is copied alone into a new folder, so the next volume cannot be found
        // beside it and must be asked for.
        File alone = temp.newFolder("alone");
        File first = new File(alone, "test-documents.part1.rar");
        Files.copy(new File(fixture("test-documents.part1.rar")).toPath(), first.toPath());
        extractUntilPrompt(first.getPath(), R.id.next_volume_src);
        // The prompt names the volume it needs, part2.
        assertTrue(AppHost.text(activity, R.id.next_volume_file).contains("test-documents.part2.rar"));
        ((EditText) activity.findViewById(R.id.next_volume_src)).setText(fixture("test-documents.part2.rar"));
        activity.findViewById(R.id.dialogButtonOK).performClick();

        String status = AppHost.waitForCompletion(activity);
        assertFalse(status, status.contains("("));
        // All nine entries come out, and the two sizes show files spanning both volumes were
        // joined completely.
        assertEquals(9, dest.list().length);
        assertEquals(34824, new File(dest, "testPDF.pdf").length());
        assertEquals(16384, new File(dest, "testPPT.ppt").length());
    }

    /** Ticks the browser's first entry, taps Extract selected and returns the start command it leads to. */
    private Intent extractFirstEntry(ArchiveBrowserList browser, Intent open) {
        // Row views are needed to tick a checkbox, so populateItems creates them before
        // getChildAt(0).
        ListView list = browser.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.browser_file_selected)).setChecked(true);
        browser.findViewById(R.id.extract_selected_button).performClick();
        // The browser finishes with RESULT_OK, and its result intent carries the selection.
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // Delivering the result to the main screen with the original open intent makes it queue
        // the service command returned next.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        return AppHost.nextStartCommand();
    }

    @Test
    public void browserOpensFoldersShowsInfoAndExtractsSelection() throws Exception {
        ((EditText) activity.findViewById(R.id.rar_src)).setText(fixture("rar4-nested-folders.rar"));
        ((EditText) activity.findViewById(R.id.rar_dest)).setText(dest.getPath());
        // List opens ArchiveBrowserList for the archive in the source field.
        activity.findViewById(R.id.list_button).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArchiveBrowserList browser = Robolectric.buildActivity(ArchiveBrowserList.class, open).setup().get();
        ListView list = browser.findViewById(R.id.list_view);
        // At the root this archive holds only the folder files, so one entry means the listing has
        // loaded.
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // Opening a folder changes the shown path and then the list; each is awaited, since
        // listing happens off the main thread.
        AppHost.waitUntil(() -> AppHost.text(browser, R.id.current_dir).endsWith("/files"));
        AppHost.waitUntil(() -> ((ExtendedFileInfo) list.getAdapter().getItem(0)).name.equals("test"));
        // Back moves up to the root, where files is again the first entry.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.waitUntil(() -> ((ExtendedFileInfo) list.getAdapter().getItem(0)).name.equals("files"));
        shadowOf(list).performItemClick(0);
        AppHost.waitUntil(() -> ((ExtendedFileInfo) list.getAdapter().getItem(0)).name.equals("test"));
        // The second tap, inside files, opens test, whose only entry is short-text.txt.
        shadowOf(list).performItemClick(0);
        AppHost.waitUntil(() -> ((ExtendedFileInfo) list.getAdapter().getItem(0)).name.equals("short-text.txt"));

        shadowOf(browser).clickMenuItem(R.id.menu_show_info);
        Dialog info = ShadowDialog.getLatestDialog();
        String infoText = ((TextView) info.findViewById(R.id.rar_info_detail)).getText().toString();
        // The info is for the whole archive, not the open folder: one file, two folders, and 22
        // bytes packed and unpacked, so the file is stored uncompressed.
        assertTrue(infoText, infoText.startsWith("Files: 1, folders: 2\nPacked size: 22 (22 B)\nUnpacked size: 22 (22 B)"));

        Intent command = extractFirstEntry(browser, open);
        // The selection is passed as a path from the archive root, not just the file name.
        assertArrayEquals(new String[]{"files/test/short-text.txt"}, command.getStringArrayExtra("ARCHIVE_INFO_SELECTED_FILES"));
        // Start id 2 follows the ids used before; the command goes straight to the service instead
        // of through deliverStartCommand.
        service.onStartCommand(command, 0, 2);
        AppHost.waitForCompletion(activity);
        assertEquals("Short text for example", read("files/test/short-text.txt"));
    }

    @Test
    public void extractSelectedGoesToTheTypedDestination() throws Exception {
        // Browse sets the destination to the fixtures folder, which the typed path below must
        // replace.
        pickThroughBrowse("rar4-nested-folders.rar");
        EditText destField = activity.findViewById(R.id.rar_dest);
        // The destination field must take long clicks, so it is handled and not ignored.
        assertTrue(destField.performLongClick());
        destField.setText(dest.getPath());
        activity.findViewById(R.id.list_button).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArchiveBrowserList browser = Robolectric.buildActivity(ArchiveBrowserList.class, open).setup().get();
        ListView list = browser.findViewById(R.id.list_view);
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 1);
        Intent command = extractFirstEntry(browser, open);
        // The command carries the path typed last, not the folder Browse filled in.
        assertEquals(dest.getPath(), command.getStringExtra("ARCHIVE_INFO_DEST_NAME"));
        service.onStartCommand(command, 0, 2);
        AppHost.waitForCompletion(activity);
        assertEquals("Short text for example", read("files/test/short-text.txt"));
    }

    /** Extract without storage access, OK on the dialog, and the system's answer to the request. */
    private void extractAskingForStorage(boolean allow) {
        // Taking both storage permissions away makes Extract ask for them instead of starting the
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.clickExtract(activity, fixture("rar4-stored.rar"), dest.getPath());
        // The positive button of the explanation dialog leads on to the system request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the permission request as an activity started for result, with the
        // requested names as an extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting before building the results makes checkSelfPermission report them as granted.
        if (allow)
            AppHost.grantStorage();
        // Each result is read from the permission's real state, so the answer matches what was
        // granted or denied.
        int[] results = new int[asked.length];
        for (int i = 0; i < results.length; i++)
            results[i] = activity.checkSelfPermission(asked[i]);
        // The reply is delivered in the same form the system's permission screen returns it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void storageAllowedAfterExtractGoesOnToExtract() throws Exception {
        extractAskingForStorage(false);
        assertEquals("Simple Unrar can't write on your external storage. Operation will not continue.",
                ShadowToast.getTextOfLatestToast());
        // After a refusal no command is queued, so the service never starts.
        assertNull(AppHost.nextStartCommand());

        // A second Extract asks again, and granting this time lets the queued command extract the
        // archive.
        extractAskingForStorage(true);
        AppHost.deliverStartCommand(service);
        AppHost.waitForCompletion(activity);
        assertEquals("file1\r\n", read("FILE1.TXT"));
    }
}
