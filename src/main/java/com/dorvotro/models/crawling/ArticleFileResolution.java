/*
 * Describes a PDF cached for an article: its file plus size, MD5, path, name and modification
 * time. Static helpers build paths under the app cache's "pdfs" and "md5s" folders and test
 * whether a PDF is already there. newFileResolutionForDownloadedPdf uses all of them: it checks
 * that the file exists, validates it with PdfValidation, and reads its MD5 from the sync-id or
 * BZID file. Equality and hashing use only the article, file and path, so the same file observed
 * at different times compares equal.
 */
package com.dorvotro.models.crawling;

import android.content.Context;
import android.os.Parcel;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.caching.StorageCache;
import com.dorvotro.models.core.journal.Article;

import java.io.File;

public class ArticleFileResolution extends AbstractArticleResolution {

    /**
     * Used as fileSize only by the placeholder constructor, so EMPTY and test instances report a
     * non-zero size.
     */
    public static final int DUMMY_FILE_SIZE = 1000;
    public final Article article;
    public final File articleFile;
    public final long fileSize;
    public final String fileMD5;
    public final String filePath;
    public final String fileName;
    /**
     * Decimal text of File.lastModified() in milliseconds; "0" when the file did not exist at
     * construction.
     */
    public final String fileMTime;

    /**
     * Returned whenever no valid cached PDF is found; it holds placeholder values, not a real
     * cached file.
     */
    public static final ArticleFileResolution EMPTY = new ArticleFileResolution(Article.NULL);

    /***
     * @param fileName the name of the file (not a path)
     * @return a new file object with the given file name inside the pdf cache directory
     */
    public static File newArticleFile(Context context, String fileName) {
        // Only builds the path; neither the file nor the "pdfs" folder is created here.
        return new File(new File(context.getCacheDir(), "pdfs"), fileName);
    }

    public static File newArticleFile(Context context, Article article) {
        // Uses the article's caching name, so the existence check and the resolution below look at
        // the same path.
        return newArticleFile(context, article.getFilenameForCaching());
    }

    /***
     * Gets the md5 file for the given article, named by its sync id
     * @return the file of the md5 (even if it doesn't exist yet)
     */
    private static File newMd5SyncIdFile(Context context, Article article) {
        return new File(new File(context.getCacheDir(), "md5s"), article.getArticleSyncIDWithoutCouchIdPrefix() + ".md5");
    }

    /***
     * Gets the md5 file for the given article, named by its BZID
     * @return the file of the md5 (even if it doesn't exist yet)
     */
    private static File newMd5BzidFile(Context context, Article article) {
        return new File(new File(context.getCacheDir(), "md5s"), article.getArticleBZID() + ".md5");
    }

    public static boolean isPdfDownloaded(Context context, Article article) {
        // A restricted article counts as not downloaded even when its cached file exists.
        if (article.isRestricted()) {
            return false;
        }
        return newArticleFile(context, article).exists();
    }

    public static ArticleFileResolution newFileResolutionForDownloadedPdf(Context context, Article article) {
        File articleFile = newArticleFile(context, article);
        if (articleFile.exists()) {
            // A file that exists but fails validation also yields EMPTY; it is left on disk.
            if (PdfValidation.check(articleFile).isValid) {
                // Both candidate MD5 files are passed so StorageCache can decide which one to
                // read.
                String md5 = StorageCache.readMd5FromFile(newMd5SyncIdFile(context, article), newMd5BzidFile(context, article));
                return new ArticleFileResolution(article, articleFile, md5);
            } else {
                return EMPTY;
            }
        } else {
            return EMPTY;
        }
    }

    /**
     * Unlike the Article overload, this checks only existence, with no restriction check.
     */
    public static boolean isPdfDownloaded(Context context, String fileName) {
        return newArticleFile(context, fileName).exists();
    }

    public static ArticleFileResolution newInstanceForTests(Article article) {
            return new ArticleFileResolution(article);
    }

    /**
     * Placeholder state; articleFile is the relative path "dummy_md5", not a file in the cache.
     */
    private ArticleFileResolution(Article article) {
        this.article = article;
        this.filePath = "dummy_md5";
        this.articleFile = new File(filePath);
        this.fileSize = DUMMY_FILE_SIZE;
        this.fileMD5 = "dummy_md5" ;
        this.fileName = "dummy_file_name";
        this.fileMTime = "dummy_m_time";
    }

    public ArticleFileResolution(Article article, File articleFile, String fileMD5) {
        this.article = article;
        this.articleFile = articleFile;
        // length() is 0 and lastModified() is 0 when the file is missing.
        this.fileSize = articleFile.length();
        this.fileMD5 = fileMD5;
        this.filePath = articleFile.getPath();
        this.fileName = articleFile.getName();
        this.fileMTime = String.valueOf(articleFile.lastModified());
    }

    /**
     * Reads fields in the order they must have been written. articleFile is not read back; it is
     * rebuilt from the article in the current cache folder, so it can differ from filePath.
     */
    protected ArticleFileResolution(Parcel in) {

        article = in.readParcelable(Article.class.getClassLoader());
        fileSize = in.readLong();
        fileMD5 = in.readString();
        filePath = in.readString();
        fileName = in.readString();
        fileMTime = in.readString();
        // BzApp.get() supplies the Context because a Parcel carries none.
        articleFile = newArticleFile(BzApp.get(), article);
    }

    public boolean pdfActuallyExists() {
        return articleFile.exists();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ArticleFileResolution)) {
            return false;
        }
        ArticleFileResolution otherFileResolution = (ArticleFileResolution) other;

        // Size, MD5, name and mtime are ignored, so a re-downloaded file at the same path still
        // matches.
        if (!article.equals(otherFileResolution.article)) {
            return false;
        }

        if (!this.articleFile.equals(otherFileResolution.articleFile)) {
            return false;
        }

        if (!this.filePath.equals(otherFileResolution.filePath)) {
            return false;
        }

        return true;

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances hash alike.
        int result = article.hashCode();
        result = 31 * result + articleFile.hashCode();
        result = 31 * result + filePath.hashCode();
        return result;
    }

}
