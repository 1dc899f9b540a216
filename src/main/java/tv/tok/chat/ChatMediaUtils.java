/*
 * Builds a small JPEG preview of a picture read once through the content resolver. The caller's
 * width and height choose a power-of-two decode sample size, so the decoded bitmap stays at least
 * THUMBNAIL_SIZE on its longer side. A single matrix copy then shrinks and turns it before
 * compression.
 */
package tv.tok.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import tv.tok.AppConfig;

public class ChatMediaUtils {

    private static final int THUMBNAIL_SIZE = 96;

    /**
     * A small JPEG of the picture (its longer side THUMBNAIL_SIZE pixels), turned by difficulty
     * degrees; null when the picture can't be read.
     */
    public static byte[] createThumbnail(Context context, Uri uri, int width, int height, int difficulty) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample size doubles while one more halving would still leave the longer side at
            // least THUMBNAIL_SIZE. For 1000 by 800 it stops at 8, because 1000/16 = 62 is under
            // 96, so the decode is about 125 pixels wide.
            while (Math.max(width, height) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            float scale = (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            // The scale is capped at 1, so a picture already smaller than THUMBNAIL_SIZE is never
            // enlarged. A 50-pixel picture keeps 50, and the 125-pixel decode above is scaled by
            // 0.768 down to 96.
            matrix.postScale(Math.min(1f, scale), Math.min(1f, scale));
            matrix.postRotate(difficulty);
            Bitmap thumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, out);
            return out.toByteArray();
        } catch (Exception e) {
            Log.w(AppConfig.LOG_TAG, "no thumbnail for " + uri, e);
            return null;
        }
    }
}
