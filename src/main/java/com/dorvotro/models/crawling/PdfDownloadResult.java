/*
 * Immutable outcome of a PDF download: a result type, the final URL after redirects, an optional
 * error, and an HTML body kept only by the HTML constructor. A result without an error stores the
 * shared NULL throwable instead of null, so throwable() and message() work on every result. For
 * such a result, message() returns null, because NULL has no message.
 */
package com.dorvotro.models.crawling;

import okhttp3.HttpUrl;

final class PdfDownloadResult {

	private final Throwable mThrowable; // the NULL sentinel unless there was an error
	private final PdfDownloadResultType mType;
	private final String mHtmlBody; // empty unless there was a redirect to HTML
	private final String mFinalUrl;

	private static final Throwable NULL = new Throwable();
	private static final String EMPTY_HTML_BODY = "";

	PdfDownloadResult(Throwable throwable, PdfDownloadResultType type, HttpUrl finalUrlAfterAllRedirects) {
		this(throwable, type, finalUrlAfterAllRedirects.toString());
	}

	PdfDownloadResult(Throwable throwable, String finalUrlAfterAllRedirects) {
		// Shorthand for a GENERAL_ERROR with the given cause.
		this(throwable, PdfDownloadResultType.GENERAL_ERROR, finalUrlAfterAllRedirects);
	}

	PdfDownloadResult(Throwable throwable, PdfDownloadResultType type, String finalUrlAfterAllRedirects) {
		mThrowable = throwable;
		mType = type;
		mHtmlBody = EMPTY_HTML_BODY;
		mFinalUrl = finalUrlAfterAllRedirects;
	}

	PdfDownloadResult(PdfDownloadResultType type, HttpUrl finalUrlAfterAllRedirects) {
		this(type, finalUrlAfterAllRedirects.toString());
	}

	PdfDownloadResult(PdfDownloadResultType type, String finalUrlAfterAllRedirects) {
		mThrowable = NULL;
		mType = type;
		mHtmlBody = EMPTY_HTML_BODY;
		mFinalUrl = finalUrlAfterAllRedirects;
	}

	/**
	 * The only constructor that stores a body; every other constructor sets it to the empty
	 * string.
	 */
	PdfDownloadResult(PdfDownloadResultType finalStatus, String htmlBody, HttpUrl finalUrlAfterAllRedirects) {
		mType = finalStatus;
		mHtmlBody = htmlBody;
		mThrowable = NULL;
		mFinalUrl = finalUrlAfterAllRedirects.toString();
	}

	public Throwable throwable() {
		return mThrowable;
	}

	public PdfDownloadResultType type() {
		return mType;
	}

	public String htmlBody() {return mHtmlBody;}

	public String finalUrl() {
		return mFinalUrl;
	}

	public String message() {
		return mThrowable.getMessage();
	}
}
