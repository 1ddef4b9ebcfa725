/*
 * Makes a blurred, darkened copy of a bitmap with GPUImage. It chains box-blur passes and a
 * brightness filter in one filter group.
 */
package com.dorvotro.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.collect.Lists;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

public class BlurryBitmap {

    /**
    *   The brightness filter supports values from [-1..1], with -1 being pitch black and 1 being pure white.
    *   Darkens by 0.6 by default.
    */
    public static Bitmap blurAndDarkenBitmap(Bitmap bitmap, Context context) {
        return blurAndDarkenBitmap(bitmap, 0.6F, context);
    }

    /**
     * darkenAmount is negated to become the brightness, so 0.6 gives -0.6. The group runs its
     * filters in list order, so the image is blurred three times before it is darkened. A new
     * GPUImage is made on each call.
     */
    public static Bitmap blurAndDarkenBitmap(Bitmap bitmap, float darkenAmount, Context context) {
        GPUImage gpuImage = new GPUImage(context);

        List<GPUImageFilter> filterList = Lists.newArrayList();
        for (int i=0; i<3; i++) {
            filterList.add(new GPUImageBoxBlurFilter(1.19F));
        }
        filterList.add(new GPUImageBrightnessFilter(0 - darkenAmount));

        gpuImage.setFilter(new GPUImageFilterGroup(filterList));
        return gpuImage.getBitmapWithFilterApplied(bitmap);
    }

}
