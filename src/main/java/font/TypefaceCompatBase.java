/*
 * Chooses the font in a set whose weight and slant best match a requested style, and loads a
 * Typeface from a raw font resource. Loading goes through a temporary cache file:
 * TypefaceCompatUtil creates it and copies the resource bytes in, Typeface.createFromFile reads
 * that path, and the file is deleted afterwards. findBestFontInfo adapts FontsContract.FontInfo to
 * the generic scorer through a StyleExtractor.
 */
package font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import android.provider.FontsContract;
import fontresources.FontResourceFamily;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

class TypefaceCompatBase {
    private ConcurrentHashMap<Long, FontResourceFamily.FontFamilyEntry> typefaceCache;

    /**
     * Lets findBestFont read weight and slant from any font record type without knowing its class.
     */
    private interface StyleExtractor<T> {
        int getWeight(T obj);

        boolean isItalic(T obj);
    }

    TypefaceCompatBase() {
        this.typefaceCache = new ConcurrentHashMap<>();
    }

    // Bit 1 of the style asks for bold (700) instead of regular (400), bit 2 for italic;
    // the font closest in weight wins, with a matching slant breaking ties.
    private static <T> T findBestFont(T[] fonts, int style, StyleExtractor<T> styleExtractor) {
        int weight;
        int bestScore = Integer.MAX_VALUE;
        if ((style & 1) == 0) {
            weight = 400;
        } else {
            weight = 700;
        }
        boolean targetItalic = (style & 2) != 0;
        T bestMatch = null;
        for (T font : fonts) {
            // Weight gaps are doubled, so a slant mismatch (1) only decides between equal weights:
            // for style 3 (700, italic), a 700 upright font scores 1 and a 600 italic font scores
            // 200.
            int score = (Math.abs(styleExtractor.getWeight(font) - weight) * 2) + (styleExtractor.isItalic(font) == targetItalic ? 0 : 1);
            // Strict comparison keeps the earlier font on a tie; an empty array returns null.
            if (bestMatch == null || bestScore > score) {
                bestMatch = font;
                bestScore = score;
            }
        }
        return bestMatch;
    }

    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        File tmpFile = TypefaceCompatUtil.createTempFontFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (TypefaceCompatUtil.copyRawResourceToFile(tmpFile, resources, id)) {
                return Typeface.createFromFile(tmpFile.getPath());
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Deletion is attempted on every path once the file was created, including after a
            // successful load.
            tmpFile.delete();
        }
    }

    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContract.FontInfo[] fonts, int style) {
        throw null;
    }

    protected FontsContract.FontInfo findBestFontInfo(FontsContract.FontInfo[] fonts, int style) {
        return findBestFont(fonts, style, new StyleExtractor<FontsContract.FontInfo>() {
            @Override
            public int getWeight(FontsContract.FontInfo info) {
                return info.getWeight();
            }

            @Override
            public boolean isItalic(FontsContract.FontInfo info) {
                return info.isItalic();
            }
        });
    }

    public Typeface createFromFamilyEntry(Context context, FontResourceFamily.FontFamilyEntry requestedEntry, Resources resources, int resourceId) {
        throw null;
    }
}
