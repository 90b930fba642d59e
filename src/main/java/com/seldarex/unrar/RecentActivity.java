/*
 * Lists up to ten recent items read from a RecentFileStore. On a click it asks an external file
 * manager app to open the item's destination folder through a custom intent action. When no app
 * handles that action, a dialog offers to open the app's store page, trying the market scheme
 * first and falling back to the web address. On Android N and later a click does nothing.
 */
package com.seldarex.unrar;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seldarex.kkdrj.R;

import java.io.File;

public class RecentActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

  private ListView recentList;
  private RecentListAdapter recentAdapter;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate and setContentView so the inflated views use it.
    setTheme(SettingsActivity.getThemeResId(this));
    super.onCreate(savedInstanceState);
    SettingsActivity.applyLanguage(this);
    setContentView(R.layout.recent_activity);
    this.setTitle(R.string.activity_recent);
    
    // Get list of recently used actions
    recentList = (ListView) findViewById(R.id.recent_list);
    recentAdapter = new RecentListAdapter(this);
    recentList.setAdapter(recentAdapter);
    recentList.setOnItemClickListener(this);
    
    RecentFileStore db = new RecentFileStore(this);
    recentAdapter.setItems(db.getRecentItems(10));
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    RecentItem action = (RecentItem)parent.getItemAtPosition(position);
    // On API 24 and above the click returns before any intent is built.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    	return;
    }
    
    try {
      Intent fileIntent = new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER");
      fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
      fileIntent.setData(Uri.fromFile(new File(action.getDestination())));
      startActivity(fileIntent);
      
    }catch(ActivityNotFoundException e) {
      
      new AlertDialog.Builder(this)
      .setTitle(R.string.error_txt)
      .setMessage(R.string.arc_not_installed)
      .setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,int id) {
          Intent iarc;
          try {
            // The market URI needs a store app to handle it; without one, the same listing is
            // opened through its https address.
            iarc = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldarex.arcfilemanager"));
            startActivity(iarc);
          } catch (ActivityNotFoundException e) {
            iarc = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.seldarex.arcfilemanager"));
            startActivity(iarc);
          }
          return;
        }
      })
      .setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,int id) {
          return;
        }
      })
      .show();
    }
  }

}
