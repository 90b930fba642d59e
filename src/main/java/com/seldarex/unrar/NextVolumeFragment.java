/*
 * Asks the user for a missing archive volume and hands the answer to the host activity.
 * newInstance stores the missing path in the arguments, onCreate reads it back, and onCreateView
 * shows its file name in the message. Browse opens a file picker under request code 1, and its
 * result fills the text field. OK passes the typed path to the host, while Cancel passes an empty
 * string and marks extraction as cancelled; both then pop the back stack to close the dialog. The
 * host reference exists only between onAttach and onDetach, so every host call is guarded by a
 * null check.
 */
package com.seldarex.unrar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seldarex.kkdrj.R;

import java.util.ArrayList;

/**
 * Shown as a back-stack fragment rather than a dialog, so closing it means popping the back stack.
 */
public class NextVolumeFragment extends Fragment implements View.OnClickListener {

  private EditText volumeEdit;
  private Button browseButton;
  private Button okButton;
  private Button cancelButton;
  private TextView missingFileView;
  private String volumePath;

  private SimpleUnrarActivity activity;
  
  public static NextVolumeFragment newInstance(String path_for_file) {
    NextVolumeFragment f = new NextVolumeFragment();

    // Supply path_for_file name as an argument.
    Bundle args = new Bundle();
    // onCreate reads the path back under this same key.
    args.putString("volume_path_for_file", path_for_file);
    f.setArguments(args);

    return f;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View main_view = inflater.inflate(R.layout.next_volume_layout, container, false);

    missingFileView = (TextView) main_view.findViewById(R.id.next_volume_file);      
    // onCreate has already run, so volumePath holds the argument here; it is cut down to the bare
    // file name, for example "/sdcard/dl/a.part2.rar" becomes "a.part2.rar". A path with no '/'
    // gives lastIndexOf -1, so the whole string is kept.
    if(volumePath!=null) {
      volumePath = volumePath.substring(volumePath.lastIndexOf('/')+1);
      missingFileView.setText(getString(R.string.vol_missing_txt, volumePath));
    }
    
    volumeEdit = (EditText) main_view.findViewById(R.id.next_volume_src);
    
    browseButton = (Button) main_view.findViewById(R.id.browse_button);
    browseButton.setOnClickListener(this); 
    
    okButton = (Button) main_view.findViewById(R.id.dialogButtonOK);
    okButton.setOnClickListener(this);
    
    cancelButton = (Button) main_view.findViewById(R.id.dialogButtonCancel);
    cancelButton.setOnClickListener(this);
    
    return main_view;
  }
  
  @Override
  public void onActivityResult(int reqCode, int resultCode, Intent intent) {    
    if ( resultCode == Activity.RESULT_OK ) {
      switch (reqCode) {
      // Request code 1 is the one openFilePicker uses.
      case 1:
        String new_path = intent.getStringExtra("file_path");
        if (new_path!=null && volumeEdit!=null)
          volumeEdit.setText(new_path);
        break;
      }
    }
    
    super.onActivityResult(reqCode, resultCode, intent);
  }
  
    public void openFilePicker(String prev_file) {
      Intent intent = new Intent(getActivity(), FilePickerActivity.class);
    intent.putExtra("file_path", SettingsActivity.getDefaultHomePath(getActivity()));

    ArrayList<String> accepted_files = new ArrayList<String>();
      accepted_files.add(".rar");
      // Besides ".rar", the picker also accepts the missing file's own extension, so "a.r01" lets
      // both ".rar" and ".r01" files be picked. The name must contain a dot for substring to get a
      // valid index.
      String ext = prev_file.substring(prev_file.lastIndexOf('.'));
      if (!ext.equals(".rar"))
          accepted_files.add(ext);
      
      intent.putExtra("accepted_file_extensions", accepted_files);
      startActivityForResult(intent, 1);
    }
    
    @Override
    public void onAttach(Context context) {
      super.onAttach(context);
      if ( context!=null && context instanceof SimpleUnrarActivity )
        activity = (SimpleUnrarActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if ( args!=null )
      volumePath = args.getString("volume_path_for_file");
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.browse_button:
      openFilePicker(volumePath);
      break;
    case R.id.dialogButtonOK: //sends new path to activity
      String path = volumeEdit.getText().toString();
      // An empty field sends nothing to the host, but the dialog still closes below.
      if (path!=null&&path.length()>0&&activity!=null) 
        activity.setNextVolumePath(path);
      getActivity().getSupportFragmentManager().popBackStack(); //close dialog
      break;
    case R.id.dialogButtonCancel: //sends cancel to activity
      if (activity!=null) {
        // OK never sends an empty string, so the host can tell a cancel apart from a chosen path.
        activity.setNextVolumePath(""); //cancelled with empty string
        activity.setExtractionCancelled(true); //notifies that extraction was canceled
      }
      getActivity().getSupportFragmentManager().popBackStack(); //close dialog
      break;
    }
  }
  
  @Override
  public void onDetach() {
    // Cleared so that clicks arriving after detach skip every host call.
    activity = null;
    super.onDetach();
  }
  
}
