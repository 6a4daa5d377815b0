// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Binds use cases to the cameras that the context's CameraManager reports. There is one provider
 * per context: asking for another context's provider unbinds the previous provider's use cases.
 */
public class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Context context;
    private final List<UseCase> boundUseCases = new ArrayList<>();

    private ProcessCameraProvider(Context context) {
        this.context = context;
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null || instance.context != context) {
            if (instance != null) {
                instance.unbindAll();
            }
            instance = new ProcessCameraProvider(context);
        }
        return new DoneFuture<>(instance);
    }

    /**
     * Binds the use case to the camera the selector picks among the CameraManager's cameras.
     *
     * @throws IllegalArgumentException when the selector keeps no camera
     */
    public synchronized Camera bindToLifecycle(Activity activity, CameraSelector cameraSelector, UseCase useCase) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        List<CameraInfo> cameraInfos = new ArrayList<>();
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                cameraInfos.add(new CameraInfo(cameraManager, cameraId));
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        Camera camera = new Camera(cameraSelector.select(cameraInfos));
        if (boundUseCases.remove(useCase)) {
            useCase.unbind();
        }
        useCase.bind(camera);
        boundUseCases.add(useCase);
        return camera;
    }

    /**
     * Unbinds all use cases.
     */
    public synchronized void unbindAll() {
        for (UseCase useCase : boundUseCases) {
            useCase.unbind();
        }
        boundUseCases.clear();
    }

    /**
     * A future that already holds its value; listeners run on their executor at once.
     */
    private static class DoneFuture<V> implements ListenableFuture<V> {
        private final V value;

        DoneFuture(V value) {
            this.value = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}
