package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Scales an image to fill the target and crops it like a center crop, except that the top edge is
 * kept: everything cut off vertically is cut at the bottom. Devices that can show large images get
 * full-colour bitmaps, the others RGB_565.
 */
public class TopCrop extends BitmapTransformation {

    private final Bitmap.Config config;

    public TopCrop(Context context) {
        this(context, true);
    }

    public TopCrop(Context context, boolean largeImages) {
        super(context);
        config = largeImages ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }
        float scale = Math.max((float) outWidth / toTransform.getWidth(), (float) outHeight / toTransform.getHeight());
        Bitmap result = pool.get(outWidth, outHeight, config);
        if (result == null) {
            result = Bitmap.createBitmap(outWidth, outHeight, config);
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((outWidth - toTransform.getWidth() * scale) / 2f, 0f);
        new Canvas(result).drawBitmap(toTransform, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        return result;
    }

    @Override
    public String getId() {
        return "TopCrop.com.elnovik." + config;
    }
}
