/*
 * File-system helpers for exporting, listing, zipping, deleting and reading files. Export starts
 * in copyPdfToExternalStorage, which builds a destination inside an app-named folder on external
 * storage. It then calls copyFileToExternalStorage, which checks that the destination really lies
 * under external storage, copies only when nothing is there yet, and then asks the media scanner
 * to index the new file. The remaining methods stand alone: collecting every file below a folder,
 * packing a list of files into one zip, wiping the app cache directory, and reading a raw resource
 * or a file into a string with optional progress reporting.
 */
package com.dorvotro.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.google.common.base.Optional;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AndroidFileUtils {
    /**
     * Walks up from the canonical destination one parent at a time until it meets the canonical
     * external storage root or runs out of parents. Canonicalising both sides resolves ".." and
     * symbolic links, so a path such as root/App/../../etc is judged by where it really points,
     * not by its text.
     */
    private static boolean isFilePathAnExternalStoragePath(File filepath) throws IOException {
        // make sure the path is an external storage path
        File currentParent = filepath.getCanonicalFile();
        File externalStoragePath = Environment.getExternalStorageDirectory().getCanonicalFile();
        while (currentParent != null) {
            if (currentParent.equals(externalStoragePath)) {
                return true;
            }
            currentParent = currentParent.getParentFile();
        }
        return false;
    }

    /**
     * Failures are logged, not rethrown, so the caller gets no signal when the copy or the
     * external-storage check fails.
     */
    public static void copyPdfToExternalStorage(Context context, ArticleFileResolution resolution) {
        File exportDirLoc = new File(Environment.getExternalStorageDirectory()
                + File.separator + context.getString(R.string.app_name));
        try {
            // The destination is the article's metadata file name inside a folder named after the
            // app_name string.
            copyFileToExternalStorage(context, resolution.articleFile, new File(exportDirLoc, resolution.article.getFilenameFromMetadata()));
        } catch (IOException e) {
            Logger.e(e);
        }
    }

    public static void copyFileToExternalStorage(Context context, File srcFile, File destFile) throws IOException {
        if (!isFilePathAnExternalStoragePath(destFile)) {
            throw new IOException("Path provided not on external storage.");
        }

        // An existing destination is left untouched and is not rescanned, so exporting the same
        // article twice keeps the first copy.
        if (!destFile.exists()) {
            FileUtils.copyFile(srcFile, destFile);
            // inform the media scanner of the file
            MediaScannerConnection.scanFile(context, new String[]{destFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // The callback only logs the scanned path and the content URI the scanner
                    // assigned to it.
                    Logger.i("Scanned " + path + ":");
                    Logger.i("-> uri=" + uri);
                }
            });
        }
    }

    /**
     * Depth-first: files appear in listFiles order, subfolder contents are inlined where the
     * subfolder sits, and directories themselves are never added. listFiles returns null for a
     * path that is not a readable directory, and the loop then throws NullPointerException.
     */
    public static List<File> getFilesRecursively(File folder) {
        List<File> fileList = new ArrayList<File>();
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                fileList.addAll(getFilesRecursively(file));
            } else {
                fileList.add(file);
            }
        }
        return fileList;
    }

    /**
     * Returns false instead of throwing on any failure. Each entry is named by the file name
     * alone, so folder structure is flattened, and two files with the same name make putNextEntry
     * throw a duplicate-entry ZipException, which also ends in false.
     */
    public static boolean zipFiles(List<File> filesToZip, File outputFile) {
        final int BUFFER = 1024;
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            // Missing parent folders and an empty file are created first. An existing output file
            // is overwritten from the start by the FileOutputStream below.
            if (!outputFile.exists()) {
                String directory = outputFile.getParent();
                File directoryFile = new File(directory);
                if (!directoryFile.exists()) {
                    if (!directoryFile.mkdirs()) {
                        return false;
                    }
                }
                if (!outputFile.createNewFile()) {
                    return false;
                }
            }
            FileOutputStream dest = new FileOutputStream(outputFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte data[] = new byte[BUFFER];

            for (File fileToZip : filesToZip) {
                FileInputStream fi = new FileInputStream(fileToZip);
                origin = new BufferedInputStream(fi, BUFFER);
                String name = fileToZip.getName();
                ZipEntry entry = new ZipEntry(name);
                out.putNextEntry(entry);
                int count;
                // Copies in 1024-byte chunks. read returns -1 only at end of file, and count can
                // be smaller than the buffer on the last chunk, so only count bytes are written.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing the zip stream writes the archive's central directory; an archive that was
            // never closed cannot be read back.
            out.close();
            return true;
        } catch (Exception e) {
            Logger.e(e);
            // Whichever streams were open when the exception struck are closed quietly, so cleanup
            // cannot throw over the error already logged.
            IOUtils.closeQuietly(origin);
            IOUtils.closeQuietly(out);
            return false;
        }
    }

    /**
     * Deletes the cache directory itself, not only its contents; a failure is logged and otherwise
     * ignored.
     */
    public static void deleteCacheDirectory() {
        BzApp app = BzApp.get();
        try {
            FileUtils.deleteDirectory(app.getCacheDir());
        } catch (IOException e) {
            Logger.e(AndroidFileUtils.class, "error deleting cache dir" + e);
        }
    }

    /**
     * Reads the resource in a single read into a buffer sized by available() and decodes it with
     * the platform default charset. On IOException it prints the stack trace and returns an empty
     * string.
     */
    public static String getRawResource(Context ctx, int index) {
        InputStream inputStream = ctx.getResources().openRawResource(index);
        try {
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            return new String(b);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return "";
    }

    /**
     * Read the file at the location provided
     */
    public static String readFile(File file) throws IOException {
        // Delegates with an absent listener, so no progress is reported.
        return readFile(file, Optional.<LoadingProgressListener>absent());
    }

    /**
     * Read the file at the location provided, reporting progress to the listener if present
     */
    public static String readFile(File file, Optional<LoadingProgressListener> progressListener) throws IOException {
        if (progressListener.isPresent()) {
            // The goal is set once, before reading, from the file's length cast to int.
            progressListener.get().setGoal((int) file.length());
        }

        // Reads up to 32000 chars per pass, decoding with the platform default charset. Each pass
        // reports its char count to the listener before appending the chunk.
        final char[] arr = new char[32000];
        StringWriter writer = new StringWriter();
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file));
            int temp = 0;
            while ((temp = reader.read(arr)) != -1) {
                if (progressListener.isPresent()) {
                    progressListener.get().incrementProgress(temp);
                }
                writer.write(arr, 0, temp);
            }
        } finally {
            // The reader is closed even when reading throws, and the IOException still reaches the
            // caller.
            IOUtils.closeQuietly(reader);
        }
        return writer.toString();
    }
}
