/*
 * Parses a photo request into camera id, size, options and flash, and starts an asynchronous
 * capture whose result the camera reports later through the sink.
 */
package bridge;

import android.content.Context;

import actions.MessageAction;

import errors.ErrorCode;
import errors.PluginException;

import contracts.CameraController;
import contracts.EventSink;

import payloads.PreviewRequest;

import messaging.HubMessage;

import plugins.device.Plugin;

/**
 * Captures one photo with the requested camera, size and format. The result is reported later
 * through the event sink.
 */
class CapturePhotoAction extends MessageAction
{
    private final String actionName = "CapturePhoto";
    private final String eventName = "PhotoCaptured";

    public CapturePhotoAction(CameraBridge bridge)
    {
        this.setBridge(bridge);
        this.setPlugin(bridge.plugin);
        this.setActionName(actionName);
        this.setResponseName(eventName);
    }

    @Override
    public String execute(Context context, HubMessage message, EventSink sink) throws Exception {
        Plugin basePlugin = this.getPlugin();
        // Checks for the CameraController interface, which is the type the cast below needs.
        if (!(basePlugin instanceof CameraController)) {
            throw new Exception("Provider not instance of CameraPlugin");
        }

        String requestArgs = message.getArgs();
        // Without arguments the request ends here and the camera is never called.
        if (requestArgs == null) {
            return null;
        }

        PreviewRequest capturePhotoArgs = PreviewRequest.parse(requestArgs);
        if (capturePhotoArgs == null) {
            // A parse failure becomes a PluginException carrying the action name, and handleAction
            // turns it into a ResponseFailed message.
            throw new PluginException(ErrorCode.IncomingPayloadNotParsed, getActionName());
        }

        CameraController camera = (CameraController)basePlugin;
        // The request id and the "PhotoCaptured" response name travel with the call, so the later
        // result sent through the sink is matched to this request. The sink that handleAction
        // passes is the bridge itself.
        camera.captureImage(context,
                            capturePhotoArgs.getCameraId(),
                            capturePhotoArgs.getMegaPixels(),
                            capturePhotoArgs.getCameraOptions(),
                            capturePhotoArgs.isFlash(),
                            message.getRequestId(),
                            getResponseName(),
                            sink);

        // The result arrives later through the sink; a null return sends nothing now
        return null;
    }
}
