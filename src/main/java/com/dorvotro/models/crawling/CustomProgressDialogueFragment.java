/*
 * Progress dialog fragment that, when cancelled, cancels the app's queued crawl job for the
 * listener given to initWithCrawlListener.
 */
package com.dorvotro.models.crawling;

import android.content.DialogInterface;

import com.dorvotro.app.BzApp;
import com.dorvotro.view.widgets.ProgressDialogueFragment;

public class CustomProgressDialogueFragment extends ProgressDialogueFragment {

    private CrawlListener mCrawlListener;

    public void initWithCrawlListener(CrawlListener crawlListener) {
        mCrawlListener = crawlListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BzApp.get().getCrawlJobQueue().cancel(mCrawlListener);
    }
}
