package com.solvonex.translator.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * desc: 图片工具类
 */
public final class BitmapUtils {

    /**
     * 将位图转换成jpeg字节数组
     *
     * @param isRecycle 是否需要销毁位图
     */
    public static byte[] toJpegBytes(Bitmap bitmap, boolean isRecycle) {
        // Quality 100 keeps the most detail and gives the largest output.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        // A recycled bitmap cannot be drawn or compressed again, so callers must not reuse it
        // after passing true.
        if (isRecycle) {
            bitmap.recycle();
        }
        byte[] result = bos.toByteArray();
        StreamUtils.closeStream(bos);
        return result;
    }

    /**
     * 通过路径解压缩位图,图片的最大宽高为 maxLen
     */
    public static Bitmap decodeScaled(String path, int maxLen) {
        // Returns null for an empty path, maxLen <= 0, a missing file, a failed decode or any
        // exception.
        if (TextUtils.isEmpty(path) || maxLen <= 0) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        Bitmap tagBitmap;
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            tagBitmap = BitmapFactory.decodeStream(in, null,
                    computeSampleOptions(path, maxLen));
            if (tagBitmap == null) {
                return null;
            }
            int bitmapWidth = tagBitmap.getWidth();
            int bitmapHeight = tagBitmap.getHeight();
            float scaleW = 1.0f;
            float scaleH = 1.0f;
            float scale = 1.0f;
            // 缩放图片的尺寸
            if (bitmapWidth > maxLen || bitmapHeight > maxLen) {
                scaleW = (float) maxLen / bitmapWidth;
                scaleH = (float) maxLen / bitmapHeight;
                scale = Math.min(scaleW, scaleH);
            }
            if (scale != 1.0f) {
                // 产生reSize后的Bitmap对象
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resizeBitmap = Bitmap.createBitmap(tagBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
                // 释放内存
                if (!tagBitmap.isRecycled()) {
                    tagBitmap.recycle();
                }
                tagBitmap = resizeBitmap;
            }
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtils.closeStream(in);
        }
        return tagBitmap;
    }

    public static BitmapFactory.Options computeSampleOptions(String path, int maxLen) {
        // 设置压缩的程度
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // 设置图片压缩的尺寸
        int sampleSize = 1;
        // Reset to false so the returned options decode real pixels.
        options.inJustDecodeBounds = false;
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        // The sample size comes from the longer side, using integer division. 2500 / 1024 gives 2.
        // If the bounds cannot be read, sampleSize stays 1.
        if (imgHeight >= imgWidth) {
            if (imgHeight > maxLen) {
                sampleSize = imgHeight / maxLen;
            }
        } else {
            if (imgWidth > maxLen) {
                sampleSize = imgWidth / maxLen;
            }
        }
        options.inSampleSize = sampleSize;
        return options;
    }
}
