package com.seldarex.unrar;

/**
 * Adds per-row checked and directory flags to FileInfo.
 */
public class ExtendedFileInfo extends FileInfo
{
	public boolean checked;
	public boolean directory;
}
