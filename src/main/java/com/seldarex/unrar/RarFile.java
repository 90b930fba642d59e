/*
 * Wraps a RAR archive for browsing and extraction through a native library, which a static block
 * loads once per process. listEntries loads the full entry list from native code on first use and
 * folds it into the immediate children of one folder. extract resets shared state, then runs the
 * native extraction, which calls back into the public callback methods. The prompt callbacks block
 * their thread, polling every second until another thread fills an inherited field (mode, password
 * or volumeName) or cancel() sets the cancelled flag. extract clears those fields first so that
 * stale answers are not consumed.
 */
package com.seldarex.unrar;

import android.content.Context;

import com.seldarex.kkdrj.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RarFile extends ArchiveTask {
  /**
   * Entry list cached by loadEntries; null means it has not been loaded, which makes listEntries
   * fetch it.
   */
  protected ArrayList<FileInfo> entries = null;
  private Context context;
  
  /* Private variables */
  private ResultListener resultListener;
  /**
   * Volatile because cancel() writes it from another thread while the blocking callbacks and
   * extractCB poll it.
   */
  private volatile boolean cancelled = false;
  /**
   * Passed to onExtractionEnded as the aborted outcome; unlike cancelled, extractCB never clears
   * it, so it lasts until the next extract() resets it.
   */
  private boolean aborted = false;
  /**
   * Running count of native errors in the current extraction, passed with each onError; reset at
   * the start of extract().
   */
  private int errorCount;
  
  /* Protected variables */
  protected static boolean libraryLoaded = false;
  protected byte[] buffer;
  protected String currentVolume;
  
  /**
   * A null file throws IOException before initArchive runs; initArchive itself either returns true
   * or throws.
   */
  public RarFile(Context context, File file) throws IOException {
    super();
    this.context=context;
    if (file == null || initArchive(file.getAbsolutePath()) == false)
      throw new IOException();
  }
  
  /**
   * A null path still throws IOException, from inside initArchive.
   */
  public RarFile(Context context, String path) throws IOException {
    super();
    this.context=context;
    initArchive(path);
  }

  static {
    try {
        // Runs once when the class is initialised; if the library cannot be loaded the error is
        // only printed and libraryLoaded stays false, so getRarInfo returns null, listEntries
        // returns an empty list and extract does nothing.
        System.loadLibrary("unrar-jni");
        libraryLoaded = true;
    } catch (UnsatisfiedLinkError e) {
        e.printStackTrace();
    }
  }

  /* Maps an error code and sub code reported by the native library to a message */
  private String errorMessage(int error, int subError, String filename) {
    // Each case checks the sub code and returns a formatted resource string; an unmatched sub code
    // breaks out to the generic unknown-error message. Example: (24, 3) returns crc_error_2 with
    // the file name, while (24, 2) falls through to error_unknown.
    switch(error) {
      case 11:
        return context.getString(R.string.error_no_memory);
        
      case 24:
        if (subError == 1)
          return context.getString(R.string.crc_error_1, filename);
        else if (subError == 3)
          return context.getString(R.string.crc_error_2, filename);
        break;
        
      case 12:
        if (subError == 1)
          return context.getString(R.string.crc_error_1, filename);
        else if (subError == 2)
          return context.getString(R.string.error_bad_data);
        else if (subError == 3)
          return context.getString(R.string.crc_error_2, filename);
        break;
        
      case 13:
        if (subError == 2)
          return context.getString(R.string.error_invalid_archive, filename);
        else if (subError == 3)
          return context.getString(R.string.error_volume_bad);
        break;
      
      case 14:
        if (subError == 3)
          return context.getString(R.string.error_unknown_format);
        break;
      
      case 15:
        if (subError == 2)
          return context.getString(R.string.error_open, filename);
        else if (subError == 3)
          return context.getString(R.string.error_volume_open);
        break;
        
      case 16:
        if (subError == 3)
          return context.getString(R.string.error_create, filename);
        break;
        
      case 17:
        if (subError == 3)
          return context.getString(R.string.error_close, filename);
        break;
        
      case 18:
        if (subError == 3)
          return context.getString(R.string.error_read, filename);
        break;
        
      case 19:
        if (subError == 3)
          return context.getString(R.string.error_write, filename);
        break;
        
      case 21:
        if (subError == 3)
          return context.getString(R.string.error_unknown);
        break;
    }
    
    return context.getString(R.string.error_unknown);
  }
  
  /**
   * Only resets per-archive fields; the native library is not called here. destName defaults to
   * the archive's parent directory: "/sdcard/a.rar" gives "/sdcard", "/a.rar" gives an empty
   * string, and a path with no '/' makes substring(0, -1) throw StringIndexOutOfBoundsException.
   */
  private boolean initArchive(String path) throws IOException {
    if (path == null)
      throw new IOException();
    
    buffer = null;
    currentVolume = null;
    archivePath = path;
    destName = path.substring(0, path.lastIndexOf('/'));
    keepBrokenFiles = false;
    selectedFiles = null;
    
    return true;
  }
  
  @Override
  public String getDestName() {
    return destName;
  }
  
  @Override
  public String getArchivePath() {
    return archivePath;
  }


  @Override
  public void close() {
    buffer = null;
    currentVolume = null;
    archivePath = null;
    if (entries != null)
      entries.clear();
    entries = null;
    destName = null;
  }
  
  @Override
  public void setResultListener(ResultListener resultListener) {
    this.resultListener = resultListener;
  }
  
  @Override
  public void setCancelled(boolean cancel) {
    // Sets only aborted; the polling loops and extractCB read cancelled, so this call changes what
    // onExtractionEnded reports but does not by itself end a wait.
    aborted = cancel;
  }
  
  /**
   * Announces the name, then sleeps in one-second steps until another thread stores a value other
   * than -1 in mode or cancels, which returns 7. The value is returned and mode is reset to -1 so
   * the next prompt waits again. An interrupt is printed and the wait continues.
   */
  public int existsCallback(String name) {
    if (listener != null)
      listener.onFileExists(name);
    
    while (true) {
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      if (cancelled)
        return 7; //Cancel
      else if (mode != -1)
        break;
    }
    
    int data = mode;
    mode = -1;
    return data;
  }
  
  /**
   * Returns 1 once after a cancel and clears the flag, so that cancel is consumed here; otherwise
   * it reports the name and percent and returns 0.
   */
  public int extractCB(String name, int percent) {
    if (cancelled) {
      cancelled = false;
      return 1;
    }
    
    if (listener != null)
      listener.onFileStarted(name, percent);
    return 0;
  }
  
  @Override
  public void cancel() {
    // cancelled wakes the blocking callbacks and is consumed by extractCB; aborted persists for
    // the end-of-extraction report.
    cancelled = true;
    aborted = true;
  }
  
  @Override
  public Object getState() {
    // Null when the native library failed to load.
    return getRarInfo();
  }
  
  /**
   * Same polling scheme as existsCallback, answered through the inherited password field. It is
   * synchronized, so concurrent requests on one instance wait their turn. An empty answer becomes
   * null, the same value returned on cancel, and the field is cleared so the next request blocks
   * afresh.
   */
  public synchronized String getPassword(String name) {
    if (listener != null)
      listener.requestPassword(name);
    
    while (true) {
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      if (cancelled)
        return null;
      else if (password != null)
        break;
    }
    
    String data = null;
    if (password.length() > 0)
      data = password;
    
    password = null;
    return data;
  }
  
  /* Native methods */
  private native ArrayList<FileInfo> nativeGetEntries(String path);
  
  private static native RarFileInfo nativeGetRarInfo(String path);

  private native void nativeExtractAll(String source, String dest, String[] selectedFiles, boolean keepBroken);
  
  /* API Methods */
  @Override
  public boolean isReady() {
    return true;
  }
  
  public RarFileInfo getRarInfo() {
    if (libraryLoaded)
      return nativeGetRarInfo(archivePath);
    else
      return null;
  }
  
  public boolean loadEntries() {
    // Replaces any cached list; a null from native code is reported as a failed load.
    entries = nativeGetEntries(archivePath);
    return entries != null;
  }
  
  @Override
  public ArrayList<ExtendedFileInfo> listEntries(String folder) {
    // Every return path sends onReset, and the list is empty, never null, when the library is
    // missing or the load fails.
    ArrayList<ExtendedFileInfo> list = new ArrayList<ExtendedFileInfo>();
    if (libraryLoaded == false) {
      if (listener != null)
        listener.onReset();
      return list;
    }
    
    // Get entries from RAR
    if (listener != null)
      listener.onIdle();
    if (entries == null) {
      if (loadEntries() == false) {
        if (listener != null)
          listener.onReset();
        return list;
      }
    }
    
    // Process entries
    if (folder.length() != 0 && folder.endsWith("/") == false) {
      // Makes the prefix match whole path components: "docs" becomes "docs/", while an empty
      // folder stays empty and matches every entry.
      folder += "/";
    }
    int length = folder.length();
    for (FileInfo entry: entries) {
      if (entry.name.startsWith(folder)) {
        ExtendedFileInfo f = new ExtendedFileInfo();
        // Looks for another separator after the prefix. With folder "docs/" (length 5),
        // "docs/a.txt" has none and becomes file "a.txt", while "docs/sub/b.txt" has one at 8 and
        // is shown as directory "sub".
        int pos = entry.name.indexOf('/', length);
        if (pos == -1) {
          f.name = entry.name.substring(length);
          f.size = entry.size;
          f.date = entry.date;
          f.flags = entry.flags;
          f.checked = false;
          // Files take directory from flag bit 0x0020. Names collapsed from a deeper path are
          // always directories.
          f.directory = (entry.flags & 0x0020) == 0x0020;
        } else {
          // Size, date and flags come from the first entry that produced this directory name,
          // since later items with the same directory name are dropped below.
          f.name = entry.name.substring(length, pos);
          f.size = entry.size;
          f.date = entry.date;
          f.flags = entry.flags;
          f.checked = false;
          f.directory = true;
        }
        boolean exists = false;
        for (ExtendedFileInfo info: list) {
          // Duplicates are skipped only when the new item is a directory, so files with equal
          // names are all kept.
          if (f.directory && f.name.equals(info.name)) {
            exists = true;
            break;
          }
        }
        if (exists == false) {
          list.add(f);
        }
      }
    }
    
    if (listener != null)
      listener.onReset();
    return list;
  }
  
  @Override
  public void extract() {
    // Without the native library nothing happens and no listener callback is sent.
    if (libraryLoaded) {
      File dest = new File(destName);
      if (dest.exists() == false) {
        dest.mkdirs();
      }
      // Checked again because mkdirs may fail; the error is sent with count 1 and the native call
      // is skipped.
      if (dest.exists() == false) {
        if (listener != null)
          listener.onError(context.getString(R.string.error_creating_dest), 1);
        return;
      }
      if (listener != null)
        listener.onExtractionStarted();
      // Clears answers and flags left from an earlier run, so the blocking callbacks wait for
      // fresh replies and an old cancel does not end this run.
      volumeName = null;
      password = null;
      errorCount = 0;
      mode = -1;
      cancelled = false;
      aborted = false;
      long start = System.currentTimeMillis();
      
      // Extract the files
      nativeExtractAll(archivePath, destName, selectedFiles, keepBrokenFiles);
      
      // Reports whether a cancel was requested and the wall-clock milliseconds measured around the
      // native call.
      if (listener != null)
        listener.onExtractionEnded(aborted, System.currentTimeMillis() - start);
    }
  }
  
  @Override
  public void setDestName(String name) {
    destName = name;
  }
  
  /* Native callbacks */
  public void setArchiveAditionalInfo(int filecount, int dircount, long packed, long fsize, int prcRatio) {
    // Wraps the totals from native code and forwards them; they are dropped when no result
    // listener is set.
    ArchiveInfo info = new ArchiveInfo(filecount, dircount, packed, fsize, prcRatio);
    if (resultListener != null)
      resultListener.onResult(info);
  }
  
  public void showErrorDialog(int error, int subError, String filename) {
    // Counted even when no listener is set.
    errorCount++;
    if (listener != null)
      listener.onError(errorMessage(error, subError, filename), errorCount);
  }
  
  
  /**
   * Same polling scheme, answered through volumeName. It returns null on cancel or on an empty
   * answer, otherwise the supplied name, and clears volumeName afterwards.
   */
  public String showNativeNextVolume(String volume) {
    if (listener != null)
      listener.requestVolume(volume);
    
    while (true) {
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      if (cancelled)
        return null;
      else if (volumeName != null)
        break;
    }
    
    String data = null;
    if (volumeName.length() > 0)
      data = volumeName;
    
    volumeName = null;
    return data;
  }
  
  public void updateTotalProgress(String per) {
    // A value that is not an integer is ignored and reported as 0.
    int perInt = 0;
    try {
      perInt = Integer.parseInt(per);
    }
    catch (Exception e){}

    if (listener != null)
      listener.onProgress(new ArchiveItem(1, 100, perInt));
  }
}
