/*
 * Parses crawl-step XML into CrawlStep objects and sorts them into role lists, so each URL lookup
 * scans only the steps relevant to it. The constructor does all parsing and sorting; the query
 * methods only read the lists. A parse failure is logged and reported to analytics, and leaves
 * every list empty, so the instance then behaves like EMPTY.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.app.Events;
import com.dorvotro.models.v2api.V2ApiFetchedModel;
import com.dorvotro.models.v2api.V2ApiModelFetching;
import com.dorvotro.utils.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ParsedCrawlSteps implements Iterable<CrawlStep>, V2ApiFetchedModel {

	/**
	 * Shared instance whose lists are all empty, built through the private constructor that parses
	 * nothing.
	 */
	public static final ParsedCrawlSteps EMPTY = new ParsedCrawlSteps();

	private final List<CrawlStep> mAllCrawlSteps = new ArrayList<>();
	final List<CrawlStep> mForwardToRealPdfCrawlSteps = new ArrayList<>();
	private final List<CrawlStep> mBlockedUrlCrawlSteps = new ArrayList<>();
	private final List<CrawlStep> mManualAuthCrawlSteps = new ArrayList<>();
	private final List<CrawlStep> mCheckPdfRequestTypeCrawlSteps = new ArrayList<>();

	private ParsedCrawlSteps() {}

	public ParsedCrawlSteps(int libId, String xml) {
		NodeList crawlStepNodes = parseXml(libId, xml);
		if (crawlStepNodes != null) {
			for (int i = 0; i < crawlStepNodes.getLength(); i++) {

				// Steps marked IGNORE_CRAWL_STEP are left out of mAllCrawlSteps, and so out of
				// iteration, count and hasPlatformSpecificAction, but they still go into the role
				// lists below.
				CrawlStep step = new CrawlStep((Element) crawlStepNodes.item(i));
				if (step.platformSpecificAction != CrawlStep.PlatformSpecificAction.IGNORE_CRAWL_STEP) {
					mAllCrawlSteps.add(step);
				}
				// This check is separate from the role chain below, so a step with an explicit PDF
				// check type can also land in one role list.
				if (step.hasExplicitPdfCheckRequestTypeForCrawl()) {
					mCheckPdfRequestTypeCrawlSteps.add(step);
				}
				// Roles exclude each other: a blocking step is never also a forward or manual-auth
				// step, and forwarding takes priority over manual auth.
				if (step.isForBlockingUrl()) {
					mBlockedUrlCrawlSteps.add(step);
				} else if (step.isForwardToRealPdf()) {
					mForwardToRealPdfCrawlSteps.add(step);
				} else if (step.isForManualAuth()) {
					mManualAuthCrawlSteps.add(step);
				}
			}
		}
	}

	private static NodeList parseXml(int libId, String xml) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Coalescing merges CDATA sections into the surrounding text node, so element text reads
		// as a single node.
		dbf.setCoalescing(true);
		// Do not resolve external entities from the fetched XML
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// parser does not support these features
		}
		InputSource is = new InputSource(new StringReader(xml));
		try {
			Document doc = dbf.newDocumentBuilder().parse(is);
			// Collects every CrawlStep element at any depth, in document order.
			return doc.getElementsByTagName("CrawlStep");
		} catch (Throwable e) {
			// Any failure, malformed XML included, is logged and reported once against the
			// crawl-step endpoint URL for this libId; returning null makes the constructor add no
			// steps.
			Logger.e(e);
			int sendReportRetryLimit = 1;
			Events.sendAnalyticsParsingError(e, V2ApiModelFetching.getCrawlstepEndpointUrl(libId), sendReportRetryLimit);
			return null;
		}
	}

	@Override
	public Iterator<CrawlStep> iterator() {
		return mAllCrawlSteps.iterator();
	}

	/**
	 * Returns true at the first blocking step that accepts the URL; with no blocking steps the
	 * result is false.
	 */
	public boolean shouldBlockUrl(String url) {
		for (CrawlStep blockedUrlCrawlStep : mBlockedUrlCrawlSteps) {
			if (blockedUrlCrawlStep.shouldBlockUrl(url)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return mAllCrawlSteps.isEmpty();
	}

	public int count() {
		return mAllCrawlSteps.size();
	}

	public int blockedUrlCount() {
		return mBlockedUrlCrawlSteps.size();
	}

	public boolean hasAnyForwardToRealPdfCrawlSteps() {
		return mForwardToRealPdfCrawlSteps.size() > 0;
	}

	/**
	 * The first matching step in parse order wins; null means no step with an explicit request
	 * type matches the URL.
	 */
	public PdfCheckRequestType getPdfCheckRequestTypeForCrawlByUrlRegexMatchElseNull(String rawUrl) {
		for (CrawlStep crawlStep : mCheckPdfRequestTypeCrawlSteps) {
			if (crawlStep.matchesUrlByRegex(rawUrl)) {
				return crawlStep.pdfCheckRequestTypeForCrawl;
			}
		}
		return null;
	}

	public boolean matchesAnyManualAuthCrawlStepUrlByRegex(String rawUrl) {
		for (CrawlStep crawlStep : mManualAuthCrawlSteps) {
			if (crawlStep.matchesUrlByRegex(rawUrl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only non-ignored steps are scanned, so asking for IGNORE_CRAWL_STEP always yields false.
	 * Unlike the other lookups, this one uses matchesUrl rather than the regex match.
	 */
	public boolean hasPlatformSpecificAction(String rawUrl, CrawlStep.PlatformSpecificAction platformSpecificAction) {
		for (CrawlStep crawlStep : mAllCrawlSteps) {
			if (crawlStep.platformSpecificAction == platformSpecificAction
				&& crawlStep.matchesUrl(rawUrl)) {
				return true;
			}
		}
		return false;
	}
}
