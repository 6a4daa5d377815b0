/*
 * Robolectric tests for TypefaceCompatUtil and TypefaceCompatBase. They cover copying a raw
 * resource into temp files in the cache directory, mapping a content URI to a byte buffer, the
 * null results when the cache directory or file is missing, and choosing a FontInfo by weight and
 * then slant.
 */
package font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.FontsContract.FontInfo;

import com.brivitra.welcome.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypefaceCompatTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A minimal provider that opens whatever file path the URI carries, read-only. Every other
     * operation returns null or 0.
     */
    public static class FontProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Robolectric's own close needs java.io opened (JDK 17); the stream closes the file
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY)) {
                @Override
                public void close() {
                }
            };
        }

        /**
         * Returning true lets Robolectric register the provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void copiesFontsToFilesAndBuffers() throws Exception {
        File tmp = TypefaceCompatUtil.createTempFontFile(context);
        // The second temp file is left in place, and it counts toward the two files expected at
        // the end.
        TypefaceCompatUtil.createTempFontFile(context);

        // The file is pre-filled with 3000 bytes. The byte-for-byte comparison then requires the
        // copy to overwrite the file, not append to it.
        Files.write(tmp.toPath(), new byte[3000]);
        assertTrue(TypefaceCompatUtil.copyRawResourceToFile(tmp, context.getResources(), R.raw.eula));
        byte[] eula;
        try (InputStream in = context.getResources().openRawResource(R.raw.eula)) {
            eula = in.readAllBytes();
        }
        assertArrayEquals(eula, Files.readAllBytes(tmp.toPath()));

        Robolectric.setupContentProvider(FontProvider.class, "fonts");
        assertEquals(ByteBuffer.wrap(eula), TypefaceCompatUtil.mapUriToBuffer(context, null, Uri.parse("content://fonts" + tmp.getPath())));

        // the raw resource is copied to a third temp file, loaded, and that file deleted
        assertNotNull(new TypefaceCompatBase().createFromResourcesFontFile(context, context.getResources(), R.raw.eula, "eula", 0));
        // Only the two files created at the start remain, because the third temp file was removed
        // after loading.
        assertEquals(2, context.getCacheDir().list().length);
    }

    @Test
    public void failsWithoutCacheDirOrReadableUri() {
        Context noCache = new ContextWrapper(context) {
            @Override public File getCacheDir() { return null; }
        };
        // With getCacheDir returning null, no temp file can be made, so both helpers return null.
        assertNull(TypefaceCompatUtil.createTempFontFile(noCache));
        assertNull(new TypefaceCompatBase().createFromResourcesFontFile(noCache, context.getResources(), R.raw.eula, "eula", 0));
        // A file URI to a file that does not exist yields null rather than an exception.
        assertNull(TypefaceCompatUtil.mapUriToBuffer(context, null, Uri.fromFile(new File(context.getCacheDir(), "missing"))));
    }

    @Test
    public void picksTheFontClosestInWeightThenSlant() {
        Uri uri = Uri.parse("content://fonts/f");
        FontInfo light = new FontInfo(uri, 0, null, 300, false, 0);
        FontInfo regular = new FontInfo(uri, 0, null, 400, false, 0);
        FontInfo italic = new FontInfo(uri, 0, null, 400, true, 0);
        FontInfo boldItalic = new FontInfo(uri, 0, null, 700, true, 0);
        FontInfo[] fonts = {light, regular, italic, boldItalic, new FontInfo(uri, 0, null, 600, false, 0)};
        TypefaceCompatBase base = new TypefaceCompatBase();
        // NORMAL targets weight 400 upright, and regular matches both exactly.
        assertSame(regular, base.findBestFontInfo(fonts, Typeface.NORMAL));
        assertSame(italic, base.findBestFontInfo(fonts, Typeface.ITALIC));
        // BOLD targets 700 upright. boldItalic matches the weight but not the slant, while the 600
        // font matches the slant but is 100 away, so weight is compared first.
        assertSame(boldItalic, base.findBestFontInfo(fonts, Typeface.BOLD));
        // equally close: the first wins
        assertSame(light, base.findBestFontInfo(new FontInfo[]{light, new FontInfo(uri, 0, null, 500, false, 0)}, Typeface.NORMAL));
        assertNull(base.findBestFontInfo(new FontInfo[0], Typeface.BOLD));
    }
}
