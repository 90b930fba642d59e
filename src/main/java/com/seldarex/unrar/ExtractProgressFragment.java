/*
 * Shows extraction progress and results for the host activity. The host pushes updates through
 * updateTotalProgress, updateExtractProgress, setError and showCompletion. setError always stores
 * its values in fields, while the two progress updaters store theirs only when the matching view
 * exists. onCreateView writes the stored fields back into freshly inflated views. Button clicks go
 * back to the SimpleUnrarActivity captured in onAttach: Cancel asks it to stop, the warning button
 * re-sends its pending request, OK pops the back stack and Open hands the destination to another
 * app. onResume shows the warning button only while the activity reports a pending request above
 * 0.
 */
package com.seldarex.unrar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.kkdrj.R;

public class ExtractProgressFragment extends Fragment implements View.OnClickListener
{
    private TextView extractProgressText;
    private TextView extractFileText;
    private TextView totalProgressText;
    private ProgressBar totalProgress;
    private ProgressBar extractProgress;
    /**
     * Destination folder taken from the arguments. The open button wraps it in a File, so it must
     * be non-null by the time that button is pressed, or the File constructor throws outside the
     * catch.
     */
    private String destPath;
    /**
     * extractMessage, totalProgressMessage, percentText, totalPercent and extractPercent are
     * cached copies of what the views show, so onCreateView can restore them on a new view.
     */
    private String extractMessage;
    private String totalProgressMessage;
    private String percentText;
    private boolean completed;

    private Button okButton;
    private Button cancelButton;
    private Button warningButton;
    private TextView currentErrorText;
    private TextView totalErrorText;

    private CheckBox autoCloseCheck;
    /**
     * Stays null before onAttach, after onDetach, or when the host is not a SimpleUnrarActivity;
     * every use below checks for null first.
     */
    private SimpleUnrarActivity activity;
    private int totalPercent;
    private int extractPercent;
    /**
     * The last values passed to setError. errorCount is replaced on each call, not added to.
     */
    private String errorMessage;
    private int errorCount;
    private View rootView;
    private Button openButton;

