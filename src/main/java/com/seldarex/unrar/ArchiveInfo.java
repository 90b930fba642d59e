/*
 * Plain holder whose public fields are set once by the constructor and can then be read or changed
 * directly by any caller.
 */
package com.seldarex.unrar;

/**
 * Totals of one archive listing: entry counts, packed and unpacked sizes and the compression ratio
 * in percent.
 */
public class ArchiveInfo
{
    public int fileCount;
    public int dirCount;
    /**
     * Both sizes are long so totals beyond the int range fit; nothing here checks them against
     * each other or against the ratio.
     */
    public long packedSize;
    public long unpackedSize;
    public int compressionRatio;

    public ArchiveInfo (int fileCount, int dirCount, long packedSize, long unpackedSize, int compressionRatio)
    {
        this.fileCount = fileCount;
        this.dirCount = dirCount;
        this.packedSize = packedSize;
        this.unpackedSize = unpackedSize;
        this.compressionRatio = compressionRatio;
    }
}
