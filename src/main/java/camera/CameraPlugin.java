/*
 * Exposes device cameras to a web view host through CameraX: it lists cameras with their JPEG
 * sizes and frame-rate bounds, streams analysed frames, takes single pictures and switches the
 * torch. captureImage and openStream set the mode flags and hand off to openCamera, which stores
 * the request's sink, ids and options in fields, checks permission, picks a resolution and frame
 * rate, and builds a selector for the given camera id. Once the camera provider is ready,
 * openCamera binds either the analysis or the capture use case on the UI thread. Each frame or
 * picture becomes a Base64 JPEG posted to the stored sink. releaseCamera unbinds, stops the
 * executor and clears options and mode flags; the caller's thread, the main thread and the
 * executor thread all share these fields.
 */
package camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import app.support.ImageUtils;
import app.support.StringUtil;

import com.brivitra.welcome.WebViewActivity;

import errors.ArgumentException;
import errors.ErrorCode;
import errors.PluginException;

import contracts.CameraController;
import contracts.EventSink;

import support.content.ContextCompat;

import model.CameraList;
import model.CameraOptions;
import model.CameraResolution;
import model.DeviceCameraInfo;
import model.DeviceType;
import model.ImageData;
import model.LensFacing;
import model.PluginResult;

import com.google.common.util.concurrent.ListenableFuture;

