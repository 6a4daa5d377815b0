/*
 * Renders MaxiCode symbols with the Okapi encoder into a bitmap and checks that MaxiCodeReader
 * decodes a pure image only when given the PURE_BARCODE hint, and finds nothing in a blank one.
 */
package barcode.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

public class MaxiCodeReaderTest {
    private static final Map<DecodeHintType, ?> PURE = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

    /** The text as a MaxiCode on a white margin; null: a blank image. */
    private static BinaryBitmap image(String text) {
        MaxiCode code = new MaxiCode();
        // A blank image still needs content, so that the symbol's width and height can size the
        // canvas.
        code.setContent(text == null ? "-" : text);
        // Four pixels per module plus a 20-pixel white margin on each side.
        BufferedImage img = new BufferedImage(code.getWidth() * 4 + 40, code.getHeight() * 4 + 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        // Shifts drawing to the inner corner of the margin.
        g.translate(20, 20);
        if (text != null) {
            new Java2DRenderer(g, 4, Color.WHITE, Color.BLACK).render(code);
        }
        g.dispose();
        // Reads the whole image as packed RGB ints, row-major with a stride of its width, which is
        // the layout RGBLuminanceSource takes.
        int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels)));
    }

    @Test
    public void decodesAPureMaxiCodeImage() throws Exception {
        assertEquals("WELCOME 12345", new MaxiCodeReader().decode(image("WELCOME 12345"), PURE).getText());
    }

    @Test
    public void findsNothingWithoutThePureHintOrInABlankImage() {
        MaxiCodeReader reader = new MaxiCodeReader();
        // The same decodable image without the hint yields NotFoundException.
        assertThrows(NotFoundException.class, () -> reader.decode(image("WELCOME 12345")));
        assertThrows(NotFoundException.class, () -> reader.decode(image(null), PURE));
    }
}
