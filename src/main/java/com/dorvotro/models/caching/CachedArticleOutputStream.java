/*
 * Writes an article file while computing an MD5 digest over every byte that passes through. When
 * closed, it stores the hex digest in cacheDir/md5s/<basename>.md5 via StorageCache.writeMD5. The
 * digest file is only written on close, so callers must close the stream.
 */
package com.dorvotro.models.caching;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FilenameUtils;

public class CachedArticleOutputStream extends OutputStream {

    private final DigestOutputStream mOutputStream;
    private final MessageDigest mDigest;
    private final Context mContext;
    private final File mPdfFile;
    /**
     * Guards close so the digest is taken only once; MessageDigest.digest() resets the digest, so
     * a second pass would record the hash of empty input.
     */
    private boolean mClosed;

    public CachedArticleOutputStream(Context context, File pdfFile) throws FileNotFoundException, NoSuchAlgorithmException {
        FileOutputStream fos = new FileOutputStream(pdfFile);
        mDigest = MessageDigest.getInstance("MD5");
        mOutputStream = new DigestOutputStream(fos, mDigest);
        mContext = context;
        mPdfFile = pdfFile;
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }
        mClosed = true;
        mOutputStream.close();

        byte[] messageDigest = mDigest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, giving
            // two zero-padded digits per byte. For example, 0x0a gives 266, then "10a", then "0a";
            // -1 masked to 255 gives 511, then "1ff", then "ff".
            sb.append(Integer.toString((aMessageDigest & 0xff) + 0x100, 16).substring(1));
        }

        File md5Folder = new File(mContext.getCacheDir(), "md5s");
        // The base name drops both the directory and the extension, so ".../pdfs/abc.pdf" maps to
        // "md5s/abc.md5". This is the same name StorageCache looks for when evicting PDFs.
        File MD5toWrite = new File(md5Folder, FilenameUtils.getBaseName(mPdfFile.toString()) + ".md5");
        StorageCache.writeMD5(sb.toString(), mContext, MD5toWrite);

    }

    @Override
    public void flush() throws IOException {
        mOutputStream.flush();
    }

    @Override
    public void write(int i) throws IOException {
        mOutputStream.write(i);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        mOutputStream.write(buffer, offset, count);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        mOutputStream.write(buffer);
    }
}
