/*
 * Stops the camera stream and returns an empty plugin result as JSON, which handleAction sends as
 * the "CameraStreamingStopped" reply.
 */
package bridge;

import android.content.Context;

import actions.JsonRequestTask;

import contracts.CameraController;

import model.PluginResult;

import plugins.device.Plugin;

class StopStreamingAction extends JsonRequestTask
{
    private final String actionName = "StopStreamingCamera";
    private final String eventName = "CameraStreamingStopped";

    public StopStreamingAction(CameraBridge bridge)
    {
        this.setBridge(bridge);
        this.setPlugin(bridge.plugin);
        this.setActionName(actionName);
        this.setResponseName(eventName);
    }

    @Override
    public String execute(Context context, String args) throws Exception {
        Plugin basePlugin = this.getPlugin();
        if (!(basePlugin instanceof CameraController)) {
            throw new Exception("Provider not instance of CameraPlugin");
        }

        CameraController cameraPlugin = (CameraController)basePlugin;
        // The request arguments are ignored, because stopping needs no parameters.
        cameraPlugin.stopStream();

        // A result built from null still serializes to a reply; if its JSON were empty,
        // handleAction would report a failure instead.
        PluginResult response = new PluginResult(null);

        // The bridge sends this back as the payload of the success message
        return response.toJson();
    }
}
