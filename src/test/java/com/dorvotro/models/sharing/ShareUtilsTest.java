/*
 * Tests that a cached article PDF is copied to the file that ShareUtils names for the article, and
 * that the view intent built for that file is typed as a PDF and grants read access. The test
 * writes a small PDF-like file at the article file location and runs the copy task with
 * onPostExecute overridden to set a flag. It waits on that flag, then checks the task's error
 * field, the destination file and its copied content.
 */
package com.dorvotro.models.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.crawling.ArticleFileResolution;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    @Test
    public void cachedPdfIsHandedOnUnderTheArticlesNameAsAReadablePdf() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Article article = Article.newArticleForTests("BZ123", Issue.newIssueForTests("77", Journal.NULL));
        final File cached = ArticleFileResolution.newArticleFile(context, "123.pdf");
        FileUtils.writeStringToFile(cached, "%PDF-1.4 test", "UTF-8");

        final AtomicBoolean done = new AtomicBoolean();
        // Because the override doesn't call super, the task's own completion step is replaced, and
        // the flag is the only thing the test waits on.
        final ShareUtils.CopyCanonicalCachedPDFToFileWithNiceNameAsyncTask task =
                new ShareUtils.CopyCanonicalCachedPDFToFileWithNiceNameAsyncTask(context,
                        new ArticleFileResolution(article, cached, "md5"), article) {
                    @Override
                    protected void onPostExecute(Void unused) {
                        done.set(true);
                    }
                };
        task.execute();
        ApiStandInApp.waitUntil("copy", done::get);

        assertNull(task.mException);
        // The destination must equal what getNicelyNamedArticleFile returns for the same article.
        assertEquals(ShareUtils.getNicelyNamedArticleFile(context, article), task.mNicelyNamedArticleFile);
        assertEquals("%PDF-1.4 test", FileUtils.readFileToString(task.mNicelyNamedArticleFile, "UTF-8"));

        final Intent view = ShareUtils.getPdfIntent(Uri.fromFile(task.mNicelyNamedArticleFile), article, Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        // Masking with FLAG_GRANT_READ_URI_PERMISSION tests only that bit, so any other flags on
        // the intent don't affect the assertion.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
