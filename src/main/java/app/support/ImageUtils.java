package app.support;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;

/**
 * Bitmap helpers for camera frames.
 */
public class ImageUtils
{
    /**
     * Turns a camera frame into a bitmap rotated clockwise by rotationDegrees, a multiple of 90
     * (null counts as 0). After that rotation, landscape forces a landscape shape (width >= height)
     * and portrait a portrait shape (height >= width): a result of the other shape is turned by a
     * further 90 degrees.
     * @param image The frame, whose ARGB pixels are read.
     * @param rotationDegrees The clockwise rotation, or null.
     * @param landscape Whether the result must be landscape.
     * @param portrait Whether the result must be portrait.
     * @return The bitmap, or null when the frame has no readable pixels.
     */
    public static Bitmap toBitmap(ImageProxy image, Integer rotationDegrees, boolean landscape, boolean portrait)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getImage();
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
            return null;
        }

        int degrees = (rotationDegrees == null) ? 0 : Math.floorMod(rotationDegrees, 360);
        boolean sideways = degrees % 180 == 90;
        int rotatedWidth = sideways ? height : width;
        int rotatedHeight = sideways ? width : height;
        if ((landscape && rotatedWidth < rotatedHeight) || (portrait && rotatedHeight < rotatedWidth)) {
            degrees = (degrees + 90) % 360;
        }

        Bitmap source = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (degrees == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
        if (rotated != source) {
            source.recycle();
        }
        return rotated;
    }
}
