/*
 * Holds a file together with a second access file, an access timestamp and a deleted flag, all
 * plain mutable fields with no checks. Path and name are read from the main file and come back
 * null while it is unset; the no-argument constructor leaves every field at its empty value.
 */
package com.evbetia.player.util;

import java.io.File;

public class FileInfo
{
    private File file;
    private File accessFile;
    private long accessedTimestamp = 0L;
    private boolean deleted = false;

    public FileInfo()
    {
        accessFile = file = null;
        accessedTimestamp = 0L;
        deleted = false;
    }

    public FileInfo(File file)
    {
        this.file = file;
    }

    public String getAbsolutePath()
    {
        return file != null ? file.getAbsolutePath() : null;
    }

    public String getName()
    {
        return file == null ? null : file.getName();
    }

    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public File getAccessFile()
    {
        return accessFile;
    }

    public void setAccessFile(File accessFile)
    {
        this.accessFile = accessFile;
    }

    /**
     * The primitive field is boxed on return, so this never yields null, and 0 means no timestamp
     * was set.
     */
    public Long getAccessedTimestamp()
    {
        return accessedTimestamp;
    }

    public void setAccessedTimestamp(long accessedTimestamp)
    {
        this.accessedTimestamp = accessedTimestamp;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    @Override
    public String toString()
    {
        // Prints only the file name without its directory, and null when no file is set.
        return getName();
    }

}
