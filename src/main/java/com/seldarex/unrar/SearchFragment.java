/*
 * Searches the directory passed in the "current_dir" extra for archive files whose names contain a
 * keyword, with options for case, recursion, matching directories and size bounds. startSearch
 * copies the form into fields, then a SearchTask walks the tree on a background thread and
 * publishes each hit to the UI thread, which appends it to the result list. The form and the list
 * swap visibility: Back or Home from the results cancels the task and shows the form again, and
 * from the form it closes the activity. Picking a result returns its absolute path.
 */
package com.seldarex.unrar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.seldarex.kkdrj.R;

import java.io.File;
import java.io.FilenameFilter;

public class SearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView fileList;
	private EditText searchText;
	private RadioButton searchDirRadio;
	private ScrollView searchScroll;
	private ProgressBar progressBar;
	private CheckBox includeSubdirCheck;
	private CheckBox searchSubdirCheck;
	private CheckBox caseInsensitiveCheck;
	private EditText sizeGreaterText;
	private Spinner sizeGreaterSpinner;
	private EditText sizeSmallerText;
	private ImageButton searchButton;
	private Spinner sizeSmallerUnit;
	
	private SearchTask searchTask;
	private FileListAdapter resultAdapter;
	/**
	 * Starting directory from the launching intent; it becomes the radio button's label and is
	 * read back from there when a search starts.
	 */
	private String currentDir;
	
	// Search options
	private String searchKeyword;
	/**
	 * These option fields are written on the UI thread before the task starts and read by it while
	 * it runs; minSize and maxSize are byte counts, with -1 meaning no bound.
	 */
	private boolean searchSubdirs;
	private boolean includeDirs;
	private boolean caseSensitive;
	private long minSize;
	private long maxSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_layout, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
	    super.onCreate(savedInstanceState);
	  }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		searchText = (EditText) getView().findViewById(R.id.search_txt);
		
		searchButton = (ImageButton) getView().findViewById(R.id.search_button);
		searchButton.setOnClickListener(this);
		
		searchDirRadio = (RadioButton) getView().findViewById(R.id.search_dir);
		currentDir = getActivity().getIntent().getStringExtra("current_dir");
		searchDirRadio.setText(currentDir);
		
		includeSubdirCheck = (CheckBox) getView().findViewById(R.id.include_subdir);
		searchSubdirCheck = (CheckBox) getView().findViewById(R.id.search_subdir);
		caseInsensitiveCheck = (CheckBox) getView().findViewById(R.id.case_insensitive);
		sizeGreaterText = (EditText) getView().findViewById(R.id.size_greater);
		sizeGreaterSpinner = (Spinner) getView().findViewById(R.id.size_greater_spinner);
		sizeSmallerText = (EditText) getView().findViewById(R.id.size_smaller);
		sizeSmallerUnit = (Spinner) getView().findViewById(R.id.size_smaller_spinner);
		progressBar = (ProgressBar) getView().findViewById(R.id.listing_progress);
		searchScroll = (ScrollView) getView().findViewById(R.id.search_scroll);
		
		resultAdapter = new FileListAdapter(getActivity());
		fileList = (ListView) getView().findViewById(R.id.list_file_list);
		fileList.setAdapter(resultAdapter);
		fileList.setOnItemClickListener(this);
		// If the adapter already holds results, the list is shown in place of the form.
		if (resultAdapter.getCount() > 0) {
			searchScroll.setVisibility(View.GONE);
			fileList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks the event's own key code. Any key other than Back returns false so the activity
	 * handles it, while Back is always consumed, either returning to the form or finishing the
	 * activity.
	 */
	public boolean onBackKey(int keyCode, KeyEvent event) {
		int action = event.getKeyCode();
		if (action != KeyEvent.KEYCODE_BACK)
			return false;
		
		returnToSearchForm();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			returnToSearchForm();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void returnToSearchForm() {
		// A hidden form means results are showing. cancel(false) does not interrupt the worker,
		// which stops at the next directory it enters, and clearing the adapter removes the
		// results already shown.
		if (searchScroll.getVisibility() == View.GONE) {
			if (searchTask != null)
				searchTask.cancel(false);
			searchScroll.setVisibility(View.VISIBLE);
			fileList.setVisibility(View.GONE);
			resultAdapter.clear();
		} else {
			getActivity().finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_button:
			// The list is shown before startSearch checks the keyword, so an empty keyword leaves
			// an empty results list with no search running.
			searchScroll.setVisibility(View.GONE);
			fileList.setVisibility(View.VISIBLE);
			startSearch();
			break;
		}
	}

	private void startSearch() {
		if (searchText.getText().toString().length() <= 0) {
			return;
		}
		
		// The root is read back from the radio button label, which onViewCreated set to the
		// current directory.
		File root = new File(searchDirRadio.getText().toString());
		
		// Create filter
		searchKeyword = searchText.getText().toString();
		caseSensitive = !caseInsensitiveCheck.isChecked();
		if (caseSensitive == false) {
			// Only the keyword is lowercased here; each name is lowercased during the walk, so
			// both sides are compared in lowercase.
			searchKeyword = searchKeyword.toLowerCase();
		}
		
		// Read bounds
		int pos;
		// -1 means no lower bound, and it is restored when parsing fails.
		minSize = -1;
		if (sizeGreaterText.getText().toString().length() > 0) {
			try {
				minSize = Long.parseLong(sizeGreaterText.getText().toString());
				// The spinner position picks the unit: 0 keeps bytes, 1 multiplies by 1024, 2 by
				// 1,048,576 and 3 by 1,073,741,824. For example, "5" at position 2 gives 5,242,880
				// bytes.
				pos = sizeGreaterSpinner.getSelectedItemPosition();
				if (pos == 1)
					minSize *= 1024;
				else if (pos == 2)
					minSize *= 1024 * 1024;
				else if (pos == 3)
					minSize *= 1024 * 1024 * 1024;
			}
			catch (Exception e) {
				minSize = -1;
				e.printStackTrace();
			}
		}
		// Parsed the same way as the lower bound, using the second spinner.
		maxSize = -1;
		if (sizeSmallerText.getText().toString().length() > 0) {
			try {
				maxSize = Long.parseLong(sizeSmallerText.getText().toString());
				pos = sizeSmallerUnit.getSelectedItemPosition();
				if (pos == 1)
					maxSize *= 1024;
				else if (pos == 2)
					maxSize *= 1024 * 1024;
				else if (pos == 3)
					maxSize *= 1024 * 1024 * 1024;
			}
			catch (Exception e) {
				maxSize = -1;
				e.printStackTrace();
			}
		}
		searchSubdirs = searchSubdirCheck.isChecked();
		includeDirs = includeSubdirCheck.isChecked();

		// A new task is created for each search, since an AsyncTask instance can be executed only
		// once.
		searchTask = new SearchTask();
		searchTask.execute(root);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns the chosen path as "extra_archive_name" with RESULT_OK and closes the search.
		File file = resultAdapter.getFile(position);
		Intent intent = new Intent();
		intent.putExtra("extra_archive_name", file.getAbsolutePath());
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/* Find only supported files */
	private class ArchiveFileFilter implements FilenameFilter {
		private String extension = null;
		
		public ArchiveFileFilter(String ext) {
			extension = ext;
		}
		
		/**
		 * Accepts every directory so the walk can descend, plus names ending in the given
		 * extension or ".zip". The endsWith checks are case-sensitive, so "A.RAR" is rejected.
		 * With a null extension only directories pass.
		 */
		@Override
		public boolean accept(File dir, String filename) {
			File f = new File(dir, filename);
			if (f.isDirectory()) {
				return true;
			} else if (extension != null) {
				if (filename.endsWith(extension)) {
					return true;
				} else {
					if (filename.endsWith(".zip")) {
						return true;
					} else {
						return false;
					}
				}
			}
			return false;
		}
		
	}
	
	private class SearchTask extends AsyncTask<File, File, Boolean> {
		ArchiveFileFilter resultFilter;
		
		public SearchTask() {
			resultFilter = new ArchiveFileFilter(".rar");
		}
		
		/**
		 * Depth-first recursion. Cancellation is checked only on entering a directory, so a cancel
		 * stops the walk at the next directory. A null from listFiles, as for an unreadable
		 * directory, skips that directory.
		 */
		private void searchDirectory(File dir) {
			if (isCancelled()) {
				return;
			}
			
			File[] files = dir.listFiles(resultFilter);
			if (files != null) {
				for (File f: files) {
					if (f.isDirectory()) {
						// A directory is reported only on a name match while includeDirs is set,
						// and descended into only while searchSubdirs is set; without that, only
						// the root's direct children are examined.
						if (includeDirs) {
							String filename = f.getName();
							if (caseInsensitiveCheck.isChecked())
								filename = filename.toLowerCase();
							if (filename.contains(searchKeyword)) {
								publishProgress(f);
							}
						}
						if (searchSubdirs) {
							searchDirectory(f);
						}
					} else if (f.isFile()) {
						String filename = f.getName();
						if (caseInsensitiveCheck.isChecked())
							filename = filename.toLowerCase();
						// A bound of 0 or less is not applied, and both bounds are inclusive, so a
						// file of exactly minSize bytes passes.
						if (filename.contains(searchKeyword)) {
							// Apply the size bounds, when set
							if (minSize > 0 && f.length() < minSize)
								continue;
							if (maxSize > 0 && f.length() > maxSize)
								continue;
							publishProgress(f);
						}
					}
				}
			}
		}
		
		/**
		 * Called on the UI thread through onProgressUpdate; only the first element is added, and
		 * searchDirectory always publishes one file at a time.
		 */
		protected void addResult(File... file) {
			if (file[0] != null) {
				resultAdapter.addFile(file[0]);
			}
		}
		
		protected Boolean runSearch(File... path) {
			searchDirectory(path[0]);
			return true;
		}
		
		protected void onSearchDone(Boolean result) {
			progressBar.setVisibility(View.GONE);
			DebugLog.debug("Search Done.");
		}

	    protected void hideProgress(Boolean result) {
	    	progressBar.setVisibility(View.GONE);
	    }

	    @Override
	    protected Boolean doInBackground(File... path) {
	      return runSearch(path);
	    }

	    @Override
	    protected void onCancelled(Boolean result) {
	      // After a cancel, AsyncTask calls this instead of onPostExecute, so only the progress
	      // bar is hidden and the completion log is skipped.
	      hideProgress(result);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	      onSearchDone(result);
	    }

	    @Override
	    protected void onPreExecute() {
	    	// Shown on the UI thread before the walk starts; completion and cancellation both hide
	    	// it again.
	    	progressBar.setVisibility(View.VISIBLE);
	    }

	    @Override
	    protected void onProgressUpdate(File... progress) {
	      addResult(progress);
	    }
	}
}
