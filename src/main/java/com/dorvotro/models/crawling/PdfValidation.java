/*
 * Opens a downloaded file with the Radaee PDF library to decide whether it is a usable PDF, and
 * returns a validity flag with a reason. The library is initialised before each open, and finally
 * closes the document on every path.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.GlobalState;
import com.radaee.pdf.Document;

import java.io.File;

class PdfValidation {

	final boolean isValid;
	final String invalidReason;

	public static PdfValidation cancelled() {
		// Reports valid, not invalid, with the reason "cancelled".
		return new PdfValidation(true, "cancelled");
	}

	public static PdfValidation check(File localDownloadedPdf) {

		final Document pdfDoc = new Document();

		try {
			GlobalState.initializeRadaeePdfLibrary(BzApp.get());
			final int errorCode = pdfDoc.Open(localDownloadedPdf.getPath(), null);

			// Known negative codes map to fixed reasons. Code 0 still requires an opened document
			// with at least one page. Any other code is reported with its number.
			if (errorCode == -1) {
				return new PdfValidation(false, "need input password");
			} else if (errorCode == -2) {
				return new PdfValidation(false, "unknown encryption");
			} else if (errorCode == -3) {
				return new PdfValidation(false, "damaged or invalid format");
			} else if (errorCode == -10) {
				return new PdfValidation(false, "access denied or invalid file path");
			} else if (errorCode == 0) {
				if (pdfDoc.IsOpened() == false) {
					return new PdfValidation(false, "pdf not opened: " + errorCode);
				}

				int pageCount;
				if ((pageCount = pdfDoc.GetPageCount()) <= 0) {
					return new PdfValidation(false, "invalid page count: " + pageCount);
				}
			} else {
				return new PdfValidation(false, "unknown error opening PDF: " + errorCode);
			}

			return new PdfValidation(true, "");
		} catch (Throwable e) {
			// Any throwable, including one from library initialisation, gives an invalid result
			// whose reason is its message, which may be null.
			return new PdfValidation(false, e.getMessage());
		} finally {
			pdfDoc.Close();
		}
	}

	private PdfValidation(boolean isValid, String invalidReason) {
		this.isValid = isValid;
		this.invalidReason = invalidReason;
	}
}
