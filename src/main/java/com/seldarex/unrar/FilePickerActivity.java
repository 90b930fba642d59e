/*
 * Lets the user walk the file system, starting from the settings home path or the "file_path"
 * extra. Tapping a file returns its absolute path as "file_path"; with the "pick_directory" extra,
 * the OK button returns the current folder instead. refreshList rebuilds the shared files list
 * shown by the adapter, keeping entries that pass FilterByExtension and the hidden-file rule,
 * directories first. It then puts a "|^" placeholder at index 0 whenever a parent exists, and
 * onItemClick treats that row as the way up. onResume makes sure read-storage permission is
 * granted before listing, and onRequestPermissionsResult lists once it is.
 */
package com.seldarex.unrar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.seldarex.kkdrj.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilePickerActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * File-name suffixes matched with endsWith. onCreate sets an empty array unless the
	 * "accepted_file_extensions" extra is given, and with no suffixes only directories get listed.
	 */
	protected String[] acceptedExtensions;
	protected File currentDir;
	private Button okButton;
	private Button cancelButton;
	private ListView listView;
	private TextView currentDirText;

	protected FilePickerAdapter fileListAdapter;
	/**
	 * The list handed to the adapter in onCreate; refreshList clears and refills this same
	 * instance, then notifies the adapter.
	 */
	protected ArrayList<File> files;
	protected boolean showHiddenFiles;

	public FilePickerActivity() {
		showHiddenFiles = false;
	}

	/**
	 * Rebuilds the listing of currentDir and updates the path label. It runs on every navigation,
	 * after a folder is created, on resume and when permission is granted.
	 */
	protected void refreshList() {
		currentDirText.setText(currentDir.getAbsolutePath());
		files.clear();

		FilterByExtension filterByExtension = new FilterByExtension(acceptedExtensions);
		File[] listedFiles = currentDir.listFiles(filterByExtension);
		// listFiles returns null when the directory can't be read, which leaves only the parent
		// placeholder, if any.
		if (listedFiles != null && listedFiles.length > 0) {
			for (File file : listedFiles) {
				//if file is not hidden (or showHiddenFiles is true)
				if (!file.isHidden() || showHiddenFiles) {
					files.add(file);  //add to list of files
				}
			}

			// Sorting happens before the placeholder is added, so the placeholder stays at index
			// 0.
			Collections.sort(files, new FileComparator());
		}



		// Placeholder entry that leads to the parent directory
		if (currentDir.getParent() != null) {
			// With currentDir "/", getParent() is null and nothing is added. onItemClick checks
			// the same condition, so position 0 is then a real entry.
			files.add(0, new File("|^"));
		}

		fileListAdapter.notifyDataSetChanged();  //tell the list that data set has changed
	}

	/**
	 * Asks for a folder name and tries to create it inside currentDir. Whatever the outcome, the
	 * non-cancelable dialog then swaps the input for a message and hides OK, so only the cancel
	 * button can close it.
	 */
	public void showCreateFolderDialog() {
		final Dialog dialog = new Dialog(FilePickerActivity.this);
		dialog.setContentView(R.layout.new_directory_layout);

		dialog.setTitle(R.string.enter_folder_name);
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		dialog.setCancelable(false);

		final EditText dirNameText = (EditText) dialog.findViewById(R.id.dir_name);
		final TextView message = (TextView) dialog.findViewById(R.id.message);
		final Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// The name is trimmed, so " Photos " targets currentDir/Photos. File.mkdir creates
				// a single level only.
				File dir = new File(currentDir, dirNameText.getText().toString().trim());
				if (!dir.exists()) {
					if (dir.mkdir()) {
						dialog.setTitle(R.string.success_msg_title);
						message.setText(getString(R.string.success_msg_mkdir));
						dirNameText.setVisibility(View.GONE);
						message.setVisibility(View.VISIBLE);
						okButton.setVisibility(View.INVISIBLE);
						// On success, the cancel button is relabelled as OK and the list is
						// refreshed so the new folder appears.
						cancelButton.setText(getString(R.string.ok_button));
						refreshList();
					} else {
						dialog.setTitle(R.string.error_txt);
						message.setText(getString(R.string.error_msg_mkdir));

						dirNameText.setVisibility(View.GONE);
						message.setVisibility(View.VISIBLE);
						okButton.setVisibility(View.INVISIBLE);
					}
				} else {
					dialog.setTitle(R.string.error_txt);
					message.setText(getString(R.string.error_msg_dir_exists));

					dirNameText.setVisibility(View.GONE);
					message.setVisibility(View.VISIBLE);
					okButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		dialog.show();
	}

	/**
	 * OK returns currentDir's absolute path as "file_path". Cancel finishes without setResult, so
	 * the caller gets RESULT_CANCELED. Clicks from any other view are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialogButtonOK) {
			Intent intent = new Intent();
			intent.putExtra("file_path", currentDir.getAbsolutePath());
			setResult(RESULT_OK, intent);
		} else if (v.getId() != R.id.dialogButtonCancel) {
			return;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(SettingsActivity.getThemeResId(this));
		super.onCreate(savedInstanceState);
		SettingsActivity.applyLanguage(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(R.layout.file_picker_empty_view, null));

		setTitle(R.string.file_picker);

		// Obtain the shared Tracker instance.
		SimpleUnrarApplication application = (SimpleUnrarApplication) getApplication();
		application.getTracker(SimpleUnrarApplication.TrackerId.APP_TRACKER);

		currentDirText = (TextView)findViewById(R.id.current_dir);

		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(FilePickerActivity.this);

		View view = inflater.inflate(R.layout.picker_no_item, null);
		listView.setEmptyView(view);

		currentDir = new File(SettingsActivity.getDefaultHomePath(this));
		files = new ArrayList<>();
		fileListAdapter = new FilePickerAdapter(FilePickerActivity.this, files);
		listView.setAdapter(fileListAdapter);
		acceptedExtensions = new String[0];

		if (getIntent().hasExtra("file_path")) {
			currentDir = new File(getIntent().getStringExtra("file_path"));
		}

		if (getIntent().hasExtra("show_hidden_files")) {
			showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
		}

		if (getIntent().hasExtra("accepted_file_extensions")) {
			ArrayList<String> temp = getIntent().getStringArrayListExtra("accepted_file_extensions");
			acceptedExtensions = new String[temp.size()];
			acceptedExtensions = temp.toArray(acceptedExtensions);
		}

		okButton = (Button) findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(this);

		// With "pick_directory", the OK button stays to return the current folder. Otherwise it is
		// hidden, and only tapping a file ends the picker with a result.
		if (getIntent().hasExtra("pick_directory")) {
			findViewById(R.id.file_picker_directory).setVisibility(View.VISIBLE);
			setTitle(R.string.select_dir_txt);
		} else {
			findViewById(R.id.file_picker_directory).setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_picker_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When a parent exists, position 0 is the placeholder and moves up one level. Any other row is
	 * a real File: a regular file is returned as "file_path" with RESULT_OK and closes the picker,
	 * and anything else becomes the new currentDir.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if ((position == 0) && (currentDir.getParent() != null)) {
			currentDir = currentDir.getParentFile();
			refreshList();

		} else {
			File file = (File) listView.getItemAtPosition(position);

			if (file.isFile()) {
				Intent intent = new Intent();
				intent.putExtra("file_path", file.getAbsolutePath());
				setResult(RESULT_OK, intent);
				finish();
			} else {
				currentDir = file;
				refreshList();
			}
		}
	}

	/**
	 * Back goes up one folder until currentDir has no parent; only then does the key get the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (currentDir.getParent() != null)) {
			currentDir = currentDir.getParentFile();
			refreshList();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_create_folder)
			showCreateFolderDialog();
		return super.onOptionsItemSelected(item);
	}


	/**
	 * The create-folder item is hidden unless the picker was opened with "pick_directory".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (!getIntent().hasExtra("pick_directory")) {
			menu.findItem(R.id.menu_create_folder).setVisible(false);
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 145 is the request code sent from onResume. The list loads only when both read and write
		// storage were granted; otherwise a toast says storage can't be read.
		if (requestCode == 145) {
			if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				refreshList();
			} else {
				Toast.makeText(this, "Simple Unrar can't read from external storage.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On Android 6.0 and later, listing waits for read-storage permission; below that, or once
		// it is granted, every resume refreshes the list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When no rationale is due, an explanation dialog comes first and the request is sent
			// from its OK button; its Cancel sends no request.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(this).setMessage("You need to give access to external storage.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(FilePickerActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 145);
							}
						})
						.setNegativeButton("Cancel", null)
						.create()
						.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
						145);
			}
		} else {
			refreshList();
		}
	}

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

	/**
	 * Orders directories before files, and otherwise by name ignoring case. For example, folder
	 * "zip" sorts before file "A.rar", and "a.rar" sorts before "B.rar".
	 */
	private class FileComparator implements Comparator {
		public int compareFiles(File left, File right) {
			if (left == right) {
				return 0;
			}

			//Directories come before files
			if (left.isDirectory() && right.isFile()) {
				return -1;
			}
			if (left.isFile() && right.isDirectory()) {
				return 1;
			}

			//Otherwise order by name, ignoring case
			return left.getName().compareToIgnoreCase(right.getName());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return this.compareFiles((File) o1, (File) o2);
		}
	}

	/**
	 * Keeps every directory, plus any file whose name ends with one of the suffixes. Matching is
	 * case-sensitive, so ".rar" accepts "a.rar" but not "a.RAR" or "a.rar.bak".
	 */
	private class FilterByExtension implements FilenameFilter {
		private String[] extensions;

		public FilterByExtension(String[] extensions) {
			this.extensions = extensions;
		}

		@Override
		public boolean accept(File dir, String name) {
			// Each name is turned into a File under dir so that isDirectory can check it on disk.
			File temp = new File(dir, name);

			//Directories are always accepted
			if (temp.isDirectory()) {
				return true;
			} else {
				//Filter by file extensions if it was provided.
				  if (extensions != null && extensions.length > 0) {
					for (int i = 0; i < extensions.length; i++) {
						if (name.endsWith(extensions[i])) {
							return true;  //Filename ends with this extension
						}
					}
				}
				return false;  //Return false otherwise
			}
		}
	}
}
