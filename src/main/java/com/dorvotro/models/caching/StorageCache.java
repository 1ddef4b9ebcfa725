package com.dorvotro.models.caching;

import android.app.Activity;
import android.content.Context;

import com.dorvotro.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps cached PDFs under cacheDir/pdfs within a size limit and removes each evicted PDF's MD5
 * side file.
 */
public class StorageCache {

    // Default cache size is 500MBs
    private static final long CACHE_LIMIT = 500 * 1024 * 1024;

    private static final long BYTES_IN_A_MEGABTYE = 1024 * 1024;

    /**
     * Tries the cache file first, then the failover file. Returns null only when both are missing,
     * unreadable or empty.
     */
    public static String readMd5FromFile(File cacheFile, File failoverFile) {

        String MD5 = readMD5(cacheFile);
        if (StringUtils.isNotEmpty(MD5)) {
            return MD5;
        }

        MD5 = readMD5(failoverFile);
        if (StringUtils.isNotEmpty(MD5)) {
            return MD5;
        }

        return null;
    }

    /**
     * Read errors are logged and turned into null.
     */
    private static String readMD5(File file) {
        try {
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            final String error = String.valueOf(e);
            Logger.e(StorageCache.class, "error reading MD5 " + error);
            return null;
        }
    }

    /**
     * Eviction runs before the MD5 is written. IOExceptions are logged, not thrown.
     */
    public static void writeMD5(String cacheableString, Context context, File md5ToWrite) {
        try {
            final String writePath = md5ToWrite.toString();
            Logger.v(StorageCache.class, "Writing MD5 File - " + writePath);
            enforceCacheSizeLimit(context);
            FileUtils.write(md5ToWrite, cacheableString);
        } catch (IOException e) {
            String error = String.valueOf(e);
            Logger.e(StorageCache.class, "error writing MD5 " + error);
        }
    }

    /**
     * Checks a file path against a provided ContextWrapper for internal storage, necessary to block
     * write attempts outside of the cache directory
     *
     * @param context  A ContextWrapper representing the app's internal storage caching directory
     * @param newFile  File containing the path to check
     * @return  true if the path was found within the app's internal storage, false otherwise
     */
    private static boolean isFilePathWithinCache(Context context, File newFile) {
        final File expanded;
        final File storageCache;
        try {
            expanded = newFile.getCanonicalFile();
            storageCache = context.getCacheDir().getCanonicalFile();
        } catch (IOException e) {
            return false;
        }
        // Walks up the parents of the canonical path until one equals the cache dir or the root is
        // passed.
        for (File root = expanded; root != null; root = root.getParentFile()) {
            if (root.equals(storageCache)) {
                return true;
            }
        }
        return false;
    }

    public static void copyFile(Activity context, File sourcePath, File destinationFile) throws IOException {
        // Both paths must lie inside the cache dir. A failure on either throws before anything is
        // evicted or copied.
        if (!isFilePathWithinCache(context, sourcePath)) {
            throw new IOException("Provided path - " + sourcePath +
                                  " was not within application storage cache");
        }

        if (!isFilePathWithinCache(context, destinationFile)) {
            throw new IOException("Provided path - " + destinationFile +
                                  " was not within application storage cache");
        }

        // Eviction runs before the copy, so the copied file is not counted by this check.
        enforceCacheSizeLimit(context);

        FileUtils.copyFile(sourcePath, destinationFile);
    }


    public static OutputStream addArticleFile(Context context, File pdfFile) throws IOException, NoSuchAlgorithmException {
        if (!isFilePathWithinCache(context, pdfFile)) {
            throw new IOException("Provided path - " + pdfFile +
                                  " was not within application storage cache");
        }

        // The size check happens before any bytes are written. The new PDF is counted only by
        // later calls.
        enforceCacheSizeLimit(context);

        // The caller must close the returned stream for the MD5 file to be written.
        return new CachedArticleOutputStream(context, pdfFile);
    }


    /**
     * Enforces a 500MB limit on the managed cache directories.
     * If over 500MB, removes files OLDEST to NEWEST until the managed size is at most 80% of the limit.
     * Also works alongside CachedArticleOutputStream and removes Md5s that match the removed pdf.
     */
    public static synchronized void enforceCacheSizeLimit(Context context) {
        // check the size of the cache folder directories using apache commons FileUtils as we make new files
        String managedDirectories[] = {"pdfs"};
        // Only the pdfs directory counts toward the limit. A missing directory makes
        // sizeOfDirectory throw IllegalArgumentException, which is logged and counted as zero.
        long managedDirectorySize = 0;

        for (int i = 0; i < managedDirectories.length; i++) {
            File managedDirectory = new File(context.getCacheDir(), managedDirectories[i]);
            try {
                managedDirectorySize += FileUtils.sizeOfDirectory(managedDirectory);
            } catch (IllegalArgumentException e) {
                Logger.e(e);
            }
        }

        Logger.v(StorageCache.class, "Enforcing Cache Policy - size of managed portion of cache = " + managedDirectorySize);

        // if the calculated size is over 500MBs
        if (managedDirectorySize > CACHE_LIMIT) {
            // grab the files
            Collection pdfs = new ArrayList();
            String pdfDirString = "pdfs";
            File pdfDirectory = new File(context.getCacheDir(), pdfDirString);
            pdfs.addAll(FileUtils.listFiles(pdfDirectory, FileFilterUtils.fileFileFilter(), FileFilterUtils.trueFileFilter()));

            // sort them by OLDEST to NEWEST
            List pdfsList = new ArrayList(pdfs);
            // Ascending last-modified order puts the oldest file at index 0.
            Collections.sort(pdfsList, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);

            // delete the oldest files, subtracting their sizes from the cache total, until it is down to 80% of the limit
            do {
                // Files are deleted oldest first until the total is at most 80% of the limit. With
                // a 500 MB limit, the target is 400 MB.
                File pdfToDelete = (File) pdfsList.remove(0);

                // Only .pdf files have a matching MD5 side file, found by the same base name.
                if (FilenameUtils.getExtension(pdfToDelete.toString()).equals("pdf")) {
                    // find the MD5 associated with this PDF
                    File md5folder = new File(context.getCacheDir(), "md5s");
                    File md5ToDelete = new File(md5folder, FilenameUtils.getBaseName(pdfToDelete.toString()) + ".md5");

                    // if an md5 file exists, CachedArticleOutputStream wrote it for this pdf
                    if (md5ToDelete.exists()) {
                        // delete the md5; its size was not counted by the initial FileUtils.sizeDirectory method
                        md5ToDelete.delete();
                    }
                }

                String pathDeleting = pdfToDelete.toString();
                Logger.v(StorageCache.class, "Cleaning cache, deleting file: " + pathDeleting);
                // store a ref to the size of the file
                long fileSize = FileUtils.sizeOf(pdfToDelete);
                //delete the file
                pdfToDelete.delete();
                //subtract the size of the file from the cache limit total
                managedDirectorySize -= fileSize;

            } while (managedDirectorySize > CACHE_LIMIT * 0.8);
        }

    }

}
