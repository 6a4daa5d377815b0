// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * While bound, feeds a frame of the target size to the analyzer on its executor every 100 ms. A
 * frame is offered only when the previous one has been closed, so an analyzer that keeps a frame
 * open gets no more frames.
 */
public class ImageAnalysis extends UseCase {
    private static final long FRAME_INTERVAL_MS = 100;

    private final AtomicBoolean frameOpen = new AtomicBoolean(false);
    private Executor executor;
    private Analyzer analyzer;
    private ScheduledExecutorService ticker;

    private ImageAnalysis(Builder builder) {
        super(builder);
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Clears the analyzer.
     */
    public synchronized void clearAnalyzer() {
        this.executor = null;
        this.analyzer = null;
    }

    @Override
    synchronized void onBind() {
        if (ticker != null) return;
        frameOpen.set(false);
        ticker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ImageAnalysis frames");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(this::offerFrame, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    synchronized void onUnbind() {
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    private void offerFrame() {
        Executor executor;
        Analyzer analyzer;
        synchronized (this) {
            executor = this.executor;
            analyzer = this.analyzer;
        }
        if (analyzer == null || !frameOpen.compareAndSet(false, true)) return;
        try {
            executor.execute(() -> analyzer.analyze(newFrame(() -> frameOpen.set(false))));
        } catch (RejectedExecutionException e) {
            // The analyzer's executor has been shut down; no frame was handed out.
            frameOpen.set(false);
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    /**
     * Frames always go to the analyzer one at a time, so the backpressure strategy and the
     * queue depth are accepted but change nothing.
     */
    public static class Builder extends UseCase.ConfigBuilder {
        public Builder setBackpressureStrategy(int backpressureStrategy) {
            return this;
        }

        public Builder setImageQueueDepth(int imageQueueDepth) {
            return this;
        }

        /**
         * Sets the target resolution.
         */
        public Builder setTargetResolution(Size size) {
            targetResolution = size;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
