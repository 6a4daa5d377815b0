/*
 * Samples a square-cell grid out of a binary image through a perspective transform. Each grid row
 * is handled in turn: the centres of its cells are written as interleaved x,y pairs into one
 * reused float array, mapped into image space, brought to the image edge by the base class check,
 * and then read as pixels. The eight-point overload only builds that transform from two
 * quadrilaterals and then defers to the transform-based overload.
 */
package app.scan;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;

/**
 * Default implementation of GridSampler.
 */
public final class DefaultGridSampler extends GridSampler {

    @Override
    public BitMatrix sampleGrid(BitMatrix image, int dimensionX, int dimensionY, PerspectiveTransform transform) throws NotFoundException {

        // A zero or negative size is rejected before anything is allocated.
        if (dimensionX <= 0 || dimensionY <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }

        BitMatrix bits = new BitMatrix(dimensionX, dimensionY);
        // One x,y pair per column, so a width of 3 gives 6 floats; the array is refilled for every
        // row.
        float[] points = new float[2 * dimensionX];
        for (int y = 0; y < dimensionY; y++) {
            int max = points.length;
            float iValue = (float) y + 0.5f;
            for (int x = 0; x < max; x += 2) {
                // x steps by 2, so x/2 is the column; x=4 gives column 2, centre 2.5.
                points[x] = (float) (x / 2) + 0.5f;
                points[x + 1] = iValue;
            }
            transform.transformPoints(points);
            // Check that the transformed points lie inside the image
            GridSampler.checkAndNudgePoints(image, points);
            try {
                for (int x = 0; x < max; x += 2) {
                    // The float-to-int cast truncates, picking the pixel that contains the
                    // transformed centre.
                    if (image.get((int) points[x], (int) points[x + 1])) {
                        bits.set(x / 2, y);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                // A point mapped outside the image is reported as not found
                throw NotFoundException.getNotFoundInstance();
            }
        }
        return bits;
    }

    @Override
    public BitMatrix sampleGrid(BitMatrix image, int dimensionX, int dimensionY,
                                 float px0, float py0, float px1, float py1,
                                 float px2, float py2, float px3, float py3,
                                 float px4, float py4, float px5, float py5,
                                 float px6, float py6, float px7, float py7) throws NotFoundException {
    // Maps the quadrilateral given by the first four points onto the one given by the last four.
    PerspectiveTransform transform = PerspectiveTransform.quadrilateralToQuadrilateral(
        px0, py0, px1, py1,
        px2, py2, px3, py3,
        px4, py4, px5, py5,
        px6, py6, px7, py7);

        return sampleGrid(image, dimensionX, dimensionY, transform);
    }
}
