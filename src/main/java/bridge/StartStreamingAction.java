/*
 * Parses a streaming request and opens a camera stream with the requested camera, size, options,
 * flash and frame rate. Captured samples come back later through the sink under
 * "VideoSampleCaptured".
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

class StartStreamingAction extends MessageAction
{
    private final String actionName = "StartStreamingCamera";
    private final String eventName = "VideoSampleCaptured";

    public StartStreamingAction(CameraBridge bridge)
    {
        this.setBridge(bridge);
        this.setPlugin(bridge.plugin);
        this.setActionName(actionName);
        this.setResponseName(eventName);
    }

    @Override
    public String execute(Context context, HubMessage message, EventSink sink) throws Exception {
        Plugin basePlugin = this.getPlugin();
        if (!(basePlugin instanceof CameraController)) {
            // A plugin without the CameraController interface fails here, and the exception
            // reaches handleAction as a ResponseFailed message.
            throw new Exception("Provider not instance of CameraPlugin");
        }

        String requestArgs = message.getArgs();
        // Missing arguments end the request without opening a stream.
        if (requestArgs == null) {
            return null;
        }

        PreviewRequest startStreamingArgs = PreviewRequest.parse(requestArgs);
        // Unlike photo capture, this action requires stream settings, because the frame rate is
        // read from them below.
        if (startStreamingArgs == null || startStreamingArgs.getStreamSettings() == null) {
            throw new PluginException(ErrorCode.IncomingPayloadNotParsed, getActionName());
        }

        CameraController camera = (CameraController)basePlugin;
        // The request id and response name passed along let each later sample sent through the
        // sink be matched to this request.
        camera.openStream(context,
                             startStreamingArgs.getCameraId(),
                             startStreamingArgs.getMegaPixels(),
                             startStreamingArgs.getCameraOptions(),
                             startStreamingArgs.isFlash(),
                             startStreamingArgs.getStreamSettings().getFps(),
                             message.getRequestId(),
                             getResponseName(),
                             sink);

        // The results arrive later through the sink; a null return sends nothing now
        return null;
    }
}
