/*
 * Asks for a password for an archive, or for a file inside one, and hands it to the host through
 * submitPassword. The arguments are read in onCreate and used in onCreateView. The show-password
 * checkbox switches the input between plain and masked text. OK with text submits and closes, OK
 * with empty text does nothing, and Cancel submits an empty string, marks the extraction cancelled
 * and closes.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.seldarex.kkdrj.R;

import java.io.File;

public class PasswordDialogFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private TextView fileNameText;
    private EditText passwordText;
    private CheckBox showPasswordCheck;
    private String fileName;
    private String archiveName;

    private Button okButton;
    private Button cancelButton;

    private SimpleUnrarActivity activity;

    public static PasswordDialogFragment newInstance (String fileName, String archiveName)
    {
        PasswordDialogFragment fragment = new PasswordDialogFragment();
        Bundle args = new Bundle();
        // The file name is stored under "password_for_archive", and onCreate reads it back with
        // the same key.
        args.putString("password_for_archive", fileName);
        args.putString("archive_name", archiveName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.password_dialog_layout, container, false);

        fileNameText = (TextView) rootView.findViewById(R.id.file_name_tv);
        // With a file name, it and the archive's file name fill need_password_text; otherwise
        // only the archive's file name fills need_password_text2. archiveName must be set, because new
        // File(null) throws.
        if (fileName != null)
            fileNameText.setText(getString(R.string.need_password_text, fileName, new File(archiveName).getName()));
        else
            fileNameText.setText(getString(R.string.need_password_text2, new File(archiveName).getName()));
        passwordText = (EditText) rootView.findViewById(R.id.password_text);

        showPasswordCheck = (CheckBox) rootView.findViewById(R.id.show_password);
        // Until the first toggle, the input type comes from the layout.
        showPasswordCheck.setOnCheckedChangeListener(this);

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
        {
            fileName = args.getString("password_for_archive");
            archiveName = args.getString("archive_name");
        }
    }

    @Override
    public void onDetach ()
    {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Unticking restores TYPE_TEXT_VARIATION_PASSWORD, which masks the characters again.
        if (isChecked)
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.dialogButtonOK:
                String pwd = passwordText.getText().toString();
                // Submits only when there is text and a host to receive it.
                if (pwd != null && pwd.length() != 0 && activity != null)
                {
                    activity.submitPassword(pwd);
                }
                // an empty password keeps the dialog open
                if (pwd == null || pwd.length() == 0)
                    return;
                break;

            case R.id.dialogButtonCancel:
                if (activity != null)
                {
                    // Cancel hands submitPassword an empty string, a value OK never sends, then
                    // asks for the service to go foreground.
                    activity.submitPassword("");
                    // Cancellation is flagged after the empty string is sent.
                    activity.setExtractionCancelled(true);
                }
                break;

            default:
                // Any other view id returns without popping, so the dialog stays open.
                return;
        }

        // Reached only after OK with text or after Cancel.
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
