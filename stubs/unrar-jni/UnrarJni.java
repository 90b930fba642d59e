/*
 * Replacement for the work of RarFile's native library "unrar-jni", which cannot be had here.
 * unrar_jni.c beside this file forwards RarFile's three native methods to the static methods
 * below; they list, describe and extract RAR archives with the junrar package and report through
 * RarFile's own callbacks: entries, totals, per-file and total progress, the file-exists,
 * password and next-volume prompts, and errors with the codes RarFile.errorMessage knows.
 */
package com.seldarex.unrarjni;

import com.github.junrar.Archive;
import com.github.junrar.ArchiveOptions;
import com.github.junrar.exception.CrcErrorException;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.WrongPasswordException;
import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.rarfile.MainHeader;
import com.github.junrar.rarfile.UnrarHeadertype;
import com.github.junrar.rarfile.rar5.Rar5MainHeader;
import com.github.junrar.unpack.ComprDataIO;
import com.github.junrar.unpack.Unpack;
import com.github.junrar.volume.FileVolume;
import com.github.junrar.volume.Volume;
import com.github.junrar.volume.VolumeHelper;
import com.github.junrar.volume.VolumeManager;
import com.seldarex.unrar.FileInfo;
import com.seldarex.unrar.RarFile;
import com.seldarex.unrar.RarFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class UnrarJni {
    // Error codes and where they happened, as RarFile.errorMessage reads them
    private static final int BAD_DATA = 12, BAD_ARCHIVE = 13, OPEN = 15, CREATE = 16, WRITE = 19,
            UNKNOWN = 21, BAD_PASSWORD = 24;
    private static final int READING_HEADER = 1, OPENING_ARCHIVE = 2, EXTRACTING = 3;
    // Answers of RarFile.existsCallback: the file-exists spinner's position + 1, or cancel
    private static final int SKIP = 2, OVERWRITE_ALL = 3, SKIP_ALL = 4, CANCEL = 7;
    // Main-header bits that RarFileInfo reads
    private static final int LOCK = 0x04, SOLID = 0x08, RECOVERY = 0x40;
    private static final int FOLDER = 0x20;

    private UnrarJni() {
    }

    /** Ends an extraction: the user cancelled, or left a prompt unanswered. */
    private static class Stop extends IOException {
    }

    /** Gives the volumes of a set in turn; with a RarFile it asks for one that is missing. */
    private static class Volumes implements VolumeManager {
        private final File first;
        private final RarFile rar;

        Volumes(File first, RarFile rar) {
            this.first = first;
            this.rar = rar;
        }

        @Override
        public Volume nextVolume(Archive archive, Volume last) throws IOException {
            if (last == null)
                return new FileVolume(archive, first);
            MainHeader main = archive.getMainHeader();
            boolean oldNaming = main != null && (!main.isNewNumbering() || archive.isOldFormat());
            File next = new File(VolumeHelper.nextVolumeName(((FileVolume) last).getFile().getAbsolutePath(), oldNaming));
            if (!next.exists()) {
                String given = rar == null ? null : rar.showNativeNextVolume(next.getAbsolutePath());
                if (given == null)
                    throw new Stop();
                next = new File(given);
            }
            return new FileVolume(archive, next);
        }
    }

    /** Counts what junrar writes, reports the file's percent and stops when RarFile says so. */
    private static class Progress extends FilterOutputStream {
        private final RarFile rar;
        private final String name;
        private final long size;
        private long written;
        private int percent;

        Progress(OutputStream out, RarFile rar, String name, long size) {
            super(out);
            this.rar = rar;
            this.name = name;
            this.size = size;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            out.write(data, offset, length);
            written += length;
            int now = size > 0 ? (int) (written * 100 / size) : 100;
            if (now != percent) {
                percent = now;
                if (rar.extractCB(name, percent) == 1)
                    throw new Stop();
            }
        }
    }

    private static Archive open(File file, RarFile rar, String password) throws IOException, RarException {
        return new Archive(new Volumes(file, rar), ArchiveOptions.builder().password(password).build());
    }

    /** RAR4 encrypted headers open without a password, but with no entries. */
    private static boolean headersLocked(Archive archive) {
        MainHeader main = archive.getMainHeader();
        return main != null && main.isEncrypted() && archive.getFileHeaders().isEmpty();
    }

    /**
     * Opens the archive, asking RarFile for the password of encrypted headers; null if it can't.
     * Only an extraction asks for missing volumes and reports errors.
     */
    private static Archive openAsking(File file, RarFile rar, boolean extracting) {
        RarFile volumeAsker = extracting ? rar : null;
        boolean reportErrors = extracting;
        try {
            Archive archive = open(file, volumeAsker, null);
            if (!headersLocked(archive))
                return archive;
            archive.close();
            String password = rar.getPassword(null);
            if (password == null)
                return null;
            archive = open(file, volumeAsker, password);
            if (!headersLocked(archive))
                return archive;
            archive.close();
            if (reportErrors)
                rar.showErrorDialog(BAD_PASSWORD, READING_HEADER, file.getName());
        } catch (WrongPasswordException e) {
            if (reportErrors)
                rar.showErrorDialog(BAD_PASSWORD, READING_HEADER, file.getName());
        } catch (RarException e) {
            if (reportErrors)
                rar.showErrorDialog(BAD_ARCHIVE, OPENING_ARCHIVE, file.getName());
        } catch (IOException e) {
            if (reportErrors)
                rar.showErrorDialog(OPEN, OPENING_ARCHIVE, file.getName());
        }
        return null;
    }

    private static String nameOf(FileHeader header) {
        return header.getFileName().replace('\\', '/');
    }

    /** The headers of this volume and of the next ones while a file continues into them. */
    private static List<FileHeader> allHeaders(Archive archive) {
        List<FileHeader> all = new ArrayList<>();
        while (true) {
            List<FileHeader> headers = archive.getFileHeaders();
            for (FileHeader header : headers)
                if (!header.isSplitBefore())
                    all.add(header);
            if (headers.isEmpty() || !headers.get(headers.size() - 1).isSplitAfter())
                return all;
            try {
                archive.setVolume(archive.getVolumeManager().nextVolume(archive, archive.getVolume()));
            } catch (IOException | RarException e) {
                return all;
            }
        }
    }

    public static ArrayList<FileInfo> getEntries(RarFile rar, String path) {
        Archive archive = openAsking(new File(path), rar, false);
        if (archive == null)
            return null;
        ArrayList<FileInfo> entries = new ArrayList<>();
        int files = 0, folders = 0;
        long packed = 0, unpacked = 0;
        try {
            for (FileHeader header : allHeaders(archive)) {
                int date = header.getMTime() == null ? 0 : (int) (header.getMTime().getTime() / 1000);
                entries.add(new FileInfo(nameOf(header), date, header.isDirectory() ? FOLDER : 0,
                        header.getFullUnpackSize()));
                if (header.isDirectory()) {
                    folders++;
                } else {
                    files++;
                    packed += header.getFullPackSize();
                    unpacked += header.getFullUnpackSize();
                }
            }
        } finally {
            closeQuietly(archive);
        }
        rar.setArchiveAditionalInfo(files, folders, packed, unpacked,
                unpacked > 0 ? (int) (packed * 100 / unpacked) : 0);
        return entries;
    }

    public static RarFileInfo getRarInfo(String path) {
        File file = new File(path);
        try {
            Archive archive = open(file, null, null);
            int flags = 0;
            MainHeader main = archive.getMainHeader();
            if (main != null)
                flags = main.getFlags();
            for (BaseBlock block : archive.getHeaders()) {
                if (block instanceof Rar5MainHeader) {
                    Rar5MainHeader rar5 = (Rar5MainHeader) block;
                    flags = (rar5.isSolid() ? SOLID : 0) | (rar5.isLocked() ? LOCK : 0)
                            | (rar5.isProtected() ? RECOVERY : 0);
                }
            }
            String comment = readComment(archive);
            archive.close();
            return new RarFileInfo(file.getName(), comment, flags);
        } catch (IOException | RarException e) {
            return null;
        }
    }

    /** The text of a RAR4 archive's comment, kept in a CMT service header, or null without one. */
    private static String readComment(Archive archive) throws IOException, RarException {
        for (BaseBlock block : archive.getHeaders()) {
            if (block.getHeaderType() != UnrarHeadertype.NewSubHeader
                    || !"CMT".equals(new String(((FileHeader) block).getFileNameByteArray())))
                continue;
            FileHeader header = (FileHeader) block;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            ComprDataIO data = new ComprDataIO(archive);
            data.init(text);
            data.init(header);
            if (header.getUnpMethod() == 0x30) {
                byte[] stored = new byte[(int) header.getFullUnpackSize()];
                text.write(stored, 0, Math.max(0, data.unpRead(stored, 0, stored.length)));
            } else {
                Unpack unpack = new Unpack(data);
                unpack.init(null);
                unpack.setDestSize(header.getFullUnpackSize());
                unpack.doUnpack(header.getUnpVersion(), false);
            }
            return text.toString();
        }
        return null;
    }

    private static boolean isSelected(String name, String[] selected) {
        if (selected == null)
            return true;
        for (String entry : selected) {
            // The browser gives "/a.txt" at the root, "docs/a.txt" below it, "docs/img/" for a folder
            String wanted = entry.startsWith("/") ? entry.substring(1) : entry;
            if (wanted.endsWith("/") ? (name + "/").startsWith(wanted) : name.equals(wanted))
                return true;
        }
        return false;
    }

    public static void extractAll(RarFile rar, String source, String dest, String[] selected, boolean keepBroken) {
        Archive archive = openAsking(new File(source), rar, true);
        if (archive == null)
            return;
        try {
            new Extraction(rar, archive, dest, selected, keepBroken).run();
        } catch (Stop e) {
            // cancelled or a prompt declined: RarFile reports how the task ended
        } catch (IOException | RarException e) {
            rar.showErrorDialog(UNKNOWN, EXTRACTING, new File(source).getName());
        } finally {
            closeQuietly(archive);
        }
    }

    private static class Extraction {
        private final RarFile rar;
        private final Archive archive;
        private final File destDir;
        private final String[] selected;
        private final boolean keepBroken;
        private String password;
        private boolean overwriteAll, skipAll;
        private long total, done;
        private int totalPercent = -1;

        Extraction(RarFile rar, Archive archive, String dest, String[] selected, boolean keepBroken) throws IOException {
            this.rar = rar;
            this.archive = archive;
            this.destDir = new File(dest).getCanonicalFile();
            this.selected = selected;
            this.keepBroken = keepBroken;
            this.password = archive.getPassword(); // given for encrypted headers, else null
        }

        void run() throws IOException, RarException {
            while (true) {
                // junrar holds one volume's headers at a time, so the total grows volume by volume
                List<FileHeader> headers = new ArrayList<>(archive.getFileHeaders());
                for (FileHeader header : headers)
                    if (!header.isSplitBefore() && !header.isDirectory() && isSelected(nameOf(header), selected))
                        total += header.getFullUnpackSize();
                reportTotal();
                Volume volume = archive.getVolume();
                for (FileHeader header : headers)
                    if (!header.isSplitBefore() && isSelected(nameOf(header), selected))
                        extract(header);
                if (headers.isEmpty() || !headers.get(headers.size() - 1).isSplitAfter())
                    break;
                // A file that goes on in the next volume: extracting it moved there already
                if (archive.getVolume() == volume)
                    archive.setVolume(archive.getVolumeManager().nextVolume(archive, volume));
            }
            done = total;
            reportTotal();
        }

        private void reportTotal() {
            int percent = total > 0 ? (int) (done * 100 / total) : 100;
            if (percent != totalPercent) {
                totalPercent = percent;
                rar.updateTotalProgress(String.valueOf(percent));
            }
        }

        private void extract(FileHeader header) throws IOException {
            String name = nameOf(header);
            File target = new File(destDir, name).getCanonicalFile();
            if (!target.getPath().startsWith(destDir.getPath() + File.separator)) {
                rar.showErrorDialog(CREATE, EXTRACTING, name);
                return;
            }
            if (header.isDirectory()) {
                if (!target.isDirectory() && !target.mkdirs())
                    rar.showErrorDialog(CREATE, EXTRACTING, name);
                return;
            }
            if (target.exists() && !askOverwrite(name)) {
                done += header.getFullUnpackSize();
                reportTotal();
                return;
            }
            if (header.isEncrypted() && password == null) {
                password = rar.getPassword(name);
                if (password == null)
                    throw new Stop();
                archive.setPassword(password);
            }
            if (rar.extractCB(name, 0) == 1)
                throw new Stop();
            target.getParentFile().mkdirs();
            OutputStream out;
            try {
                out = new FileOutputStream(target);
            } catch (FileNotFoundException e) {
                rar.showErrorDialog(CREATE, EXTRACTING, name);
                return;
            }
            int error = 0;
            try (OutputStream progress = new Progress(out, rar, name, header.getFullUnpackSize())) {
                archive.extractFile(header, progress);
            } catch (CrcErrorException | WrongPasswordException e) {
                error = header.isEncrypted() ? BAD_PASSWORD : BAD_DATA;
            } catch (RarException e) {
                Stop stop = stopIn(e);
                if (stop != null) {
                    target.delete();
                    throw stop;
                }
                error = UNKNOWN;
            } catch (Stop e) {
                target.delete();
                throw e;
            } catch (IOException e) {
                error = WRITE;
            }
            if (error != 0) {
                rar.showErrorDialog(error, EXTRACTING, name);
                if (!keepBroken)
                    target.delete();
            }
            done += header.getFullUnpackSize();
            reportTotal();
        }

        /** Asks RarFile unless an earlier answer was "all"; false to skip the file. */
        private boolean askOverwrite(String name) throws Stop {
            if (overwriteAll)
                return true;
            if (skipAll)
                return false;
            int answer = rar.existsCallback(name);
            if (answer == CANCEL)
                throw new Stop();
            overwriteAll = answer == OVERWRITE_ALL;
            skipAll = answer == SKIP_ALL;
            return answer != SKIP && answer != SKIP_ALL;
        }
    }

    /** junrar wraps what the volume manager throws. */
    private static Stop stopIn(Throwable e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause())
            if (cause instanceof Stop)
                return (Stop) cause;
        return null;
    }

    private static void closeQuietly(Archive archive) {
        try {
            archive.close();
        } catch (IOException e) {
            // nothing left to do with it
        }
    }
}
