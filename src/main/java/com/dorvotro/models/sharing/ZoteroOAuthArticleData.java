/*
 * Holds an article to be sent to Zotero, optionally with a PDF file plus that file's size, MD5
 * string and modification-time string copied from an ArticleFileResolution. When there is no file,
 * the size is 0 and both strings are empty. hasPdfFile tells callers whether the file getters can
 * be used.
 */
package com.dorvotro.models.sharing;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleFileResolution;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;

public class ZoteroOAuthArticleData implements Serializable
{
    private final Article mArticle;
    private final File mPdfFile;
	private final long mPdfFileSize;
    private final String mPdfFileMD5;
    private final String mPdfFileMTime;

	/**
	 * Article-only form: no PDF, so hasPdfFile is false, the size is 0 and the MD5 and mtime are
	 * empty strings.
	 */
	public ZoteroOAuthArticleData( final Article article )
	{
		mArticle = article;
		mPdfFile = null;
        mPdfFileSize = 0;
        mPdfFileMD5 = "";
        mPdfFileMTime = "";
	}

	/**
	 * resolved must be non-null and supplies the size, MD5 and mtime, but file may still be null,
	 * in which case hasPdfFile returns false even though that metadata is set.
	 */
	public ZoteroOAuthArticleData( final Article article, final ArticleFileResolution resolved, final File file )
	{
        if( resolved == null ) {
            throw new IllegalArgumentException( "resolved article must not be null" );
        }
		mArticle = article;
		mPdfFile = file;
		mPdfFileSize = resolved.fileSize;
        mPdfFileMD5 = resolved.fileMD5;
        mPdfFileMTime = resolved.fileMTime;
	}

	public boolean hasPdfFile()
	{
		return mPdfFile != null;
	}

	public Article getArticle()
	{
		return mArticle;
	}

	public File getPdfFile()
	{
		return mPdfFile;
	}

	/**
	 * Call only when hasPdfFile is true; with the article-only constructor mPdfFile is null and
	 * getName throws a NullPointerException.
	 */
	public String getPdfFileName()
	{
		return FilenameUtils.getName( mPdfFile.getName() );
	}

	public long getPdfFileSize()
	{
		return mPdfFileSize;
	}

	public String getPdfFileMD5()
	{
		return mPdfFileMD5;
	}

    public String getPdfFileMTime()
    {
        return mPdfFileMTime;
    }
}
