/*
 * Shared state and contract for an archive extractor: callers fill in the destination, selected
 * files, broken-file policy and callback through the setters and then call extract, while
 * subclasses supply listing, extraction, cancellation and cleanup. The mode, password and volume
 * name are volatile so that answers written from another thread while extract runs are visible to
 * it.
 */
package com.seldarex.unrar;

import java.util.ArrayList;

public abstract class ArchiveTask {

    protected String archivePath;
    protected volatile int mode;
    protected ServiceCallback listener;
    protected volatile String password;
    protected volatile String volumeName;
    protected boolean keepBrokenFiles;
    protected String[] selectedFiles;
    protected String destName;

    /**
     * Takes the text after the last '/', so "/sdcard/a.rar" gives "a.rar"; a path with no slash is
     * returned whole, since lastIndexOf gives -1 and the substring starts at 0.
     */
    public String getArchiveName() {
        return archivePath.substring(archivePath.lastIndexOf('/') + 1);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(ServiceCallback callback) {
        this.listener = callback;
    }

    public abstract void setResultListener(ResultListener resultListener);

    public void setDestName(String outPath) {
        this.destName = outPath;
    }

    public abstract void setCancelled(boolean input);

    public void setSelectedFiles(String[] selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public String getDestName() {
        return destName;
    }

    public abstract ArrayList<ExtendedFileInfo> listEntries(String folder);

    public void setKeepBrokenFiles(boolean keepBrokenFiles) {
        this.keepBrokenFiles = keepBrokenFiles;
    }

    public abstract void extract();

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public abstract void close();

    public abstract void cancel();


    public abstract Object getState();

    public abstract boolean isReady();

    public boolean isKeepBrokenFiles() {
        return keepBrokenFiles;
    }

    public String[] getSelectedFiles() {
        return selectedFiles;
    }

}
