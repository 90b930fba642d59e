/*
 * Extracts a zip archive into a destination folder, by default the archive's parent folder, and
 * reports progress to the inherited listener. extract() builds a ZipUnpacker from archivePath and
 * destName and runs extractAll. extractAll walks the entries, checks that each resolved path stays
 * inside the destination, and copies file data in 4096-byte reads. cancel() sets a flag in that
 * unpacker, and the copy loop checks it after each read.
 */
package com.seldarex.unrar;

import android.content.Context;

import com.seldarex.kkdrj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor extends ArchiveTask {
	private Context context;

	private ZipUnpacker unzipper;

	 class ZipUnpacker {
		private String archivePath, destDir;
		/**
		 * Both counts go into every progress report; doneEntries equals the index of the entry
		 * being processed, so it reads 0 while the first entry is copied.
		 */
		private int totalEntries, doneEntries;
		private boolean cancelled;

		public ZipUnpacker(String path, String destDir) {
			archivePath = path;
			this.destDir = destDir;

			// Entry paths are joined to destDir by plain concatenation, so "/sdcard/out" plus
			// "a.txt" would otherwise give "/sdcard/outa.txt".
			if (!this.destDir.endsWith(File.separator))
				this.destDir += File.separator;

			// An empty entry path creates the destination folder itself.
			makeDir("");

			cancelled = false;
		}

		private void makeDir(String entryPath) {
			File f = new File(destDir + entryPath);
			f.mkdirs();
		}

		/**
		 * Resolves the entry against the canonical destination and throws if it lands outside it.
		 * For example, with destination "/x/out", entry "../a" resolves to "/x/a" and is rejected.
		 * Comparing against the prefix with a trailing separator also rejects "/x/outer".
		 */
		private File entryFile(String entryPath) throws IOException {
			String basePath = new File(destDir).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			File f = new File(destDir + entryPath);
			String target = f.getCanonicalPath();
			if (!target.equals(basePath) && !target.startsWith(prefix)) {
				throw new IOException("Entry is outside of the target dir: "
						+ entryPath);
			}
			return f;
		}

		public void extractAll() throws IOException {
			// The archive is closed however the loop ends, its entry streams with it.
			try (ZipFile zipFile = new ZipFile(archivePath)) {

				totalEntries = zipFile.size();
				doneEntries = 0;

				Enumeration<? extends ZipEntry> e = zipFile.entries();

				final int BUFFER_SIZE = 4096;
				byte buf[] = new byte[BUFFER_SIZE];
				while (e.hasMoreElements()) {
					ZipEntry entry = e.nextElement();

					// get progress
					if (listener != null) {
						// Fires for directory entries too, always with 0 percent.
						listener.onFileStarted(entry.getName(), 0);
						listener.onProgress(new ArchiveItem(2,
								totalEntries, doneEntries));
					}

					if (!entry.isDirectory()) {
						File target = entryFile(entry.getName());
						File parentDir = target.getParentFile();
						// Parent folders are created here because an archive may list a file
						// before its directory entry, or without one.
						if (!parentDir.exists()) {
							parentDir.mkdirs();
						}
						InputStream is = zipFile.getInputStream(entry);
						FileOutputStream fos = new FileOutputStream(target, false);

						long totalSize = entry.getSize();
						int progress = -1;
						long currentSize = 0;
						long updateCount = 0;

						do {
							int numBytesRead = is.read(buf);
							if (numBytesRead == -1)
								break;

							// Checked after a read and before the write. The partial file is
							// removed only when its length differs from the declared size.
							// Returning skips the final progress report.
							if (cancelled) {
								fos.close();
								is.close();

								// remove the last file..
								File f = new File(destDir + entry.getName());
								if (f.exists() && f.length() != entry.getSize()) {
									f.delete();
								}

								return;
							}

							fos.write(buf, 0, numBytesRead);

							currentSize += numBytesRead;

							updateCount++;
							// Throttles reports to one per 257 reads, about 1 MB with the
							// 4096-byte buffer.
							if (listener != null && updateCount > 256) {
								listener.onProgress(new ArchiveItem(
										2, totalEntries,
										doneEntries));

								updateCount = 0;
							}

							// get progress
							int p = (int) (((double) currentSize / totalSize) * 100);

							if (progress < p) {
								if (listener != null) {
									listener.onFileStarted(entry.getName(), p);
								}
								progress = p;
							}
						} while (true);

						fos.close();
						is.close();

					} else {
						// Directory entries are also path-checked, so an escaping directory name
						// throws before any folder is made.
						entryFile(entry.getName());
						makeDir(entry.getName());
					}

					doneEntries++;
				}

				// get progress
				if (listener != null) {
					listener.onProgress(new ArchiveItem(2,
							totalEntries, doneEntries));
				}

			}
		}

		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}
	}

	public ZipExtractor(Context context, File file) throws IOException {
		this.context = context;

		// setPath returns true for any non-null path, so only a null file reaches the throw.
		if (file != null && setPath(file.getAbsolutePath())) {
			return;
		}

		throw new IOException();
	}

	public ZipExtractor(Context context, String path) throws IOException {
		this.context = context;
		setPath(path);
	}

	private boolean setPath(String path) throws IOException {
		if (path == null)
			throw new IOException();

		archivePath = path;
		// The path must contain '/'; "/sdcard/a.zip" gives destName "/sdcard".
		final int i = archivePath.lastIndexOf('/');
		destName = archivePath.substring(0, i);
		return true;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setDestName(String name) {
		destName = name;
	}

	@Override
	public String getDestName() {
		return destName;
	}

	@Override
	public void setResultListener(ResultListener resultListener) {

	}

	@Override
	public String getArchivePath() {
		return archivePath;
	}

	@Override
	public Object getState() {
		return null;
	}

	@Override
	public void setCancelled(boolean cancelled) {

	}

	@Override
	public void extract() {
		long time = System.currentTimeMillis();

		if (listener != null)
			listener.onExtractionStarted();

		// unzip
		unzipper = new ZipUnpacker(archivePath, destName);
		// Any exception, including a rejected entry path, stops the remaining entries, but
		// onExtractionEnded is still sent afterwards.
		try {
			unzipper.extractAll();
		} catch (Exception e) {
			e.printStackTrace();

			if (listener != null) {
				listener.onError(context.getString(R.string.error_txt), 1);
			}
		}

		if (listener != null)
			listener.onExtractionEnded(unzipper.cancelled, System.currentTimeMillis() - time);
	}

	@Override
	public ArrayList<ExtendedFileInfo> listEntries(String path) {
		return null;
	}

	@Override
	public void close() {
		// Only the paths are cleared; the unpacker is kept, so cancel() still reaches it.
		archivePath = null;
		destName = null;
	}

	@Override
	public void cancel() {
		// Null until extract() has created the unpacker.
		if (unzipper != null)
			unzipper.setCancelled(true);
	}
}
