/*
 * Outcome categories for a PDF download, stored in PdfDownloadResult and read through type().
 */
package com.dorvotro.models.crawling;

enum PdfDownloadResultType {
	GENERAL_ERROR,
	INVALID_CONTENT_TYPE,
	REDIRECT_TO_HTML,
	SOFTLY_CANCELLED,
	ERROR_THROWN_WHILE_DOWNLOADING,
	HTML_RETURNED_WITH_STATUS_CODE_403_FORBIDDEN;
}
