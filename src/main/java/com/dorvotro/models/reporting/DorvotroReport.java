/*
 * Builds the shared query string that every report sends. getQueryString starts a new buffer and
 * adds the platform, app, library and device parameters. It adds article, issue and journal IDs
 * when an article with an issue is set, then calls the subclass's format() to append its own
 * fields. addQueryParameter joins pairs with "&" and percent-encodes values as UTF-8 unless told
 * not to.
 */
package com.dorvotro.models.reporting;

import android.os.Build;

import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class DorvotroReport {

    private static final String CHARSET = "UTF-8";

    /**
     * Both values are read once, when the report object is created.
     */
    protected String appVersion = AndroidDeviceUtils.versionString(BzApp.get());
    protected String deviceId = AndroidDeviceUtils.uniqueDeviceId();
    protected Article article;
    protected String lastVisited;
    private StringBuilder queryBuilder;

    public void setArticle(Article article) {
        this.article = article;
    }

    public void setLastVisited(String lastVisited) {
        this.lastVisited = lastVisited;
    }

    protected abstract void format() throws UnsupportedEncodingException;

    public final String getQueryString() {
        // A new buffer on each call, so calling it twice does not repeat parameters.
        queryBuilder = new StringBuilder();
        try {
            addQueryParameter("platform", "android");
            addQueryParameter("platformVersion", AndroidDeviceUtils.androidVersionStringForReport());
            addQueryParameter("appVersion", appVersion);
            addQueryParameter("libraryBZID", LibraryController.get().libraryIdAsString());
            addQueryParameter("deviceID", deviceId);

            // The ID parameters are left out entirely when there is no article or the article has
            // no issue.
            if (article != null && article.getIssue() != null) {
                addQueryParameter("journal_bzid", article.getJournalSubset().getJournalBZIDNumber());
                addQueryParameter("issue_bzid", article.getIssue().getIssueBZIDNumber());
                addQueryParameter("article_bzid", article.getArticleBZIDNumber());
            }

            addQueryParameter("deviceManuf", Build.MANUFACTURER);
            addQueryParameter("deviceModel", Build.MODEL);
            // Runs last, so subclass parameters always follow the common ones.
            format();
        } catch (UnsupportedEncodingException e) {
            Logger.e(this.getClass(), "UTF-8 is not supported for BZUS encoding! " + e);
        }

        return queryBuilder.toString();
    }


    /**
     * Creates the buffer if needed, so subclasses can call this outside getQueryString. For
     * example, the first call gives "platform=android" and the next appends
     * "&platformVersion=...".
     */
    protected void addQueryParameter(String key, String value, boolean needsEncoding) throws UnsupportedEncodingException {
        // initialize queryBuilder if it is null
        if (queryBuilder == null) {
            queryBuilder = new StringBuilder();
        }

        if (queryBuilder.length() > 0) {
            queryBuilder.append("&");
        }

        // Pass false only for values already safe in a URL, such as formatted numbers; the key is
        // never encoded.
        if (needsEncoding) {
            value = encode(value);
        }
        queryBuilder.append(key + "=" + value);
    }

    protected void addQueryParameter(String key, String value) throws UnsupportedEncodingException {
        addQueryParameter(key, value, true);
    }

    /**
     * A null value becomes the literal text "(null)" instead of throwing, so unset fields still
     * produce a parameter.
     */
    protected String encode(String text) throws UnsupportedEncodingException {
        if (text == null) {
            return "(null)";
        }
        return URLEncoder.encode(text, CHARSET);
    }
}
