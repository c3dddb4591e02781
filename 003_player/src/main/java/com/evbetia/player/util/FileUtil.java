/*
 * Deletes files matched by extension, gzip-compresses a single file, and compares file extensions
 * ignoring case. Deletion walks Commons IO's file iterator, optionally keeping files modified at
 * or after a cutoff. Compression writes to a temporary .gz.tmp sibling, deletes the source only
 * after the streams are closed, then renames the result to .gz; on any error it removes the
 * temporary file and returns the untouched source.
 */
package com.evbetia.player.util;

import com.google.common.io.Closer;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.LoggerTagMessageDecorator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil
{

    @SuppressWarnings("WeakerAccess")
	public FileUtil()
    {
    }

    public static void deleteAllFiles(File dir, String[] extentions)
    {
        // Recurses into subdirectories; the extensions go to Commons IO unchanged, where null
        // matches every file.
        deleteFiles(dir, extentions, true);
    }

    public static void deleteFiles(File dir, String[] extentions, boolean recursive)
    {
        Iterator<File> fileIt = FileUtils.iterateFiles(dir, extentions, recursive);

        File file;
        while (fileIt.hasNext())
        {
            file = fileIt.next();
            // A failed delete does not stop the loop; the remaining files are still tried.
            file.delete();
        }
    }

    public static void deleteFiles(File dir, String[] extentions, boolean recursive, long olderThanBeforeInMilliseconds)
    {
        Iterator<File> fileIt = FileUtils.iterateFiles(dir, extentions, recursive);

        File file;
        while (fileIt.hasNext())
        {
            file = fileIt.next();
            // The cutoff is an absolute epoch time in milliseconds, not an age: with a cutoff of
            // 2000, a file modified at 1000 is deleted and one modified at 2000 is kept.
            if (file.lastModified() < olderThanBeforeInMilliseconds)
                file.delete();
        }
    }

    public static File compressFile(File file)
    {
        final ILogger logger = new LoggerTagMessageDecorator("compressFile(" + file.getName() + ")", AppContext.logger());
        // Writing under a temporary name keeps a half-written archive from ever carrying the final
        // .gz name.
        final File zipFile = new File(file.getAbsolutePath() + ".gz.tmp");
        logger.debug(FileUtil.class, "using java gzip");
        {
            final Closer closer = Closer.create();
            try
            {
                final OutputStream fileOut = closer.register(new BufferedOutputStream(new FileOutputStream(zipFile), 2048));
                final GZIPOutputStream gzipOut = new GZIPOutputStream(fileOut);
                final InputStream fileIn = new BufferedInputStream(new FileInputStream(file), 2048);
                // Closer closes in reverse order of registration, so the input closes first, then
                // the gzip stream, then the underlying file stream.
                closer.register(gzipOut);
                closer.register(fileIn);
                byte[] buf = new byte[1024];
                int rd = fileIn.read(buf);
                while (rd > 0)
                {
                    gzipOut.write(buf, 0, rd);
                    rd = fileIn.read(buf);
                }
                // Closing here writes the gzip trailer before the source is deleted; if this
                // throws, the catch runs and the source is left in place.
                gzipOut.close();
                fileOut.close();
                file.delete();
            }
            catch (Exception e)
            {
                AppContext.logger().debug(FileUtil.class, "error writing zip file", e);
                zipFile.delete();
                // Returning the original file tells the caller nothing was compressed; the finally
                // block still closes every registered stream.
                return file;
            }
            finally
            {
                try
                {
                    closer.close();
                }
                catch (Exception e)
                {
                    logger.trace(FileUtil.class, "error when closing streams");
                }
            }
        }

        logger.trace(FileUtil.class, "compressed with java gzip");
        File finalZipFile = new File(file.getAbsolutePath() + ".gz");
        zipFile.renameTo(finalZipFile);
        return finalZipFile;
    }

    public static boolean hasExtension(File file, String extension)
    {
        return file != null ? hasExtension(file.getName(), extension) : false;
    }

    public static boolean hasExtension(String filePath, String extension)
    {
        // Commons IO takes the text after the last dot, so "clip.MP4" with "mp4" gives true, while
        // a name with no dot has an empty extension that matches only an empty argument.
        return filePath != null && extension != null ? FilenameUtils.getExtension(filePath).toLowerCase(Locale.ENGLISH).equals(extension.toLowerCase(Locale.ENGLISH)) : false;
    }

}
