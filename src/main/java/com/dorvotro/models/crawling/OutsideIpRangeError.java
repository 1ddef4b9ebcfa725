/*
 * Crawling error that carries the IP range check behind it; its override of
 * sendErrorReportIfNeeded has an empty body, so this class sends no error report.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.reporting.DorvotroErrorReport;
import com.dorvotro.utils.IpAddressWithRangeCheck;

public class OutsideIpRangeError extends KnownCrawlingError {

	public final IpAddressWithRangeCheck ipAddressWithRangeCheck;

	public OutsideIpRangeError(IpAddressWithRangeCheck ipAddressWithRangeCheck) {
		super();
		this.ipAddressWithRangeCheck = ipAddressWithRangeCheck;
	}

	@Override
	protected void sendErrorReportIfNeeded(DorvotroErrorReport crawlingError, Article article) {

	}
}
