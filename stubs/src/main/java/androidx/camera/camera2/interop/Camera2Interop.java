// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.UseCase;

public final class Camera2Interop {
    private Camera2Interop() {
    }

    /**
     * Records capture request options on a use case builder; the built use case keeps them.
     */
    public static class Extender<T extends UseCase.ConfigBuilder> {
        private final T builder;

        public Extender(T builder) {
            this.builder = builder;
        }

        public <V> Extender<T> setCaptureRequestOption(CaptureRequest.Key<V> key, V value) {
            builder.setCaptureOption(key, value);
            return this;
        }
    }
}
