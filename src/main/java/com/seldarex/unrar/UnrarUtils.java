/*
 * Static helpers that format byte counts and durations for display and build the app's temporary
 * folder path on external storage.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.os.Environment;

import java.text.DecimalFormat;

public class UnrarUtils {

  public static String formatSize(long size) {
    if ( size<=0 ) return "0";
    final String[] units = {"B", "KB", "MB", "GB", "TB"};
    // The power of 1024 picks the unit: 1536 gives log10(1536)/log10(1024) ≈ 1.06, cut to 1, so
    // the result is "1.5 KB". Sizes of 0 or below return "0".
    int digitGroups = (int) ( Math.log10(size) /  Math.log10(1024) );
      return new DecimalFormat("#,##0.##").format( 
              size / Math.pow(1024, digitGroups) ) + " " + units[digitGroups];
    }
    
  public static String getTempDir(Context context) {
    // The trailing "/" lets callers append a file name directly, as UriCopyTask does.
    return Environment.getExternalStorageDirectory() + "/Android/data/"+
        context.getPackageName()+"/temp/";
  }

  public static String formatDuration(long time_ms) {
    String result = "";
    
    // For example 3,725,000 ms gives 5 s, 2 min and 1 h, so the result is "1h 2m 5s". Hours wrap
    // at 24, and zero parts are left out.
    int sec = (int) (time_ms/1000) % 60;
    int min = (int) (((time_ms/(1000*60)) % 60));
    int hour = (int) (((time_ms/(1000*60*60)) % 24));
    
    if (hour > 0) result += hour + "h ";
    if (min > 0) result += min + "m ";
    if (sec > 0) result += sec + "s ";
    
    if (result.trim().length() == 0 ) return "0s";
    
    return result.trim();
  }
  
}
