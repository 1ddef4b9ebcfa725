/*
 * Holds a PDF's URL and its bytes in memory. Each inputStream() call returns a new stream over the
 * same array, so the PDF can be read more than once.
 */
package com.dorvotro.models.crawling;

import java.io.ByteArrayInputStream;

public class PdfStreamFromJsDownload {

	private final String mPdfUrl;
	private final byte[] mPdfBytes;

	public PdfStreamFromJsDownload(String pdfUrl, byte[] pdfBytes) {
		mPdfUrl = pdfUrl;
		mPdfBytes = pdfBytes;
	}

	public String pdfUrl() {
		return mPdfUrl;
	}

	public ByteArrayInputStream inputStream() {
		return new ByteArrayInputStream(mPdfBytes);
	}

	public long streamLengthInBytes() {
		return mPdfBytes.length;
	}
}
