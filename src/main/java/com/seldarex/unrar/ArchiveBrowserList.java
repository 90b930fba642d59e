/*
 * Lets the user browse inside one archive, named by the "file_name" extra, and check entries to
 * extract; the Extract button returns their paths as "selected_files" with RESULT_OK. A RarFile
 * reads the archive and calls back into this activity as both ServiceCallback and ResultListener.
 * Password prompts, errors and idle or reset notices are posted to the UI thread before they touch
 * views. currentPath holds the slash-joined folder being shown, empty at the root, and every
 * change to it starts a background listing whose result reaches the adapter on the UI thread. The
 * ArchiveInfo passed to onResult backs the info dialog in the options menu.
 */
package com.seldarex.unrar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.seldarex.kkdrj.R;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ArchiveBrowserList extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ServiceCallback, ResultListener {

    private ListView listView;
    private Button extractButton;
    /**
     * Entries of the level currently shown. The root listing in onCreate assigns this from its
     * worker thread; later listings assign it only on the UI thread.
     */
    private ArrayList<ExtendedFileInfo> entries;

    private LinearLayout selectionBar;
    private ArchiveBrowserAdapter fileAdapter;
    /**
     * Folder inside the archive being shown, with no leading or trailing slash, e.g. "docs/img";
     * the empty string means the archive root.
     */
    private String currentPath;
    private TextView pathLabel;
    /**
     * Reader for the archive, created in onCreate; the password dialog, every listing and the path
     * label all go through it.
     */
    private ArchiveTask archiveReader;
    private ProgressBar progressBar;
    /**
     * Stays null until onResult delivers it, and while it is null the info menu item opens
     * nothing.
     */
    private ArchiveInfo archiveInfo;

    /**
     * Shows the password dialog on the UI thread and returns null at once, without waiting for
     * input. The typed password reaches the reader later through setPassword from the dialog's OK
     * button; Cancel hands over an empty password and sets the cancelled flag.
     */
    @Override
    public String requestPassword(String fileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPasswordDialog(fileName);
            }
        });
        return null;
    }

    @Override
    public void onResult(ArchiveInfo archiveInfo) {
        this.archiveInfo = archiveInfo;
    }

    /**
     * Nothing here starts an extraction, so this callback and the following file, exists,
     * extraction-end and volume callbacks do nothing and answer false or null.
     */
    @Override
    public boolean onProgress(ArchiveItem progressData) {
        return false;
    }

    @Override
    public boolean onFileStarted(String fileName, int percent) {
        return false;
    }

    @Override
    public boolean onFileExists(String fileName) {
        return false;
    }

    @Override
    public void onExtractionEnded(boolean cancelled, long duration) { }

    @Override
    public String requestVolume(String previousVolume) {
        return null;
    }

    /**
     * Shows the message as a short toast on the UI thread; errorCode is not used here.
     */
    @Override
    public void onError(final String error, final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ArchiveBrowserList.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a non-cancelable dialog, so it closes only through OK with a non-empty password or
     * through Cancel. The message names both the entry and the archive file when fileName is
     * given, and only the archive otherwise; the archive name is the last segment of
     * getArchivePath().
     */
    public void showPasswordDialog(final String fileName) {
        final Dialog dialog = new Dialog(ArchiveBrowserList.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(R.string.enter_password_txt);

        dialog.setContentView(R.layout.password_dialog_layout);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        TextView mainDesc = (TextView) dialog.findViewById(R.id.file_name_tv);

        if (fileName != null) {
            mainDesc.setText(getString(R.string.need_password_text,
                    fileName, new File(archiveReader.getArchivePath()).getName()));
        } else {
            mainDesc.setText(getString(R.string.need_password_text2,
                    new File(archiveReader.getArchivePath()).getName()));
        }

        final EditText passwordText = (EditText) dialog.findViewById(R.id.password_text);

        CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.show_password);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box shows the typed text in clear; unchecking it restores the
                // masked password input type.
                passwordText.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT :
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordText.getText().toString();

                // An empty field leaves the dialog open, so OK never sends an empty password.
                if (password == null || password.length() == 0) {
                    return;
                }

                archiveReader.setPassword(password);
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel answers the request with an empty password and also sets the reader's
                // cancelled flag before closing.
                archiveReader.setPassword("");
                archiveReader.setCancelled(true);
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Shows the bar holding the extract button while at least one adapter item is checked, and
     * removes it from the layout otherwise.
     */
    public void updateSelectionBarVisibility() {
        if (fileAdapter.hasCheckedItems()) {
            selectionBar.setVisibility(View.VISIBLE);
        } else {
            selectionBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onExtractionStarted() {

    }

    /**
     * Shows the progress bar while the reader reports idle, and onReset hides it again. Both post
     * to the UI thread and check that the bar exists, since onCreate is what finds it.
     */
    @Override
    public void onIdle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onReset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Entries marked directory are the ones onItemClick descends into, so they get a trailing
        // slash. With currentPath "docs", folder "img" gives "docs/img/" and file "a.txt" gives
        // "docs/a.txt"; at the root the empty path gives "/a.txt".
        if (v.getId() == R.id.extract_selected_button) {
            // Walks every item the adapter holds, not just the visible rows, and keeps the checked
            // ones in adapter order.
            ArrayList<String> selectedFiles = new ArrayList<>();

            String fileName;
            for (int i = 0; i < fileAdapter.getCount(); i++) {
                ExtendedFileInfo entry = (ExtendedFileInfo) fileAdapter.getItem(i);
                if (entry.checked) {
                    if (entry.directory) {
                        fileName = currentPath + "/" + entry.name + "/";
                    } else {
                        fileName = currentPath + "/" + entry.name;
                    }
                    selectedFiles.add(fileName);
                }
            }

            // The paths go back to the caller and the activity closes; no extraction happens in
            // this activity.
            Intent returnIntent = new Intent();
            returnIntent.putStringArrayListExtra("selected_files", selectedFiles);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SettingsActivity.getThemeResId(this));
        super.onCreate(savedInstanceState);
        SettingsActivity.applyLanguage(this);
        setContentView(R.layout.archive_browser_layout);
        setTitle(R.string.archive_browser);

        // Obtain the shared Tracker instance.
        SimpleUnrarApplication application = (SimpleUnrarApplication) getApplication();
        application.getTracker(SimpleUnrarApplication.TrackerId.APP_TRACKER);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(ArchiveBrowserList.this);
        extractButton = (Button) findViewById(R.id.extract_selected_button);
        extractButton.setOnClickListener(ArchiveBrowserList.this);
        selectionBar = (LinearLayout)findViewById(R.id.show_selection_extract);
        progressBar = (ProgressBar) findViewById(R.id.browse_progress);

        pathLabel = (TextView) findViewById(R.id.current_dir);
        // Browsing starts at the archive root, where the label shows only the archive name.
        currentPath = "";
        entries = new ArrayList<>();

        fileAdapter = new ArchiveBrowserAdapter(ArchiveBrowserList.this);
        listView.setAdapter(fileAdapter);

        // If RarFile cannot open the archive, the IOException is only printed; no listing starts
        // and the list stays empty.
        try {
            String fileName = getIntent().getStringExtra("file_name");
            archiveReader = new RarFile(ArchiveBrowserList.this, fileName);
            archiveReader.setResultListener(ArchiveBrowserList.this);
            archiveReader.setListener(ArchiveBrowserList.this);
            pathLabel.setText(archiveReader.getArchiveName());
            // The root listing runs off the UI thread, and the adapter is updated only inside
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    entries = archiveReader.listEntries(currentPath);
                    // The result listener is detached once the root listing returns, so the
                    // listings started by onItemClick and onKeyDown run without it.
                    archiveReader.setResultListener(null);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fileAdapter.setItems(entries);
                        }
                    });
                }
            }, "Listing file...").start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.archive_browser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only directory rows react. A tap appends the folder to currentPath: "" with "docs" gives
     * "docs", then "img" gives "docs/img", and the label shows the archive name plus "/docs/img".
     * Taps on file rows change nothing here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ExtendedFileInfo clickedEntry = (ExtendedFileInfo) fileAdapter.getItem(position);

        if (clickedEntry.directory) {
            currentPath += (currentPath.length() != 0 ? "/" : "") + clickedEntry.name;
            pathLabel.setText(archiveReader.getArchiveName() + "/" + currentPath);
            // Each listing keeps its own path and result, and one for a level already left is dropped.
            final String path = currentPath;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<ExtendedFileInfo> listed = archiveReader.listEntries(path);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (path.equals(currentPath)) {
                                entries = listed;
                                fileAdapter.setItems(entries);
                            }
                        }
                    });
                }
            }, "Listing file...").start();
        }
    }

    /**
     * Back climbs one folder by cutting at the last slash, so "docs/img" becomes "docs". "docs"
     * has no slash, so it becomes the root "", labelled as the archive name with a trailing slash.
     * At the root, the key falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentPath.length() != 0) {
                int i = currentPath.lastIndexOf('/');
                if (i != -1) {
                    currentPath = currentPath.substring(0, i);
                } else {
                    currentPath = "";
                }

                pathLabel.setText(archiveReader.getArchiveName() + "/" + currentPath);
                // Each listing keeps its own path and result, and one for a level already left is dropped.
                final String path = currentPath;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<ExtendedFileInfo> listed = archiveReader.listEntries(path);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (path.equals(currentPath)) {
                                    entries = listed;
                                    fileAdapter.setItems(entries);
                                }
                            }
                        });
                    }
                }, "Listing file...").start();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The info dialog opens only after onResult has supplied archiveInfo. The compression ratio
     * drives the progress bar and is also printed as a percentage, e.g. 42 as "42%" after the
     * label. Every item still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_show_info && archiveInfo != null) {
            final Dialog dialog = new Dialog(ArchiveBrowserList.this);
            dialog.setTitle(R.string.rar_info_dlg_title);
            dialog.setContentView(R.layout.rar_detail_info_layout);
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ProgressBar progressComp = (ProgressBar) dialog.findViewById(R.id.comp_ratio);
            TextView compRatioText = (TextView) dialog.findViewById(R.id.comp_ratio_text);
            TextView rarDetailInfo = (TextView) dialog.findViewById(R.id.rar_info_detail);

            progressComp.setProgress(archiveInfo.compressionRatio);
            compRatioText.setText(getString(R.string.compress_ratio) + archiveInfo.compressionRatio + "%");
            // The first line fills the file and folder counts into the total_files string.
            String text = getString(R.string.total_files, archiveInfo.fileCount, archiveInfo.dirCount);
            // Sizes appear both as an exact count with US digit grouping, e.g. 1234567 as
            // "1,234,567", and in UnrarUtils.formatSize form.
            text += "\n" + getString(R.string.packed_size) + NumberFormat.getNumberInstance(Locale.US).format(archiveInfo.packedSize) +
                    " (" + UnrarUtils.formatSize(archiveInfo.packedSize) + ")";

            text += "\n" + getString(R.string.unpacked_size) + NumberFormat.getNumberInstance(Locale.US).format(archiveInfo.unpackedSize) +
                    " (" + UnrarUtils.formatSize(archiveInfo.unpackedSize) + ")";

            rarDetailInfo.setText(text);

            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports the activity start to Google Analytics each time the screen becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
}