    /**
     * archiveName is shown after the starting text; destPath becomes the data Uri of the open
     * button's intent.
     */
    public static ExtractProgressFragment newInstance (String archiveName, String destPath)
    {
        ExtractProgressFragment fragment = new ExtractProgressFragment();
        Bundle args = new Bundle();
        args.putString("ARCHIVE_NAME", archiveName);
        // The destination path is stored under "ARCHIVE_FULL_NAME", and onCreate reads it back
        // with the same key, so both places must change together.
        args.putString("ARCHIVE_FULL_NAME", destPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach (Context context)
    {
        super.onAttach (context);
        DebugLog.debug ("ExtProgFrag onAttach()");
        // Any other kind of host leaves activity null, so the warning and cancel buttons do
        // nothing.
        if (context != null && context instanceof SimpleUnrarActivity)
            activity = (SimpleUnrarActivity) context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
            String name = args.getString("ARCHIVE_NAME");
            // The name is appended with no separator: a name of a.rar gives starting_txt followed
            // directly by a.rar.
            if (name != null)
                extractMessage = getString(R.string.starting_txt) + name;
            destPath = args.getString("ARCHIVE_FULL_NAME");
        }

        // Falls back to the bare starting text when there are no arguments or no name.
        if (extractMessage == null)
            extractMessage = getString(R.string.starting_txt);
        // Baseline state before any update. The views are filled from these values, not from
        // layout defaults.
        extractPercent = 0;
        totalPercent = 0;
        totalProgressMessage = getString(R.string.total_progress_txt) + "0%";
        percentText = "0%";
        completed = false;
        errorCount = 0;
        errorMessage = null;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.unrar_progress_dialog_layout, container, false);

        DebugLog.debug("ExtProgFrag onCreateView()");

        extractProgressText = (TextView) rootView.findViewById(R.id.extract_progress_text);
        extractFileText = (TextView) rootView.findViewById(R.id.extract_progress_file);
        totalProgressText = (TextView) rootView.findViewById(R.id.total_progress_text);
        totalProgress = (ProgressBar) rootView.findViewById(R.id.total_progress);
        extractProgress = (ProgressBar) rootView.findViewById(R.id.extract_progress);
        currentErrorText = (TextView) rootView.findViewById(R.id.current_error);
        totalErrorText = (TextView) rootView.findViewById(R.id.total_error);
        autoCloseCheck = (CheckBox) rootView.findViewById(R.id.auto_close_check);
        warningButton = (Button) rootView.findViewById(R.id.warning_action);
        warningButton.setOnClickListener(this);

        // Writes the cached state back so a recreated view shows the latest stored values.
        if (extractMessage != null)
            extractFileText.setText(extractMessage);
        if (totalProgressMessage != null)
            totalProgressText.setText(totalProgressMessage);
        // The auto-close choice starts unchecked on every new view, so an earlier tick is lost
        // when the view is recreated.
        autoCloseCheck.setChecked(false);
        extractProgress.setProgress(extractPercent);
        totalProgress.setProgress(totalPercent);
        if (percentText != null)
            extractProgressText.setText(percentText);

        if (errorMessage != null)
            currentErrorText.setText(errorMessage);
        // The total error line stays at its layout text until setError has reported a count above
        // zero.
        if (errorCount > 0)
            totalErrorText.setText(getString(R.string.total_error) + errorCount);

        okButton = (Button) rootView.findViewById(R.id.dialogButtonOK);
        okButton.setOnClickListener(this);
        cancelButton = (Button) rootView.findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(this);
        openButton = (Button) rootView.findViewById(R.id.open_extracted);
        openButton.setOnClickListener(this);

        return rootView;
    }

    public void updateTotalProgress (ArchiveItem item)
    {
        // The percent is stored only while the bar exists, so updates that arrive before
        // onCreateView are not restored later.
        if (this.totalProgress != null)
        {
            // type 1 reports a percentage, otherwise a count out of a total
            if (item.getType() == 1)
                totalPercent = item.getCurrent();
            else
            {
                // Example: current 3 of total 12 gives 3/12*100 = 25. A total of 0 makes d
                // infinite, or NaN for 0/0, and the cast turns these into Integer.MAX_VALUE or 0.
                double d = ((double) item.getCurrent() / (double) item.getTotal()) * 100.0;
                totalPercent = (int) d;
            }
            this.totalProgress.setProgress(totalPercent);
        }

        if (totalProgressText != null)
        {
            // Type 1 shows the raw current value plus "%". Other types show, for example, "3 of
            // 12".
            if (item.getType() == 1)
                totalProgressMessage = getString(R.string.total_progress_txt) + item.getCurrent() + "%";
            else
                totalProgressMessage = getString(R.string.total_progress_txt) + item.getCurrent() + " of " + item.getTotal();
            totalProgressText.setText(totalProgressMessage);
        }
    }

    public void updateExtractProgress (String message, int progress)
    {
        // A null or empty message drops the whole update, including the progress value.
        if (message != null && message.length() > 0)
        {
            if (extractFileText != null)
            {
                extractMessage = message;
                extractFileText.setText(extractMessage);
            }

            if (extractProgressText != null)
            {
                // progress is neither clamped nor checked, so the text shows exactly what the
                // caller sent.
                percentText = (progress) + "%";
                extractProgressText.setText(percentText);
            }

            if (extractProgress != null)
            {
                extractPercent = progress;
                extractProgress.setProgress(extractPercent);
            }
        }
    }

