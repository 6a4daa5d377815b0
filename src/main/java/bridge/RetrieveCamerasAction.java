/*
 * Lists the device's cameras synchronously and returns them as JSON with the list's error code,
 * which handleAction sends under "SetAvailableDeviceCameras".
 */
package bridge;

import android.content.Context;

import actions.JsonRequestTask;

import contracts.CameraController;

import model.CameraList;

import plugins.device.Plugin;

import org.json.JSONArray;
import org.json.JSONObject;

class RetrieveCamerasAction extends JsonRequestTask
{
    private final String actionName = "RetrieveAvailableCameras";
    private final String eventName = "SetAvailableDeviceCameras";

    public RetrieveCamerasAction(CameraBridge bridge)
    {
        this.setBridge(bridge);
        this.setPlugin(bridge.plugin);
        this.setActionName(actionName);
        this.setResponseName(eventName);
    }

    @Override
    public String execute(Context context, String args) throws Exception {
        Plugin basePlugin = this.getPlugin();
        if (!(basePlugin instanceof camera.CameraPlugin)) {
            throw new Exception("Provider not instance of CameraPlugin");
        }

        CameraController camera = (CameraController)basePlugin;

        JSONObject response = new JSONObject();

        CameraList list = camera.getCameras(context);

        // Pull the list back to assign it
        String result = list.getCamerasJson();
        // Parsing the JSON text back into an array nests it in the response as a real array rather
        // than a quoted string. Text that is not a JSON array throws, and handleAction reports
        // that as a failure.
        JSONArray resultArray = new JSONArray(result);
        response.put("payload", resultArray);

        // Error code reported alongside the list
        response.put("errorCode", list.getErrorCode());

        // The result has the shape {"payload":[...],"errorCode":...}.
        return response.toString();
    }
}
