package com.seldarex.unrar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.kkdrj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UnrarFragment extends Fragment
                      implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

  private EditText archivePath;
  private EditText destEdit;
  private CheckBox brokenCheck;
  private Button browseButton;
  private Button browseDestButton;
  private Button extractButton;
  private Button listButton;
  
  /**
   * Set in onAttach only when the host is a SimpleUnrarActivity, and nulled in onDetach. Most actions
   * silently do nothing while it is null.
   */
  private SimpleUnrarActivity activity;
  
  /**
   * The archive currently in use, shared by every handler. It outlives single clicks, so the
   * destination and file selection stored on it are what startExtractionService later sends.
   */
  private ArchiveTask archive;

  private TextView detailsView;
  private TextView commentView;
  
  @Override
  public void onDetach() {
    activity = null;
    super.onDetach();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for this
    // fragment.
    setHasOptionsMenu(true);    
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, 
      Bundle savedInstanceState) {
    
    View mainView = inflater.inflate(R.layout.simple_unrar_fragment, container, false);
    
    // A touch on the background locks the destination field and hides the keyboard, through
    // onTouch.
    mainView.setOnTouchListener(this);
    
    archivePath = (EditText) mainView.findViewById(R.id.rar_src);
    destEdit = (EditText) mainView.findViewById(R.id.rar_dest);
    // A long press on the destination field toggles whether it can be edited.
    destEdit.setOnLongClickListener(this);
    
    browseButton = (Button) mainView.findViewById(R.id.browse_button);
    browseButton.setOnClickListener(this);  
      
    browseDestButton = (Button) mainView.findViewById(R.id.browse_dest_button);
    browseDestButton.setOnClickListener(this);  
    
    detailsView = (TextView) mainView.findViewById(R.id.details_view);
    
    commentView = (TextView) mainView.findViewById(R.id.comment_view);
    
    extractButton = (Button) mainView.findViewById(R.id.extract_button);
    extractButton.setOnClickListener(this);       
    
    listButton = (Button) mainView.findViewById(R.id.list_button);
    listButton.setOnClickListener(this);  
    
    brokenCheck = (CheckBox) mainView.findViewById(R.id.broken_check);    
    
    //support to open zip/rar from other apps
    Intent intent = activity.getIntent();
    if ( intent!=null && Intent.ACTION_VIEW.equals(intent.getAction()) ) {
      handleViewIntent(intent);
      // Clearing the intent keeps a later onCreateView, for example after the view is recreated,
      // from loading the same archive again.
      activity.setIntent(null); //reset intent
    }
    
    return mainView;
  }
  
 
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if ( resultCode==Activity.RESULT_OK ) {
      // Result of openArchivePicker.
      if ( requestCode==1 ) {
        String file_path = data.getStringExtra("file_path");

        //Set details
        archivePath.setText(file_path);
        // The destination defaults to the archive's own folder: "/sdcard/dl/a.rar" gives
        // "/sdcard/dl".
        destEdit.setText(file_path.substring(0, file_path.lastIndexOf('/')));
        destEdit.setSelection(destEdit.getText().length());
        // A newly picked archive starts with the broken-files option off.
        brokenCheck.setChecked(false); //reset broken check
                      
        //Load details
        try {
          if ( archive!=null )  
            archive.close();            
          // A new archive that fails to open leaves none, not the closed one.
          archive = null;
          
          // The type is chosen only by the name's ending, which is case-sensitive, so "a.RAR" or
          // "a.zip" both go to ZipExtractor.
          if ( file_path.endsWith(".rar") ) {
            archive = new RarFile(activity, file_path);
          } else {
            archive = new ZipExtractor(activity, file_path);
          }
          // Returns at once when the new archive is not ready, leaving the previous details on
          // screen.
          loadArchiveInfo();
        } catch (IOException e) {
          // If a constructor throws, archive stays null, so the next Extract or List click makes
          // openArchive rebuild it from the path field.
          e.printStackTrace();
        }
      
      } else if ( requestCode==5 ) {

        //Selected dest-dir
        String file_path = data.getStringExtra("file_path");
        
        //Set details
        destEdit.setText(file_path);
        destEdit.setSelection(destEdit.getText().length());
        
        // Result of openDestPicker. With no archive held, the new folder is still in the field,
        // and openArchive copies it into the archive it builds later.
        if ( archive!=null ) 
          archive.setDestName(file_path);
      } else if (requestCode==44) {//received list of selected files from list activity
        // Result of the list screen started by the List button; the extra holds the entries the
        // user chose.
        ArrayList<String> selectedFiles = data.getStringArrayListExtra("selected_files");
        String[] sel = selectedFiles.toArray(new String[selectedFiles.size()]);
        
        // This builds an archive from the path field only if none is held; it normally already
        // exists because the List button created it.
        openArchive(); //Start work        
        
        if ( activity!=null && archive!=null ) {
          // The selection and the destination field must be stored before any branch below. If
          // extraction is deferred to the result-35 handler, it reads both from the archive.
          archive.setSelectedFiles(sel);
          archive.setDestName(getDestPath());
          //starts extraction service
          if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && 
                  ActivityCompat.checkSelfPermission(activity, 
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            // This branch runs when Android gives no rationale, which is the case on a first
            // request or after the user chose not to be asked again. An explanatory dialog is
            // shown first, and its OK button sends the request.
            if ( !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
              new AlertDialog.Builder(activity)
              .setMessage("You need to give access to external storage.")
              .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, 
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 35);
          }
        })
        .setNegativeButton(getString(R.string.cancel_button), null)
        .create()
        .show();
              // Nothing more happens here; extraction continues only through
              // onRequestPermissionsResult after the user taps OK and grants both permissions.
              return;
            } else {
              // A rationale is expected, so the request is sent directly.
              requestPermissions(
                      new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, 
                              Manifest.permission.WRITE_EXTERNAL_STORAGE}, 35);
            }
      } else {
      // The permission is already held, or the device predates runtime permissions.
      startExtractionService();
      }
        }
        
        
      } else if (requestCode==46) {//search activity
        // Result of the search screen opened from the menu; the chosen archive's path comes under
        // a different key than the picker results.
        String arch_name = data.getStringExtra("extra_archive_name");
      
        //Set details
        archivePath.setText(arch_name);
        destEdit.setText(arch_name.substring(0, arch_name.lastIndexOf('/')));
        destEdit.setSelection(destEdit.getText().length());
                      
        //Load details
        try {
          if ( archive!=null )
            archive.close();
          archive = null;
          
          // With no host, archive stays null and loadArchiveInfo returns at once.
          if ( activity!=null && arch_name.endsWith(".rar") ) {
            archive = new RarFile(activity, arch_name);
          } else if ( activity!=null ) {
            archive = new ZipExtractor(activity, arch_name);
          }

          loadArchiveInfo();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // Both prompts ask the fragment for read and write under request code 35. Extraction starts
    // only when both are granted; anything else ends with the toast.
    if (requestCode==35) {
      // grantResults can be empty when the request is interrupted. Indexes 0 and 1 follow the
      // order requested, read then write.
      if ( grantResults.length==2  &&
              grantResults[0] == PackageManager.PERMISSION_GRANTED && 
                      grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
        startExtractionService();
      } else {

      
    Toast.makeText(activity, 
                    "Simple Unrar can't write on your external storage. Operation will not continue.", Toast.LENGTH_SHORT).show();
      }
    }
  }

    /**
     * Expects archive to be non-null, and every caller checks this first. Everything sent to the
     * service is read from archive, so its destination and selection must be set before this call.
     */
    public void startExtractionService() {
      if ( activity!=null ) {  
        Intent service = new Intent(activity, SimpleUnrarService.class);
        service.putExtra("ARCHIVE_INFO_COMMAND", 1);
        service.putExtra("ARCHIVE_INFO_FILE_NAME", archive.getArchivePath());
        service.putExtra("ARCHIVE_INFO_DEST_NAME", archive.getDestName());        
        service.putExtra("ARCHIVE_INFO_SELECTED_FILES", archive.getSelectedFiles());        
        // The checkbox is read at this moment, so a change made while a permission prompt was open
        // still counts.
        archive.setKeepBrokenFiles(brokenCheck!=null && brokenCheck.isChecked());
        service.putExtra("ARCHIVE_INFO_KEEP_BROKEN_NAME", archive.isKeepBrokenFiles());
      
        activity.startService(service);
      }
    }
  
  /**
   * Builds archive from the path field only when none is held, so a path typed over an already
   * loaded archive does not replace it. Any exception is printed and leaves archive null, which
   * makes the Extract button show its "reselect" toast.
   */
  private void openArchive() {

    if ( activity!=null && archive==null && 
            archivePath!=null && archivePath.getText().toString().length()>0 ) {
      try {
        if ( archivePath.getText().toString().endsWith(".rar") ) 
          archive = new RarFile(activity, archivePath.getText().toString());
        else 
          archive = new ZipExtractor(activity, archivePath.getText().toString());
                          
        //Load archive contents
        loadArchiveInfo();
        
        //If user changed something it should be kept
        if ( destEdit!=null && destEdit.getText().toString().length()>0 ) {
          // A non-empty destination field wins over the archive's own destination; an empty field
          // is filled from the archive instead.
          archive.setDestName(destEdit.getText().toString());
        } else { //destination path is unknown - generate automatically
          destEdit.setText(archive.getDestName());
          destEdit.setSelection(destEdit.getText().length());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (activity!=null && archivePath!=null && archivePath.getText().toString().length()==0)
      Toast.makeText(activity, R.string.select_rar_txt, Toast.LENGTH_SHORT).show();
  }
  
  public void openArchivePicker() {
    if ( activity==null ) return;
    
    Intent intent = new Intent(activity, FilePickerActivity.class);
      
    String path = archivePath.getText().toString();
    // The picker opens in the current archive's folder if that file still exists, and in the
    // default home folder otherwise.
    if ( path!=null && path.length()>0 && (new File(path)).exists() )
      intent.putExtra("file_path", (new File(path)).getParentFile().getAbsolutePath());
    else
      intent.putExtra("file_path", SettingsActivity.getDefaultHomePath(activity));

    ArrayList<String> accepted_files = new ArrayList<String>();
    accepted_files.add(".rar");
    accepted_files.add(".zip");
    intent.putExtra("accepted_file_extensions", accepted_files);
    // Only rar and zip files can be picked; the result comes back as request code 1.
    startActivityForResult(intent, 1);
  }
  
  public void openDestPicker() {
    if ( activity==null ) return;
    
    Intent intent = new Intent(activity, FilePickerActivity.class);
    
    //Previous dest path
    String path = destEdit.getText().toString();
    // Unlike the archive picker, this one opens in the destination folder itself, since a folder
    // is being chosen.
    if ( path!=null && path.length()>0 && (new File(path)).exists() )
      intent.putExtra("file_path", (new File(path)).getAbsolutePath());
    else
      intent.putExtra("file_path", SettingsActivity.getDefaultHomePath(activity));
    
    //Command that indicates that this file picker picks directory
    intent.putExtra("pick_directory", 1);
    
    // The result comes back as request code 5.
    startActivityForResult(intent, 5);
  }
  
  /**
   * Makes the destination field non-editable and hides the keyboard. The check means the keyboard
   * is only hidden when the field was actually unlocked.
   */
  public void lockDestField() {
    if ( activity==null || destEdit==null ) return;
    
    //lock edit field for path if it is not locked
    if ( destEdit.isFocusable() || destEdit.isFocusableInTouchMode() || destEdit.isClickable() ) {
        destEdit.setFocusable(false);
        destEdit.setFocusableInTouchMode(false);
        destEdit.setClickable(false);
        
        //Also close software keyboard here
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(destEdit.getWindowToken(), 0);  
      }
  }
  
  /**
   * Returns "" before the view exists; callers treat an empty result as no destination chosen.
   */
  public String getDestPath() {
    if ( destEdit!=null ) 
      return destEdit.getText().toString();
    return "";
  }
  
  //Load archive contents on separate Thread
  public void loadArchiveInfo() {
    // Skipped for a missing or unready archive, so the details of any earlier archive remain.
    if ( archive==null || !archive.isReady() ) return;
    
      new Thread(new Runnable(){
  
      @Override
      public void run() {  
        // getState runs off the UI thread, and its result is cast to RarFileInfo for zip archives
        // as well as rar ones.
        final RarFileInfo info = (RarFileInfo) archive.getState();
        
        // The fragment may have detached while this thread ran, so activity is checked again.
        if ( activity==null || info==null ) return;
        
        //Update UI - details & comment views
        activity.runOnUiThread(new Runnable() {
          
          @Override
          public void run() {
            if ( detailsView!=null ) {
              detailsView.setText(Html.fromHtml(info.getString(activity)));

              // A new archive without a comment clears the comment shown before.
              if ( commentView!=null && info.comment!=null ) {
                commentView.setText(Html.fromHtml("<b>" + 
                      activity.getString(R.string.comment) + "</b><br>" + info.comment));
              } else if ( commentView!=null ) {
                commentView.setText("");
            }
            }
          }
        });
      }
    }, "Getting Info...").start();  
  }
  
  public void handleViewIntent(Intent intent) {   
    Uri data_url = intent.getData();
    if (data_url==null) return;
 
    String scheme = data_url.getScheme();
    
    if(scheme.equals("file")) { //Case 1. When file is accessible
      String arch_name = data_url.getPath(); //can be like mnt/..../file.zip or .rar

      //Set details
      archivePath.setText(arch_name);
      // As with picker results, the destination defaults to the archive's folder.
      destEdit.setText(arch_name.substring(0, arch_name.lastIndexOf('/')));
      destEdit.setSelection(destEdit.getText().length());
                    
      //Load details
      try {            
        if ( activity!=null && arch_name.endsWith(".rar") ) {
          archive = new RarFile(activity, data_url.getPath());
        } else if ( activity!=null ) {
          archive = new ZipExtractor(activity, data_url.getPath());
        }

        loadArchiveInfo();
      } catch (IOException e) {
        e.printStackTrace();
      }
    
    } else if(scheme.equals("content") && activity!=null) {
      //Case 2: there is no absolute path (reading from mail for example)
      new UriCopyTask().execute(new Uri[]{data_url});
    }    
  }
  
  @Override
  public void onClick(View v) {
    // Every button click first locks the destination field and hides the keyboard.
    lockDestField();
    
    switch (v.getId()) {
    case R.id.browse_button:
      openArchivePicker();
      break;
    case R.id.browse_dest_button:
      openDestPicker();
      break;
    case R.id.extract_button:
      
      // Builds an archive from the path field if none is held, and then the destination is
      // checked.
      openArchive(); //Start work 
      
      //Where we are going to extract
      String dest = getDestPath();

      // Without a destination, extraction is refused before any permission is requested.
      if ( dest.length()==0 ) {
        //Toast that user did something wrong
        if ( activity!=null )
          Toast.makeText(activity, R.string.select_dest_txt, Toast.LENGTH_SHORT).show();
        return; //leave method
      }
      
      if ( archive!=null ) {
        
        if ( dest.length()>0 ) 
          archive.setDestName(dest);
        
        //starts extraction service
        if (activity!=null) { 
          if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && 
                  ActivityCompat.checkSelfPermission(activity, 
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
              
            // This is the same permission flow as in the request-44 handler; here nothing follows
            // the dialog, so no early return is needed.
            if ( !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
              new AlertDialog.Builder(activity)
              .setMessage("You need to give access to external storage.")
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  requestPermissions(
                          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, 
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE}, 35);
                }
              })
              .setNegativeButton("Cancel", null)
              .create()
              .show();

            } else {
              requestPermissions(
                      new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, 
                              Manifest.permission.WRITE_EXTERNAL_STORAGE}, 35);
            }
          } else { //start extraction
            // The permission is already held, or the device predates runtime permissions.
            startExtractionService();
          }            
        } //end "if (activity!=null)"
        
      } else if ( activity!=null ) //end "if ( archive!=null )"
        Toast.makeText(activity, "Something is wrong. Please reselect the file.", Toast.LENGTH_SHORT).show();
    
      // Reached with archive null when openArchive could not build one, after the "reselect"
      // toast.
      break;
    case R.id.list_button:
      openArchive(); //Start work 
      
      //Where we are going to extract
      if ( getDestPath().length()==0 ) {
        //Toast that user did something wrong
        if ( activity!=null )
          Toast.makeText(activity, R.string.select_dest_txt, Toast.LENGTH_SHORT).show();
        return; //leave method
      }
      
      // An archive that failed to load its contents cannot be listed.
      if ( archive!=null && !archive.isReady() ) {
        if ( activity!=null ) Toast.makeText(activity, 
                R.string.not_supported, Toast.LENGTH_LONG).show();
        return;
      }

      if ( archive!=null && activity!=null ) {
        Intent list_intent = new Intent(activity, ArchiveBrowserList.class);
        list_intent.putExtra("file_name", archive.getArchivePath());
        // The selection comes back as request code 44, which stores it and starts extraction.
        startActivityForResult(list_intent, 44);  
      }
      break;
    }
  }
  
   /**
    * A raw AsyncTask: onPreExecute shows a progress dialog that cannot be cancelled,
    * doInBackground copies the content URI into a temporary file, and onPostExecute builds the
    * archive from that file on the UI thread. is_rar and temp_file carry state from the copy to
    * the result handler.
    */
   private class UriCopyTask extends AsyncTask {
    ProgressDialog progressDialog;
    File temp_file;
    boolean is_rar = false;

     @Override
    protected Object doInBackground(Object[] params) {
      return copyUriToTemp((Uri[]) params);
    }

      @Override
      protected void onPostExecute(Object result) {    
        handleCopyResult((Boolean) result);
      }

      protected Boolean copyUriToTemp(Uri... f_urls) {
      try {
        if ( activity==null ) return false;
        
        Uri url = f_urls[0];
        // The resolver's MIME type decides the format: a type containing "rar" is treated as rar,
        // and any other type as zip.
        is_rar = activity.getContentResolver().getType(url).contains("rar");

      //Or rar or zip - important to keep proper extension !!!
      String ext = is_rar? ".rar" : ".zip";

        // The current time in the name gives each copy a new file in the temporary folder.
        temp_file = new File(UnrarUtils.getTempDir(activity) + "temp_"+
              System.currentTimeMillis() + ext);
        
      //Check if parent folders exist and create them if they don't
      if ( !temp_file.getParentFile().exists() )
        temp_file.getParentFile().mkdirs();
        
        //Read data
        InputStream is = null;
      FileOutputStream fos = null;
      try {
        is = activity.getContentResolver().openInputStream(url);
        fos = new FileOutputStream(temp_file);

        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[4096];
        int c;
        while ( (c=is.read(buffer))!=-1 )
          fos.write(buffer, 0, c);

        fos.flush();
        fos.close();
        is.close();
        // true only when the whole stream was written and both streams closed.
        return true;
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Any failure above ends here, and onPostExecute shows the error toast.
    return false;
    }  
  
    protected void handleCopyResult(Boolean succeed) {
    try {
      if ( progressDialog!=null )
        progressDialog.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
        // The archive is built from the temporary copy and the path field shows that copy's path.
        if ( succeed ) { //success
          try {
        if ( activity!=null && is_rar )
          archive = new RarFile(activity, temp_file); 
        else if ( activity!=null )
          archive = new ZipExtractor(activity, temp_file);
            
            loadArchiveInfo();
            
            if ( archivePath!=null )
          archivePath.setText(temp_file.getAbsolutePath());
        
        // The cleared destination means Extract stops with the select-destination toast until the
        // user picks a folder. openArchive will not refill the field, because archive is already
        // set.
        if ( destEdit!=null ) {//path needs to be cleared before work with it
          destEdit.setText("");
          destEdit.setSelection(destEdit.getText().length());
        }
            
          } catch (Exception e) { //error happened
            if ( activity!=null )
              Toast.makeText(activity, R.string.error_txt, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
          }
        } else { //copying failed
          if ( activity!=null )
            Toast.makeText(activity, R.string.error_txt, Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      protected void onPreExecute() {
        if ( activity!=null ) {
          try {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // Reset before each run so a previous copy's format does not carry over.
        is_rar = false;
      }
    }


  @Override
  public void onPause() {
    // Leaving the screen locks the destination field and hides the keyboard.
    lockDestField();
    super.onPause();
  }
  
  //long click handler
  @Override
  public boolean onLongClick(View v) {
    if (v.getId()==R.id.rar_dest) {//clicked at destination path
      // Toggling is only allowed when both the archive and destination fields have text.
      if ( (archivePath!=null&&archivePath.getText().length()==0) || 
          (destEdit!=null&&destEdit.getText().length()==0) ) 
        return true;//leave it when archive path or 
                    //destination path are not set
      
      if ( destEdit.isFocusable() || destEdit.isFocusableInTouchMode() || destEdit.isClickable() ) {
        destEdit.setFocusable(false);
        destEdit.setFocusableInTouchMode(false);
        destEdit.setClickable(false);
      } else {
        destEdit.setFocusable(true);
        destEdit.setFocusableInTouchMode(true);
        destEdit.setClickable(true);
      }
      
      // Returning true consumes the long press, so no further long-click handling follows.
      return true; //handled
    }
    
    return false; //not handled
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    //Important to hide virtual keyboard here
    lockDestField();

    // Returning false lets the touch continue to its normal handling after the field is locked.
    return false;
  }

    @Override
    public void onAttach(Context context) {
      super.onAttach(context);
      if ( context instanceof SimpleUnrarActivity )
        activity = (SimpleUnrarActivity) context;
    }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.main_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      Intent i;

      if (activity!=null) {
        if ( item.getItemId()==R.id.menu_search ) {
          i = new Intent(activity, SearchActivity.class);
          i.putExtra("current_dir", SettingsActivity.getDefaultHomePath(activity));
          // The chosen archive comes back as request code 46.
          startActivityForResult(i, 46);
        } else if (item.getItemId()==R.id.menu_recent) {
          i = new Intent(activity, RecentActivity.class);
          startActivity(i);
        } else if (item.getItemId()==R.id.menu_settings) {
          i = new Intent(activity, SettingsActivity.class);
          startActivity(i);
        } 
      }

      return super.onOptionsItemSelected(item);
    }
  }
