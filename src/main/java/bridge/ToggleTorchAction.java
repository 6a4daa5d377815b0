/*
 * Turns the camera torch on or off from a JSON flag and returns the plugin's result as JSON for
 * the "TorchToggled" reply.
 */
package bridge;

import android.content.Context;

import actions.JsonRequestTask;

import contracts.CameraController;

import model.PluginResult;

import plugins.device.Plugin;

import org.json.JSONObject;

class ToggleTorchAction extends JsonRequestTask
{
    private final String actionName = "ToggleTorch";
    private final String eventName = "TorchToggled";

    public ToggleTorchAction(CameraBridge bridge)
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

        // Arguments that are not a JSON object make this throw, and handleAction sends that as a
        // ResponseFailed message.
        JSONObject requestArgsJson = new JSONObject(args);
        // A missing key gives false, so {} passes false to setTorch and {"toggleOn":true} passes
        // true.
        Boolean toggleOn = requestArgsJson.optBoolean("toggleOn", false);

        CameraController cameraPlugin = (CameraController)basePlugin;

        PluginResult response = cameraPlugin.setTorch(context, toggleOn);

        // The bridge sends this back as the payload of the success message
        return response.toJson();
    }
}
