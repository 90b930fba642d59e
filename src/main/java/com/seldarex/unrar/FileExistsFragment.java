/*
 * Asks what to do about a file that already exists. The file name arrives in the arguments, is
 * read in onCreate and put into exists_msg in onCreateView, which the fragment lifecycle runs
 * afterwards. OK passes the spinner position plus one to the host's respondToPrompt. Cancel passes
 * 7 and marks the extraction cancelled. Either button then pops the back stack.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldarex.kkdrj.R;

/**
 * Asks what to do about an existing file and reports the answer to the host.
 */
public class FileExistsFragment extends Fragment implements View.OnClickListener
{
    private String fileName;
    private TextView fileExistsText;
    private Spinner choiceSpinner;

    private Button okButton;
    private Button cancelButton;

    private SimpleUnrarActivity activity;

    public static FileExistsFragment newInstance (String fileName)
    {
        FileExistsFragment fragment = new FileExistsFragment();
        Bundle args = new Bundle();
        args.putString("file_exists_file_name", fileName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.file_exists_layout, container, false);

        fileExistsText = (TextView) rootView.findViewById(R.id.file_exists_text);
        // Without a name, the text keeps its layout default.
        if (fileName != null)
            fileExistsText.setText(getString(R.string.exists_msg, fileName));

        choiceSpinner = (Spinner) rootView.findViewById(R.id.exists_choise);

        okButton = (Button) rootView.findViewById(R.id.dialogButtonOK);
        okButton.setOnClickListener(this);
        cancelButton = (Button) rootView.findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach (Context context)
    {
        super.onAttach (context);
        if (context != null && context instanceof SimpleUnrarActivity)
            activity = (SimpleUnrarActivity) context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
            fileName = args.getString("file_exists_file_name");
    }

    @Override
    public void onDetach ()
    {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.dialogButtonOK:
                if (activity != null)
                    activity.respondToPrompt(choiceSpinner.getSelectedItemPosition() + 1);
                break;

            case R.id.dialogButtonCancel:
                if (activity != null)
                {
                    // The answer is sent before the extraction is marked cancelled.
                    activity.respondToPrompt(7);
                    activity.setExtractionCancelled(true);
                }
                break;
        }

        // Runs for both buttons even when activity is null, so the prompt closes either way. Only
        // the two buttons have this listener.
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
