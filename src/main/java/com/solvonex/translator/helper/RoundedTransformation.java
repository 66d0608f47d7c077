/*
 * Redraws the source bitmap into an ARGB_8888 bitmap of the same size. It fills a rounded
 * rectangle with a shader of the source, so only the area inside the rounded corners is painted.
 */
package com.solvonex.translator.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Gives an image rounded corners of the given radius in pixels.
 */
public class RoundedTransformation extends BitmapTransformation {
    public enum CornerType {
        ALL
    }

    private final int radius;
    private final CornerType cornerType;

    public RoundedTransformation(Context context, int radius, CornerType cornerType) {
        super(context);
        this.radius = radius;
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // A reused bitmap from the pool is preferred; the pool returns null when it has none of
        // this size and config.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // CLAMP would repeat edge pixels beyond the bitmap, but the rectangle covers exactly the
        // bitmap, so only the source itself is drawn.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Glide uses this id as part of the cache key, so it must change with every parameter that
        // changes the output; radius 8 and radius 12, for example, get separate entries.
        return "RoundedTransformation(radius=" + radius + ", cornerType=" + cornerType.name() + ")";
    }
}
