/*
 * Holds the file name, comment and flag bits reported for a RAR archive and renders them as a
 * small HTML fragment of localised labels.
 */
package com.seldarex.unrar;

import android.content.Context;

import com.seldarex.kkdrj.R;

public class RarFileInfo {
  String fileName;
  String comment;
  int flags;

  
  public RarFileInfo(String name, String cmt, int fl) {
    fileName = name;
    comment = cmt;
    flags = fl;
  }
  
  /**
   * Each flag is tested as a single bit. With 0x80 set, only the file name and the
   * encrypted-header notice are returned; otherwise the type, lock, recovery and verify lines
   * follow. For example, flags 0x48 gives solid, lock absent, recovery present and verify absent.
   * The last line has no trailing break.
   */
  public String getString(Context context) {
    String str = "<b>" + context.getString(R.string.rar_info_filename) + "</b>" + fileName + "<br>";
    if ((flags & 0x80) == 0x80) {
      //header encrypted
      return str + context.getString(R.string.rar_info_header_encrypted) + "<br>";
    } else {
      //normal, solid
      if ((flags & 0x08) == 0x08) {
        str += "<b>" + context.getString(R.string.rar_info_type_solid) + "</b><br>";
      } else {
        str += "<b>" + context.getString(R.string.rar_info_type_normal) + "</b><br>";
      }
      
      //protection
      if ((flags & 0x04) == 0x04) {
        str += "<b>" + context.getString(R.string.rar_info_lock) + "</b> " + context.getString(R.string.rar_info_present) + "<br>";
      } else {
        str += "<b>" + context.getString(R.string.rar_info_lock) + "</b> " + context.getString(R.string.rar_info_absent) + "<br>";
      }
      
      //recovery record
      if ((flags & 0x40) == 0x40) {
        str += "<b>" + context.getString(R.string.rar_info_recovery) + "</b> " + context.getString(R.string.rar_info_present) + "<br>";
      } else {
        str += "<b>" + context.getString(R.string.rar_info_recovery) + "</b> " + context.getString(R.string.rar_info_absent) + "<br>";
      }
      
      //authenticity information
      if ((flags & 0x20) == 0x20) {
        str += "<b>" + context.getString(R.string.rar_info_verify) + "</b> " + context.getString(R.string.rar_info_present) + "<br>";
      } else {
        str += "<b>" + context.getString(R.string.rar_info_verify) + "</b> " + context.getString(R.string.rar_info_absent);
      }
    }
    
    return str;
  }
}
