// Stand-in for the commercial PDF viewer SDK's document (com.radaee.pdf.Document), which no
// registry serves. Only the members the app calls; the PDF work is handed on to Apache PDFBox.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {

    private PDDocument mDoc;
    private String mPath;

    /**
     * Opens the PDF at path. Returns 0 when opened, -1 when it needs a password, -2 for an
     * encryption it doesn't know, -3 when damaged or not a PDF, -10 when the file can't be read.
     */
    public int Open(String path, String password) {
        Close();
        mPath = path;
        final File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return -10;
        }
        try {
            mDoc = PDDocument.load(file, password == null ? "" : password);
            return 0;
        }
        catch (InvalidPasswordException e) {
            return -1;
        }
        catch (IOException e) {
            // PDFBox names an encryption filter it has no handler for in its message.
            if (e.getMessage() != null && e.getMessage().startsWith("No security handler")) {
                return -2;
            }
            return -3;
        }
    }

    public boolean IsOpened() {
        return mDoc != null;
    }

    public int GetPageCount() {
        return mDoc == null ? 0 : mDoc.getNumberOfPages();
    }

    public void Close() {
        if (mDoc != null) {
            try {
                mDoc.close();
            }
            catch (IOException e) {
                // The document is dropped either way.
            }
            mDoc = null;
        }
    }

    /** For a host that prints what is shown: the file's name and its page count. */
    @Override
    public String toString() {
        return new File(String.valueOf(mPath)).getName() + ", " + GetPageCount() + " pages";
    }
}
