/*
 * Binds a camera plugin to the web messenger and registers five actions: start and stop streaming,
 * photo capture, camera listing and torch toggling.
 */
package bridge;

import camera.CameraPlugin;

import messaging.DeviceIntegrationBridge;

public class CameraBridge extends BridgeBase
{
    public CameraBridge(CameraPlugin provider, DeviceIntegrationBridge messenger) {
        super(provider, messenger);
    }

    @Override
    public void registerActions() {
        registerAction(new StartStreamingAction(this));
        registerAction(new StopStreamingAction(this));
        registerAction(new CapturePhotoAction(this));
        registerAction(new RetrieveCamerasAction(this));
        registerAction(new ToggleTorchAction(this));
    }
}
