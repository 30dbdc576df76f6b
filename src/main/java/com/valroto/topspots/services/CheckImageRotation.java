package com.valroto.topspots.services;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a picture upright using the orientation its camera wrote into the EXIF data.
 */
public class CheckImageRotation {

    /**
     * Reads the EXIF orientation from the stream of the same picture and returns the bitmap turned
     * by 90, 180 or 270 degrees accordingly. A picture that is already upright, or has no
     * orientation, comes back as it is. When the stream can't be read (or is null) the answer is
     * null, and callers keep the original bitmap. The stream is closed here.
     */
    public static Bitmap rotateImage(Bitmap bitmap, InputStream inputStream) {
        if (bitmap == null || inputStream == null) {
            return null;
        }

        int orientation;
        try {
            ExifInterface exifInterface = new ExifInterface(inputStream);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(bitmap, 270);
            default:
                return bitmap;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
