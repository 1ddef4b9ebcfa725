/*
 * A mutable description of the crawler's next step: a type string, a target URL with its source,
 * user-message texts and a set of flags. The type is compared case-insensitively by isOfType, and
 * the login, manual-auth, retry and PDF predicates are built on it. getErrorReportType reports
 * every login failure as the authentication-fail name and passes any other type through unchanged.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.utils.PojoUtils;
import com.google.common.base.MoreObjects;

public class CrawlStepAction {
    /**
     * Defaults to the empty string rather than null, so getName returns null only after
     * setName(null).
     */
    private String name = "";

    private String userMessageTitle;
    private String userMessageBody;
    private String userMessageButtonTitles;
    private String userMessageButtonActions;
    private boolean repeatAllSteps = false;
    private boolean isPdfUrl = false;
    /**
     * Package-private, so classes in this package read it directly; newUnknownAuthFailAction is
     * what sets it here.
     */
    boolean isUnknownAuthFail = false;
    static public CrawlStepAction NULL_CRAWL_STEP_ACTION = null;
    private String type;
    private String urlToGo;
    /**
     * Stays OTHER until setUrlToGo supplies a source.
     */
    private CrawlUrlSource mUrlToGoSource = CrawlUrlSource.OTHER;
    private boolean reloadPage = false;
    /**
     * The only flag that starts true, so a new action has its URL processed unless told otherwise.
     */
    private boolean processUrl = true;
    private boolean directToWebView;
    private boolean testProxySuccess;
    /**
     * Starts as the shared default; setPdfCheckRequestTypeForSniff swaps in a new SniffConfig
     * rather than changing the default object.
     */
    private PdfCheckRequestType.SniffConfig mPdfSniffConfig = PdfCheckRequestType.DEFAULT_SNIFF_CONFIG;

    /**
     * The type is left null, so every isOfType-based predicate returns false for this action.
     */
    public static CrawlStepAction newUnknownAuthFailAction(String authUrl, CrawlUrlSource urlSource) {
        CrawlStepAction action = new CrawlStepAction();
        action.isUnknownAuthFail = true;
        action.setUrlToGo(authUrl, urlSource);
        return action;
    }

    public PdfCheckRequestType.SniffConfig pdfSniffConfig() {
        return mPdfSniffConfig;
    }

    public void setPdfCheckRequestTypeForSniff(PdfCheckRequestType requestType, int maxSteps) {
        mPdfSniffConfig = new PdfCheckRequestType.SniffConfig(requestType, maxSteps);
    }

    public boolean isLoginFailure() {
        // Counts a cancelled manual auth as a login failure too; matching ignores case, so
        // "LOGIN_FAILED" also matches.
        return isOfType("Login_failed") || isOfType("manual_auth_cancelled");
    }


    public boolean isOfType(String ty) {
        // A null type never matches and does not throw; a null argument also gives false, since
        // equalsIgnoreCase(null) is false.
        return (getType()!=null && getType().equalsIgnoreCase(ty));
    }

    public boolean isManualAuth() {
        return isOfType("manual_auth");
    }

    public boolean isRetryCrawl() {
        return isOfType("retry_crawl");
    }

    public String getUrlToGo(){
        return urlToGo;
    }

    /**
     * Sets the URL and its source together, so urlToGoSource always describes the current URL.
     */
    public void setUrlToGo(String url, CrawlUrlSource urlSource){
        urlToGo = url;

        mUrlToGoSource = urlSource;
    }

    public CrawlUrlSource urlToGoSource() {
        return mUrlToGoSource;
    }

    public void setIsPdf(boolean isThePdf) {
        isPdfUrl = isThePdf;
    }

    /**
     * True when flagged as a PDF, or when the lowercased type starts with "pdf" or "forward":
     * "PDF_download" and "Forward_link" both give true, and a null type without the flag gives
     * false.
     */
    public boolean isPdfOrPrecursorToPdf() {
        if (isPdfUrl()) {
            return true;
        }
        if (type!=null) {
            String typeLower = PojoUtils.toEnglishLowerCase(type);
            if (typeLower.startsWith("pdf")) {
                return true;
            }
            return typeLower.startsWith("forward");
        }
        return false;
    }

    public boolean isPdfUrl() {
        return isPdfUrl;
    }

    public String getUserMessageTitle(){return userMessageTitle;}
    public void setUserMessageTitle(String msgTitle){userMessageTitle = msgTitle;}
    public String getUserMessageBody(){return userMessageBody;}
    public void setUserMessageBody(String msgBody) {userMessageBody = msgBody;}
    public String getType(){return type;}
    public String getName(){return name;}

    public void setType(String type){this.type = type;}
    public void setName(String name){this.name = name;}

    public void setReloadPage(boolean reload) {
        reloadPage = reload;
    }

    public boolean shouldReloadPage() {
        return reloadPage;
    }

    public String getUserMessageButtonTitles() {
        return userMessageButtonTitles;
    }

    public void setUserMessageButtonTitles(String userMessageButtonTitles) {
        this.userMessageButtonTitles = userMessageButtonTitles;
    }

    public String getUserMessageButtonActions() {
        return userMessageButtonActions;
    }

    public void setUserMessageButtonActions(String userMessageButtonActions) {
        this.userMessageButtonActions = userMessageButtonActions;
    }

    public boolean isProcessUrl() {
        return processUrl;
    }

    public void setProcessUrl(boolean processUrl) {
        this.processUrl = processUrl;
    }

    /**
     * Reads the repeatAllSteps field, which is why toString labels this value repeatAllSteps.
     */
    public boolean isForExecutingJs() {
        return repeatAllSteps;
    }

    public void setIsForExecutingJs(boolean isForExecutingJs) {
        repeatAllSteps = isForExecutingJs;
    }

    public boolean isDirectToWebView() {
        return directToWebView;
    }

    public void setDirectToWebView(boolean directToWebView) {
        this.directToWebView = directToWebView;
    }

    public void setTestProxySuccess(boolean testProxySuccess) {
        this.testProxySuccess = testProxySuccess;
    }

    public boolean isTestProxySuccess() {
        return testProxySuccess;
    }

    /**
     * Any type other than a login failure, null included, is returned as it is.
     */
    public String getErrorReportType() {
        if(isLoginFailure()) {
            return DorvotroErrorReportType.AUTHENTICATION_FAIL.getName();
        }

        return getType();
    }

    @Override
    public String toString() {
        // Leaves out name, type, the URL source, reloadPage, isUnknownAuthFail and the sniff
        // config.
        return MoreObjects.toStringHelper(this)
                .add("urlToGo", urlToGo)
                .add("userMessageTitle", userMessageTitle)
                .add("userMessageBody", userMessageBody)
                .add("userMessageButtonTitles", userMessageButtonTitles)
                .add("userMessageButtonActions", userMessageButtonActions)
                .add("processUrl", processUrl)
                .add("repeatAllSteps", repeatAllSteps)
                .add("isPdfUrl", isPdfUrl)
                .add("directToWebView", directToWebView)
                .add("testProxySuccess", testProxySuccess)
                .toString();
    }
}
