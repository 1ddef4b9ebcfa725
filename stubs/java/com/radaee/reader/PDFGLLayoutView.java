// Stand-in for the commercial PDF viewer SDK's page view (com.radaee.reader.PDFGLLayoutView), an
// OpenGL renderer that no registry serves. A plain view that a document is opened and closed in,
// with the scroller chain (m_view.m_layout.m_scroller) that ArticleResolutionPage reads; it draws
// no pages.
package com.radaee.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.radaee.pdf.Document;

public class PDFGLLayoutView extends View {

    public static class PageView {
        public Layout m_layout;
    }

    public static class Layout {
        public Scroller m_scroller;
    }

    /** Null while no document is open. */
    public PageView m_view;
    private Document mDocument;

    public PDFGLLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the opened document; the listener for the viewer's events may be null. */
    public void PDFOpen(Document document, Object listener) {
        mDocument = document;
        m_view = new PageView();
        m_view.m_layout = new Layout();
        m_view.m_layout.m_scroller = new Scroller(getContext());
    }

    public void PDFClose() {
        if (mDocument != null) {
            mDocument.Close();
            mDocument = null;
        }
        m_view = null;
    }

    /** For a host that prints what is shown: the open document, or none. */
    @Override
    public String toString() {
        return mDocument != null ? String.valueOf(mDocument) : "no document";
    }
}