    /**
     * Reads the views without null checks, so it must be called only while the views exist.
     */
    public void showCompletion (boolean cancelled, long time)
    {
        String txt = getString(R.string.complete_time) + UnrarUtils.formatDuration(time);

        // Cancellation wins over errors: a cancelled run with errors shows only the cancelled
        // note.
        if (cancelled)
            txt += " " + getString(R.string.canceled_str);
        else if (errorCount > 0)
            txt += " " + getString(R.string.failed_or_error);
        extractFileText.setText(txt);

        // Both bars are forced to 100% even when the run was cancelled.
        extractProgress.setProgress(100);
        extractProgressText.setText("100%");
        totalProgress.setProgress(100);
        totalProgressText.setText(getString(R.string.total_progress_txt) + " 100%");

        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);

        // The open button appears only for runs that were not cancelled, and only below Android N.
        // Otherwise it stays INVISIBLE and keeps its layout space.
        if (!cancelled && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            openButton.setVisibility(View.VISIBLE);
        else
            openButton.setVisibility(View.INVISIBLE);

        // With auto-close ticked, the fragment is popped and the same summary text is shown as a
        // toast. Otherwise the checkbox is hidden because it no longer applies.
        if (autoCloseCheck != null && autoCloseCheck.isChecked())
        {
            getActivity().getSupportFragmentManager().popBackStack();
            Toast.makeText(getActivity(), txt, Toast.LENGTH_SHORT).show();
        }
        else if (autoCloseCheck != null)
            autoCloseCheck.setVisibility(View.GONE);
    }

    /**
     * Stores the values even without views, so onCreateView can restore them. lastError is shown
     * exactly as given, as the total count.
     */
    public void setError (String title, int lastError)
    {
        errorMessage = title;
        errorCount = lastError;
        if (currentErrorText != null)
            currentErrorText.setText(title);
        if (totalErrorText != null)
            totalErrorText.setText(getString(R.string.total_error) + lastError);
    }

    @Override
    public void onDetach ()
    {
        DebugLog.debug("ExtProgFrag onDetach()");
        // Dropping the reference means clicks after detaching no longer reach the host.
        activity = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.warning_action:
                // The warning button hands the activity's pending request back to it as a
                // choice.
                if (activity != null)
                    activity.onChoice(activity.getPendingRequest());
                break;

            case R.id.dialogButtonOK:
                // Pops the top back stack entry to close the dialog.
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            case R.id.dialogButtonCancel:
                if (activity != null)
                {
                    // Relabelling and disabling the button stops repeated taps from calling
                    // cancelExtraction again while the stop is under way.
                    cancelButton.setText(getString(R.string.stopping_button));
                    cancelButton.setEnabled(false);
                    activity.cancelExtraction();
                }
                break;
            case R.id.open_extracted:
            {
                try
                {
                    // Asks another app to open the destination. If no handler is installed, the
                    // user is offered its store page.
                    Intent i = new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Uri.fromFile produces a file: Uri for destPath.
                    i.setData(Uri.fromFile(new java.io.File(destPath)));
                    startActivity(i);
                }
                catch (android.content.ActivityNotFoundException e)
                {
                    // The dialog offers to open the store page for the missing handler app.
                    new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error_txt)
                        .setMessage(R.string.arc_not_installed)
                        .setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener ()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.seldarex.arcfilemanager")));
                                }
                                catch (android.content.ActivityNotFoundException e)
                                {
                                    // Used when nothing handles the market: scheme; falls back to
                                    // the web store page.
                                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.seldarex.arcfilemanager")));
                                }
                            }
                        })
                        .setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener ()
                        {
                            // No handler code; the "No" button only dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).show();
                }
            }
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        // Without an attached activity, the warning button keeps whatever visibility it had.
        if (activity != null)
        {
            // A pending request shows the warning button. INVISIBLE otherwise keeps its
            // layout space.
            if (activity.getPendingRequest() > 0)
                warningButton.setVisibility(View.VISIBLE);
            else
                warningButton.setVisibility(View.INVISIBLE);
        }
    }
}
