package com.dorvotro.models.crawling;

public enum PdfCheckRequestType {
	NONE,
	HEAD,
	GET;

	/**
	 * Validates whether or not the raw request type string is one of the values
	 * that the app expects (case-insensitive match on the enum names).
	 */
	public static boolean isValidRawValue(String rawValue) {
		for (PdfCheckRequestType type : PdfCheckRequestType.values()) {
			if (type.name().equalsIgnoreCase(rawValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pairs a request type with a page count.
	 */
	public static class SniffConfig {
		public final PdfCheckRequestType requestType;
		public final int pageCount;

		public SniffConfig(PdfCheckRequestType requestType, int pageCount) {
			this.requestType = requestType;
			this.pageCount = pageCount;
		}
	}
	/**
	 * Uses a page count of 0 together with the crawl step default request type.
	 */
	public static final SniffConfig DEFAULT_SNIFF_CONFIG = new SniffConfig(CrawlStep.DEFAULT_PDF_CHECK_REQUEST_TYPE_FOR_SNIFFING, 0);
}
