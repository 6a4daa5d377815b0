package contracts;

import android.content.Context;

import model.CameraList;
import model.CameraOptions;
import model.PluginResult;

/**
 * The camera operations that the bridge actions call. Frames and errors of captureImage and
 * openStream arrive later through the event sink, under the given requestId and
 * responseName.
 */
public interface CameraController {
    void captureImage(Context context, String cameraId, double megaPixels, CameraOptions cameraOptions, boolean defaultFlash, String requestId, String responseName, EventSink eventSink);

    void openStream(Context context, String cameraId, double megaPixels, CameraOptions cameraOptions, boolean defaultFlash, int video_fps, String requestId, String responseName, EventSink eventSink);

    CameraList getCameras(Context context);

    PluginResult setTorch(Context context, boolean active);

    void stopStream();
}
