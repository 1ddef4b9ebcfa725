package com.dorvotro.utils;

import android.net.MailTo;
import android.net.Uri;

/**
 * A mailto: link read leniently: parameter names in any case, and a '+' kept as it is. If the
 * link can't be read this way, android's MailTo is tried instead.
 */
public class BzMailTo {

    private static final String MAILTO_SCHEME = "mailto:";

    private final String mTo;
    private final String mSubject;
    private final String mBody;

    private BzMailTo(String to, String subject, String body) {
        mTo = to;
        mSubject = subject;
        mBody = body;
    }

    public String getTo() {
        return mTo;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * Calls exactly one of the callbacks: onSuccess of the first with this class's reading, or, when
     * that fails, the second with android's MailTo (its onFailure if that fails too).
     */
    public static void parse(String url, Callback<BzMailTo> callback, Callback<MailTo> fallbackCallback) {
        BzMailTo result;
        try {
            result = parse(url);
        } catch (Exception e) {
            try {
                fallbackCallback.onSuccess(MailTo.parse(url));
            } catch (Exception fallbackError) {
                fallbackCallback.onFailure(fallbackError);
            }
            return;
        }
        callback.onSuccess(result);
    }

    private static BzMailTo parse(String url) {
        if (url == null || !url.regionMatches(true, 0, MAILTO_SCHEME, 0, MAILTO_SCHEME.length())) {
            throw new IllegalArgumentException("Not a mailto link: " + url);
        }
        String rest = url.substring(MAILTO_SCHEME.length());
        int queryStart = rest.indexOf('?');
        String to = Uri.decode(queryStart < 0 ? rest : rest.substring(0, queryStart));
        String subject = null;
        String body = null;
        if (queryStart >= 0) {
            for (String pair : rest.substring(queryStart + 1).split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : Uri.decode(pair.substring(equals + 1));
                if ("to".equalsIgnoreCase(name)) {
                    to = to.isEmpty() ? value : to + "," + value;
                } else if ("subject".equalsIgnoreCase(name)) {
                    subject = value;
                } else if ("body".equalsIgnoreCase(name)) {
                    body = value;
                }
            }
        }
        return new BzMailTo(to, subject, body);
    }
}
