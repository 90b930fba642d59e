/*
 * A single callback that receives an ArchiveInfo result.
 */
package com.seldarex.unrar;

public interface ResultListener
{
    void onResult (ArchiveInfo info);
}
