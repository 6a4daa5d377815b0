/*
 * Checks that DefaultGridSampler reads a 3 by 3 module grid out of a drawn image through a
 * four-corner mapping, and that it rejects points off the image or a zero-sized grid.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class DefaultGridSamplerTest {
    /** A 3 by 3 grid at 10 pixels a cell, 5 in from the corner of a 40 by 40 image. */
    private static BitMatrix image() {
        BitMatrix grid = BitMatrix.parse("X . X \n. X . \nX X . \n", "X ", ". ");
        BitMatrix image = new BitMatrix(40, 40);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                if (grid.get(x, y)) {
                    // Cell (x, y) fills pixels 5+10x to 14+10x across, so cell 2 of a row spans
                    // pixels 25 to 34.
                    image.setRegion(5 + 10 * x, 5 + 10 * y, 10, 10);
                }
            }
        }
        return image;
    }

    @Test
    public void samplesTheGridThroughAPerspectiveTransform() throws Exception {
        // the grid's corners mapped onto the image mirrored left to right
        BitMatrix bits = new DefaultGridSampler().sampleGrid(image(), 3, 3,
                0, 0, 3, 0, 3, 3, 0, 3,
                35, 5, 5, 5, 5, 35, 35, 35);
        // Grid corner (0,0) lands on image point (35,5), so sampled column 0 reads image column 2,
        // and the bottom row X X . comes back as . X X.
        assertEquals(BitMatrix.parse("X . X \n. X . \n. X X \n", "X ", ". "), bits);
    }

    @Test
    public void pointsOutsideTheImageAreNotFound() {
        DefaultGridSampler sampler = new DefaultGridSampler();
        // These corners reach 95, beyond the 40-pixel image.
        assertThrows(NotFoundException.class, () -> sampler.sampleGrid(image(), 3, 3,
                0, 0, 3, 0, 3, 3, 0, 3,
                5, 5, 95, 5, 95, 95, 5, 95));
        assertThrows(NotFoundException.class, () -> sampler.sampleGrid(image(), 0, 3,
                0, 0, 3, 0, 3, 3, 0, 3,
                5, 5, 35, 5, 35, 35, 5, 35));
    }
}
