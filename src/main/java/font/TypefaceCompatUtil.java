/*
 * Static file helpers for font loading: a temp file is reserved in the app cache directory, raw
 * resource or stream bytes are copied into it, and a content URI can be memory-mapped read-only.
 * Failures are mostly reported as null or false instead of thrown IOExceptions.
 */
package font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class TypefaceCompatUtil {
    /**
     * Ignores a null stream and swallows an IOException from close.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Process and thread ids keep names apart between concurrent callers; a caller with pid
        // 1234 and tid 7 tries .font1234-7-0 up to .font1234-7-99.
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        int i = 0;
        while (i < 100) {
            File file = new File(cacheDir, prefix + i);
            try {
                // createNewFile returns false when the name is taken, and an IOException also
                // moves on to the next suffix; null is returned after 100 misses.
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
            i++;
        }
        return null;
    }

    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (fd == null) {
                return null;
            }
            MappedByteBuffer mapped;
            try (FileInputStream fis = new FileInputStream(fd.getFileDescriptor())) {
                FileChannel fc = fis.getChannel();
                // The mapping covers the whole file and stays valid after the stream and
                // descriptor are closed by the try blocks.
                mapped = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            }
            return mapped;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean copyRawResourceToFile(File file, Resources res, int id) {
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            // A missing resource throws out of here uncaught; the stream is closed either way.
            return writeStreamToFile(file, is);
        } finally {
            closeQuietly(is);
        }
    }

    public static boolean writeStreamToFile(File file, InputStream is) {
        // Disk writes are allowed under StrictMode for this thread during the copy, and the
        // earlier policy is restored in finally.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        FileOutputStream fos = null;
        try {
            // Truncates any existing content; on IOException the file may hold a partial copy,
            // which the caller is left to delete.
            fos = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int readLen = is.read(buffer);
                if (readLen == -1) {
                    break;
                }
                fos.write(buffer, 0, readLen);
            }
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(fos);
            StrictMode.setThreadPolicy(policy);
        }
        return true;
    }
}
