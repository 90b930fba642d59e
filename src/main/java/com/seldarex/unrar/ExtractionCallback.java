/*
 * Callbacks an extraction reports through: total and per-file progress, start, completion with
 * elapsed milliseconds, errors and a user choice.
 */
package com.seldarex.unrar;

public interface ExtractionCallback
{
	public void onTotalProgress (ArchiveItem item);
	public void onExtractProgress (String fileName, int progress);
	public void onExtractionStarted (String archiveName, String destName);
	public void onComplete (boolean cancelled, long millis);
	public void onError (String title, int count);
	public void onChoice (int result);
}
