package com.dorvotro.models.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.utils.Logger;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.model.Document;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

/**
 * Hands an article's PDF to other apps ("open in", share) and to the citation services: the PDF
 * cached under its sync id is copied to a file named from the article's metadata first, so the
 * receiving app shows a readable name.
 */
public final class ShareUtils {
    private static final String SHARED_PDFS_DIR = "shared_pdfs";
    private static final String PDF_MIME_TYPE = "application/pdf";

    private ShareUtils() {}

    /**
     * The file the article's PDF is copied to before it is handed on: cacheDir/shared_pdfs/
     * (title - journal, date (BZID id).pdf).
     */
    public static File getNicelyNamedArticleFile(Context context, Article article) {
        return new File(new File(context.getCacheDir(), SHARED_PDFS_DIR), article.getFilenameFromMetadata());
    }

    /**
     * An intent that sends (ACTION_SEND) or shows (ACTION_VIEW) the PDF at the uri, readable by the
     * receiving app.
     */
    public static Intent getPdfIntent(Uri uri, Article article, String action) {
        final Intent intent = new Intent(action);
        if (Intent.ACTION_SEND.equals(action)) {
            intent.setType(PDF_MIME_TYPE);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
        } else {
            intent.setDataAndType(uri, PDF_MIME_TYPE);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Copies the cached PDF to its nicely named file in the background. Subclasses read
     * mNicelyNamedArticleFile, or mException when the copy failed, in onPostExecute.
     */
    public static class CopyCanonicalCachedPDFToFileWithNiceNameAsyncTask extends AsyncTask<Void, Void, Void> {
        protected final Context context;
        protected final ArticleFileResolution articleFileResolution;
        protected final Article article;
        protected File mNicelyNamedArticleFile;
        protected IOException mException;

        public CopyCanonicalCachedPDFToFileWithNiceNameAsyncTask(Context context, ArticleFileResolution articleFileResolution, Article article) {
            this.context = context;
            this.articleFileResolution = articleFileResolution;
            this.article = article;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final File niceFile = getNicelyNamedArticleFile(context, article);
            try {
                FileUtils.copyFile(articleFileResolution.articleFile, niceFile);
                mNicelyNamedArticleFile = niceFile;
            } catch (IOException e) {
                mException = e;
            }
            return null;
        }
    }

    /**
     * Sends the article's citation, with its PDF when there is one, to the user's evmetor library
     * when signed in, and returns null. Otherwise returns the callback that sends it once the
     * sign-in the caller starts has succeeded.
     */
    @Nullable
    public static Evmetor.SignInCallback sendToEvmetorOrStartSignInProcess(final Activity activity,
                                                                           @Nullable final ArticleFileResolution pdfFile,
                                                                           final Article article) {
        if (Evmetor.getInstance().isSignedIn()) {
            sendToEvmetor(pdfFile, article);
            return null;
        }
        return new Evmetor.SignInCallback() {
            @Override
            public void onSignInSuccess() {
                sendToEvmetor(pdfFile, article);
            }

            @Override
            public void onSignInFailure() {
                BzApp.get().showLongToastMessage(R.string.evmetor_oauth_error_message);
            }
        };
    }

    private static void sendToEvmetor(@Nullable final ArticleFileResolution pdfFile, final Article article) {
        BzApp.get().showShortToastMessage(R.string.evmetor_uploading_document);
        final Document document = BzEvmetorWrapper.createNewDocument(article);
        final File file = (pdfFile != null && pdfFile.pdfActuallyExists()) ? pdfFile.articleFile : null;
        try {
            Evmetor.getInstance().sendDocument(document, file);
            BzApp.get().showShortToastMessage(R.string.evmetor_publish_successful);
        } catch (RuntimeException e) {
            Logger.e(e);
            BzApp.get().showLongToastMessage(R.string.evmetor_error_sending);
        }
    }
}
