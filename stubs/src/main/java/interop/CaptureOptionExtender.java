// Stand-in for CameraX, the camera device library, which is not served here.
package interop;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.q1_2;

/**
 * Records capture request options on a use case builder; the built use case keeps them.
 */
public class CaptureOptionExtender<T extends q1_2.ConfigBuilder> {
    private final T builder;

    public CaptureOptionExtender(T builder) {
        this.builder = builder;
    }

    public <V> CaptureOptionExtender<T> setOption(CaptureRequest.Key<V> key, V value) {
        builder.setCaptureOption(key, value);
        return this;
    }
}