import plugins.device.Plugin;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.Camera2Interop;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraPlugin extends Plugin implements CameraController {

  /**
   * sendFrame looks up the current options' orientation here, so an orientation outside 0-7 finds
   * no entry.
   */
  private static final HashMap<Integer, Integer> ROTATION_DEGREES = new HashMap<>();

  // Maps the orientation value of the camera options to a rotation in degrees; values 4-7 repeat 0-3.
  static {
    ROTATION_DEGREES.put(0, 0);
    ROTATION_DEGREES.put(4, 0);
    ROTATION_DEGREES.put(1, 180);
    ROTATION_DEGREES.put(5, 180);
    ROTATION_DEGREES.put(2, 270);
    ROTATION_DEGREES.put(6, 270);
    ROTATION_DEGREES.put(3, 90);
    ROTATION_DEGREES.put(7, 90);
  }

  private final String logTag = "CameraPluginLogEvent";
  /**
   * Set by openStream; it selects the analysis path in openCamera and lets setTorch drive the
   * bound camera.
   */
  private boolean isStreaming = false;
  /**
   * Set by captureImage; together with isStreaming it gates frame forwarding in the analyzer.
   */
  private boolean isImageCaptureMode = false;
  private ImageAnalysis imageAnalysis;
  private ImageCapture imageCapture;
  private ProcessCameraProvider cameraProvider;
  private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
  private CameraSelector cameraSelector;
  private Camera camera;
  /**
   * A fixed range computed from the requested fps in openCamera and used as the auto-exposure
   * target of the analysis use case; releaseCamera sets it back to null.
   */
  private Range<Integer> fpsRange;
  private CameraOptions options;
  /**
   * The last torch state set through setTorch; releaseCamera does not clear it, so the torch is
   * switched back on after a capture or a stopped stream.
   */
  private boolean torchOn;
  /**
   * Per-request flag: while streaming it turns on the torch, during a capture it requests a single
   * flash; cleared on release.
   */
  private boolean flashOn;
  private CameraResolution selectedSize;
  /**
   * Reply target of the current request; sendResult drops a message when any of these three is
   * null, while sendFrame uses them without checking.
   */
  private EventSink eventSink;
  private String requestId;
  private String responseName;
  private Context context;
  /**
   * A new executor is created for each bound use case and shut down in releaseCamera.
   */
  private ExecutorService executor;

  public CameraPlugin() {
    setPluginName("CameraPlugin");
  }

  @SuppressLint("UnsafeOptInUsageError")
  private void startImageAnalysis(Context context) {
    ImageAnalysis.Builder configBuilder = new ImageAnalysis.Builder()
      .setBackpressureStrategy(0);

    // The size chosen by findClosestSize is passed as the target resolution for the use case.
    configBuilder.setTargetResolution(new Size(selectedSize.getWidth(), selectedSize.getHeight()));
    Camera2Interop.Extender<ImageAnalysis.Builder> extender = new Camera2Interop.Extender<>(configBuilder);
    // Locks auto-exposure to the range from openCamera, e.g. a request for 30 fps on a camera
    // spanning 7..30 gives [30, 30].
    extender.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
    imageAnalysis = configBuilder.build();
    executor = Executors.newSingleThreadExecutor();

    imageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
      @Override
      @SuppressLint({"UnsafeOptInUsageError", "UnsafeExperimentalUsageError"})
      public void analyze(ImageProxy imageProxy) {
        // Frames are forwarded only while a mode flag is set; releaseCamera clears both flags, so
        // frames arriving after a release are not sent. Holding the plugin's lock keeps a release
        // from clearing options while a frame is sent.
        synchronized (CameraPlugin.this) {
          if ((isStreaming || isImageCaptureMode) && CameraPlugin.this.context != null) {
            sendFrame(imageProxy);
          }
        }
        // The proxy is closed whether or not it was forwarded, so the analyzer keeps receiving new
        // frames.
        imageProxy.close();
      }
    });

    ((WebViewActivity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Binding runs on the main thread; the torch is enabled only when the camera has a flash
        // unit and either the torch was left on or flash was requested.
        camera = cameraProvider.bindToLifecycle((WebViewActivity) context, cameraSelector, imageAnalysis);
        boolean isEnabled = (torchOn || flashOn) && camera.getCameraInfo().hasFlashUnit();
        camera.getCameraControl().enableTorch(isEnabled);
      }
    });
  }

  @SuppressLint("UnsafeOptInUsageError")
  private void startImageCapture(Context context) {
    ImageCapture.Builder configBuilder = new ImageCapture.Builder();
    configBuilder.setTargetResolution(new Size(selectedSize.getWidth(), selectedSize.getHeight()));

    Camera2Interop.Extender<ImageCapture.Builder> camera2Interop = new Camera2Interop.Extender<>(configBuilder);
    if (flashOn) {
      // A single flash fires with the picture only when flash was requested for this capture.
      camera2Interop.setCaptureRequestOption(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
    }

    ImageCapture capture = configBuilder.build();
    executor = Executors.newSingleThreadExecutor();

    ((WebViewActivity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The capture use case must be bound before takePicture is called on it.
        cameraProvider.bindToLifecycle((WebViewActivity) context, cameraSelector, capture);
        capture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
          @Override
          public void onCaptureSuccess(ImageProxy image) {
            super.onCaptureSuccess(image);
            sendFrame(image);
            image.close();

            // Capture releases the camera at once; a torch that was on is turned back on a second
            // later through setTorch, which then uses CameraManager because isStreaming is false.
            if (torchOn) {
              new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                  setTorch(CameraPlugin.this.context, true);
                }
              }, 1000);
            }
            releaseCamera();
          }

          @Override
          public void onError(ImageCaptureException exception) {
            super.onError(exception);
            // A failed capture reports a generic error and still releases the camera so the next
            // request starts unbound.
            sendError(ErrorCode.UNKNOWN_ERROR);
            releaseCamera();
          }
        });
      }
    });
  }

  /**
   * Synchronized with the analyzer callback so options is not cleared while a frame is being
   * encoded. Unbinding is posted to the UI thread and runs later, while the executor shutdown and
   * field resets below happen at once on the calling thread.
   */
  private synchronized void releaseCamera() {
    // Without a context no camera was opened and the UI thread cannot be reached.
    if (context == null) {
      return;
    }
    ((WebViewActivity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (cameraProvider != null) {
          cameraProvider.unbindAll();
        }

        if (imageAnalysis != null) {
          imageAnalysis = new ImageAnalysis.Builder()
            .setBackpressureStrategy(1)
            .setImageQueueDepth(1)
            .build();
          imageAnalysis.clearAnalyzer();
        }
      }
    });

    if (executor != null) {
      // shutdown lets a running task finish but accepts no new ones.
      executor.shutdown();
    }

    fpsRange = null;
    options = null;
    flashOn = false;
    isImageCaptureMode = false;
    isStreaming = false;
  }

  /**
   * Every resolution gets the same fps bounds: the highest upper and lowest lower over all
   * auto-exposure target ranges, e.g. ranges [15,15] and [7,30] give max 30 and min 7.
   */
  private DeviceCameraInfo buildCameraInfo(CameraManager manager, String id)
    throws CameraAccessException {
    CameraCharacteristics chars = manager.getCameraCharacteristics(id);
    StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    int maxFpsUpper = Integer.MIN_VALUE;
    int minFpsLower = Integer.MAX_VALUE;
    for (Range<Integer> r : ranges) {
      if (r.getUpper() > maxFpsUpper) maxFpsUpper = r.getUpper();
      if (r.getLower() < minFpsLower) minFpsLower = r.getLower();
    }
    ArrayList<CameraResolution> sizes = new ArrayList<>();
    // Only JPEG output sizes are listed, for both streaming and capture.
    Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
    for (Size outputSize : outputSizes) {
      sizes.add(new CameraResolution(outputSize.getWidth(), outputSize.getHeight(), maxFpsUpper, minFpsLower));
    }
    // Camera2 facing constants map to LensFacing values; any other facing becomes UNSPECIFIED.
    LensFacing wrapperFacing = LensFacing.fromValue(toLensFacingValue(chars.get(CameraCharacteristics.LENS_FACING)));
    return new DeviceCameraInfo(id, wrapperFacing, sizes, DeviceType.DEVICE);
  }

  private int toLensFacingValue(int facing) {
    if (facing == CameraCharacteristics.LENS_FACING_BACK) return LensFacing.BACK.getValue();
    if (facing == CameraCharacteristics.LENS_FACING_FRONT) return LensFacing.FRONT.getValue();
    return LensFacing.UNSPECIFIED.getValue();
  }

  private int maxUpperFps(List<CameraResolution> list) {
    // Returns Integer.MIN_VALUE for an empty list; openCamera only calls it after a size was
    // found, so the list is not empty there.
    int max = Integer.MIN_VALUE;
    for (CameraResolution r : list) if (r.getMaxFps() > max) max = r.getMaxFps();
    return max;
  }

  private int minLowerFps(List<CameraResolution> list) {
    // Returns Integer.MAX_VALUE for an empty list.
    int min = Integer.MAX_VALUE;
    for (CameraResolution r : list) if (r.getMinFps() < min) min = r.getMinFps();
    return min;
  }

  /**
   * Picks the largest resolution whose pixel count in megapixels does not exceed the request;
   * returns null when there are no sizes or all are larger. For 2.0 with 1920x1080 (2.07),
   * 1600x1200 (1.92) and 1280x720 (0.92), it returns 1600x1200; on equal sizes the later one wins
   * because of the >= test.
   */
  private CameraResolution findClosestSize(DeviceCameraInfo info, double megapixels) {
    List<CameraResolution> list = info.getResolutions();
    CameraResolution closest = null;
    double size = 0;
    if (list.size() < 1) return null;
    for (CameraResolution r : list) {
      double tmp = r.getWidth() * r.getHeight();
      tmp /= 1000000f;
      if (closest == null) {
        if (tmp <= megapixels) {
          closest = r;
          size = tmp;
        }
      } else {
        if (tmp <= megapixels && tmp >= size) {
          closest = r;
          size = tmp;
        }
      }
    }
    return closest;
  }

  /**
   * Returns the single CameraInfo whose camera2 id equals the requested id, so the selector
   * resolves to that camera only.
   */
  private static List<CameraInfo> filterByCameraId(DeviceCameraInfo info, List<CameraInfo> cameraInfos) {
    for (CameraInfo cameraInfo : cameraInfos) {
      String id = Camera2CameraInfo.from(cameraInfo).getCameraId();
      if (id.equals(info.getId())) return Arrays.asList(cameraInfo);
    }
    return null;
  }

  private void sendError(ErrorCode errorCode) {
    // Error results carry no data, only the error code.
    sendResult(new PluginResult(null, errorCode.getCode()));
  }

  private void sendResult(PluginResult pluginResult) {
    if (eventSink != null && requestId != null && responseName != null) {
      eventSink.onSubscriptionResult(requestId, responseName, true, pluginResult.toJson(), null);
    } else {
      Log.d(logTag, "A subscription message attempted to be sent but without vital information");
    }
  }

  @SuppressLint({"UnsafeOptInUsageError", "UnsafeExperimentalUsageError"})
  private void sendFrame(ImageProxy imageProxy) {
    // Proxies without a backing image are skipped without sending anything.
    if (imageProxy.getImage() == null) return;
    // Rotation and both layout flags come from options.getOrientation(), so options must still be
    // set when a frame arrives.
    Bitmap bitmap = ImageUtils.toBitmap(imageProxy, ROTATION_DEGREES.get(options.getOrientation()), isLandscape(), isPortrait());
    if (bitmap == null) return;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Quality 100 gives the least JPEG compression loss, at the cost of larger messages.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
    byte[] imageBytes = byteArrayOutputStream.toByteArray();
    // The bitmap's pixels are freed once its bytes are copied out.
    bitmap.recycle();
    // NO_WRAP keeps the Base64 text on one line for embedding in the JSON result.
    String image = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    ImageData imageData = new ImageData(image);
    PluginResult pluginResult = new PluginResult(imageData);
    eventSink.onSubscriptionResult(requestId, responseName, true, pluginResult.toJson(), null);
  }

  /**
   * Request state is stored first so that even the earliest failure can reach the sink through
   * sendError. video_fps is null for a single capture, which leaves fpsRange untouched.
   */
  private void openCamera(Context context, String cameraId, double megaPixels, CameraOptions options, boolean flashOn, Integer video_fps, String requestId, String responseName, EventSink eventSink) {
    this.eventSink = eventSink;
    this.requestId = requestId;
    this.responseName = responseName;
    this.options = options;
    this.flashOn = flashOn;
    this.context = context;

    // Without camera permission the request ends with an error and a release.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      sendError(ErrorCode.DO_NOT_HAVE_NECESSARY_PERMISSION);
      releaseCamera();
      return;
    }

    CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    if (cameraManager == null) {
      sendError(ErrorCode.UNKNOWN_ERROR);
      releaseCamera();
      return;
    }

    try {
      DeviceCameraInfo cameraInfo = buildCameraInfo(cameraManager, cameraId);
      selectedSize = findClosestSize(cameraInfo, megaPixels);
      if (selectedSize == null) {
        sendError(ErrorCode.FORMAT_FOR_REQUEST_NOT_SUPPORTED);
        releaseCamera();
        return;
      }

      // Clamps the request into the camera's bounds: with bounds 7..30, a request for 60 gives
      // [30,30] and a request for 5 gives [7,7].
      if (video_fps != null) {
        int minFps = minLowerFps(cameraInfo.getResolutions());
        int maxFps = maxUpperFps(cameraInfo.getResolutions());
        int v = video_fps;
        if (v < minFps) v = minFps;
        else if (v > maxFps) v = maxFps;
        this.fpsRange = new Range<>(v, v);
      }

      CameraSelector.Builder builder = new CameraSelector.Builder()
        .addCameraFilter(cameraInfos -> filterByCameraId(cameraInfo, cameraInfos));

      CameraSelector selector = builder.build();

      if (selector == null) {
        sendError(ErrorCode.CAMERA_NOT_FOUND);
        releaseCamera();
        return;
      }

      this.cameraSelector = selector;

    } catch (CameraAccessException ex) {
      // An access failure while reading characteristics is reported as a locked camera.
      sendError(ErrorCode.CAMERA_LOCKED_FOR_CONFIGURATION);
      releaseCamera();
      return;
    }

    // The provider is obtained asynchronously; the listener runs on the main executor and reads
    // isStreaming only when it fires.
    cameraProviderFuture = ProcessCameraProvider.getInstance((WebViewActivity) context);
    cameraProviderFuture.addListener(
      new Runnable() {
        @Override
        public void run() {
          try {
            cameraProvider = cameraProviderFuture.get();
            // Unbinding first removes any use case left from an earlier request.
            cameraProvider.unbindAll();
            // openStream sets isStreaming to true, so this branch runs the continuous
            // analyzer; captureImage leaves it false and takes one picture instead.
            if (isStreaming) {
              startImageAnalysis(context);
            } else {
              startImageCapture(context);
            }
          } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            sendError(ErrorCode.UNKNOWN_ERROR);
            releaseCamera();
          }
        }
      }, ContextCompat.getMainExecutor(context)
    );
  }

  private boolean isLandscape() {
    // Codes 4 and 5 mark landscape, 6 and 7 portrait; codes 0-3 set neither flag.
    return options.getOrientation() == 4 || options.getOrientation() == 5;
  }

  private boolean isPortrait() {
    return options.getOrientation() == 6 || options.getOrientation() == 7;
  }

  /**
   * Captures a single image from the camera.
   *
   * @param megaPixels    the target megapixels to look for when selecting default resolution
   * @param cameraOptions the options set for the camera
   * @param defaultFlash  an optional boolean to start image capture with
   * @param eventSink     the sink to post camera data to
   */
  @Override
  public void captureImage(Context context, String cameraId, double megaPixels, CameraOptions cameraOptions, boolean defaultFlash, String requestId, String responseName, EventSink eventSink) {
    // Single-capture mode: openCamera takes the capture path.
    isStreaming = false;
    isImageCaptureMode = true;
    openCamera(context, cameraId, megaPixels, cameraOptions, defaultFlash, null, requestId, responseName, eventSink);
  }

  /**
   * Sets the state of the torch.
   *
   * @param active the state of the torch after being set
   */
  @Override
  public PluginResult setTorch(Context context, boolean active) {
    CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    // While streaming, the torch is driven through the bound CameraX camera. Otherwise, and before
    // the stream's camera is bound, CameraManager is used on the last camera found with a flash unit.
    if (isStreaming && camera != null && camera.getCameraInfo().hasFlashUnit()) {
      camera.getCameraControl().enableTorch(active);
      torchOn = active;
      return new PluginResult(null);
    }
    try {
      String flashCameraId = null;
      // The loop keeps overwriting, so the last camera id that reports a flash unit is used.
      for (String cameraId : cameraManager.getCameraIdList()) {
        CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);
        if (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
          flashCameraId = cameraId;
        }
      }

      if (StringUtil.isBlank(flashCameraId)) {
        return new PluginResult(null, ErrorCode.TORCH_NOT_AVAILABLE_ON_CAMERA.getCode());
      }

      cameraManager.setTorchMode(flashCameraId, active);
      torchOn = active;
      return new PluginResult(null);
    } catch (Exception ex) {
      return new PluginResult(null, ErrorCode.CAMERA_LOCKED_FOR_CONFIGURATION.getCode());
    }
  }

  /**
   * Open the camera stream.
   *
   * @param megaPixels    the target megapixels to look for when selecting default resolution
   * @param video_fps     the FPS to capture at
   * @param cameraOptions the options set for the camera
   * @param defaultFlash  an optional boolean value to start the flash in
   * @param eventSink     the sink to post camera data to
   */
  @Override
  public void openStream(Context context, String cameraId, double megaPixels, CameraOptions cameraOptions, boolean defaultFlash, int video_fps, String requestId, String responseName, EventSink eventSink) {
    // Stream mode: isStreaming selects the image analysis path in openCamera.
    isStreaming = true;
    isImageCaptureMode = false;
    openCamera(context, cameraId, megaPixels, cameraOptions, defaultFlash, video_fps, requestId, responseName, eventSink);
  }

  /**
   * Returns a list of the available cameras.
   *
   * @return the list of available cameras
   */
  @Override
  public CameraList getCameras(Context context) {
    CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    ArrayList<DeviceCameraInfo> cameraInfoList = new ArrayList<>();
    try {
      String[] cameraIdList = cameraManager.getCameraIdList();
      // An access failure is sent to the last stored sink, if any, and the cameras gathered before
      // it are still returned.
      if (cameraIdList == null) return null;
      for (String cameraId : cameraIdList) {
        DeviceCameraInfo cameraInfo = buildCameraInfo(cameraManager, cameraId);
        cameraInfoList.add(cameraInfo);
      }
    } catch (CameraAccessException e) {
      sendError(ErrorCode.CAMERA_LOCKED_FOR_CONFIGURATION);
    }
    return new CameraList(cameraInfoList);
  }

  /**
   * Disables the camera stream. This effectively stops
   * the frame analysis.
   */
  @Override
  public void stopStream() {
    // The torch is reapplied a second after release, through CameraManager since streaming has
    // stopped by then.
    if (torchOn) {
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          setTorch(context, true);
        }
      }, 1000);
    }
    // Cleared before release so a setTorch call no longer goes through the bound camera.
    isStreaming = false;

    try {
      releaseCamera();
    } catch (Exception ex) {
      Log.e(logTag, "Exception: " + ex.getMessage());
    }
  }

  /**
   * Releases the camera.
   */
  @Override
  public void unsubscribe() {
    releaseCamera();
  }

  /**
   * Gets the configuration of the plugin.
   *
   * @return always null, the camera plugin has no configuration.
   */
  @Override
  public Map<String, Object> buildMessage() throws PluginException, ArgumentException {
    return null;
  }
}
