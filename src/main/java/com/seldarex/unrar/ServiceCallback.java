/*
 * Callbacks an archive task makes to report start, progress, errors and end, and to ask for a
 * password, the next volume or an overwrite choice.
 */
package com.seldarex.unrar;

public interface ServiceCallback {

    String requestPassword(String fileName);

    void onExtractionEnded(boolean canceled, long duration);

    boolean onProgress(ArchiveItem item);

    boolean onFileStarted(String fileName, int percent);

    String requestVolume(String volumeName);

    void onError(String message, int type);

    boolean onFileExists(String name);

    void onReset();

    void onIdle();

    void onExtractionStarted();

}
