package com.valroto.topspots.services;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Rounds pictures for the map, e.g. the marker of a premium user showing their profile picture.
 */
public class MLRoundedImageView {

    /**
     * Scales the bitmap to radius x radius pixels (when it isn't that size already) and cuts it to
     * the circle that fits in that square. Outside the circle the result is transparent. For
     * example getCroppedBitmap(bmp, 85) gives an 85 x 85 round picture.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        Bitmap scaledBitmap;
        if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
            scaledBitmap = Bitmap.createScaledBitmap(bmp, radius, radius, false);
        } else {
            scaledBitmap = bmp;
        }

        Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, radius, radius);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The circle is drawn first, then the picture is kept only where the circle is
        canvas.drawCircle(radius / 2f, radius / 2f, radius / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaledBitmap, rect, rect, paint);

        return output;
    }
}
