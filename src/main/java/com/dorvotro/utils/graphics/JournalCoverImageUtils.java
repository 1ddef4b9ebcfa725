/*
 * Loads journal cover images into ImageViews through Picasso. A bundled cover drawable stands in
 * when there is no URL, while loading and on error. An optional transformation draws the cover
 * over a blurred halo built from its alpha. A second helper dims a cover view when its journal is
 * absent.
 */
package com.dorvotro.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import com.dorvotro.R;
import com.dorvotro.app.GlobalState;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalSubset;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import org.apache.commons.lang.StringUtils;

public class JournalCoverImageUtils {
    public static final float ALPHA_FOR_UNAVAILABLE_JOURNAL = 0.5f;
    public static final float ALPHA_FOR_AVAILABLE_JOURNAL = 1.0f;

    private JournalCoverImageUtils() {
    }

    public static void loadCoverAsynchronously(ImageView view, String imageUrl, boolean blur) {
        // The cache-busted URL is also returned by the transformation's key(), which Picasso uses
        // to tell transformed results apart.
        String coverImg = GlobalState.urlWithCacheBuster(imageUrl);
        RequestCreator rc;

        // A null or empty URL loads the bundled cover drawable instead.
        if (StringUtils.isNotEmpty(coverImg)) {
            rc = Picasso.get().load(coverImg);
        } else {
            rc = Picasso.get().load(R.drawable.magazine_cover_1);
        }

        if (blur) {
            rc.transform(new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    BlurMaskFilter filter = new BlurMaskFilter(6, BlurMaskFilter.Blur.OUTER);

                    Paint p = new Paint();
                    p.setMaskFilter(filter);

                    /* Paint.extractAlpha generates a blur/shadow around the alpha of the image;
                     * the offset tells where the original image has to be drawn on top of it.
                     */
                    int[] offset = {100, 100};
                    // extractAlpha gives an alpha-only bitmap, so it is copied to a mutable
                    // ARGB_8888 bitmap before drawing on it. offset is an output parameter: its
                    // starting values are overwritten with the halo's position relative to the
                    // source. Drawing the source at the negated offset lines it up inside the
                    // halo.
                    Bitmap finalBitmap = source.extractAlpha(p, offset).copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(finalBitmap);
                    canvas.drawBitmap(source, -offset[0], -offset[1], null);

                    /*
                     * A different bitmap than "source" is returned, so the source is recycled.
                     */
                    source.recycle();
                    return finalBitmap;
                }

                @Override
                public String key() {
                    return coverImg;
                }
            });

        }
        rc.placeholder(R.drawable.magazine_cover_1)
                .error(R.drawable.magazine_cover_1)
                .into(view);


    }

    /**
     * Both null and the Journal.NULL instance (compared by identity) count as unavailable and are
     * shown at half opacity. Anything else gets full opacity.
     */
    public static void dimJournalCoverIfNeeded(ImageView imgView, JournalSubset journal) {
        if (journal == null || journal == Journal.NULL) {
            imgView.setAlpha(ALPHA_FOR_UNAVAILABLE_JOURNAL);
        } else {
            imgView.setAlpha(ALPHA_FOR_AVAILABLE_JOURNAL);
        }
    }
}
