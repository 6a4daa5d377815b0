// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the first camera that its filters keep, applied in the order they were added.
 */
public class CameraSelector {
    private final List<CameraFilter> filters;

    private CameraSelector(List<CameraFilter> filters) {
        this.filters = filters;
    }

    /**
     * @throws IllegalArgumentException when the filters keep no camera
     */
    public CameraInfo select(List<CameraInfo> cameras) {
        List<CameraInfo> kept = cameras;
        for (CameraFilter filter : filters) {
            kept = filter.filter(kept == null ? new ArrayList<>() : new ArrayList<>(kept));
        }
        if (kept == null || kept.isEmpty()) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        return kept.get(0);
    }

    public interface CameraFilter {
        List<CameraInfo> filter(List<CameraInfo> cameraInfos);
    }

    public static class Builder {
        private final List<CameraFilter> filters = new ArrayList<>();

        public Builder addCameraFilter(CameraFilter filter) {
            filters.add(filter);
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(new ArrayList<>(filters));
        }
    }
}
