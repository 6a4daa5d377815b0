/*
 * Holds one camera configuration: frame width and height, rotation, the CameraX use case it
 * belongs to, and flash and autofocus flags.
 */
package app.support;

import androidx.camera.core.UseCase;

public class CameraState
{
    private final int width;
    private final int height;
    private final int rotation;
    private final UseCase useCase;

    private boolean flashEnabled;
    private boolean autoFocus;

    /**
     * All six values are set here and this class only reads them afterward through its getters, so
     * a changed setting needs a new instance.
     */
    public CameraState(int width,
                       int height,
                       int rotation,
                       UseCase useCase,
                       boolean flashEnabled,
                       boolean autoFocus) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.useCase = useCase;
        this.flashEnabled = flashEnabled;
        this.autoFocus = autoFocus;
    }

    public UseCase getUseCase() {
        return useCase;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }
}
