/*
 * Pairs each plugin error with a fixed number from 1 to 8, which getCode returns. None uses 0, the
 * code PluginResult gives on success.
 */
package errors;

/**
 * Plugin error codes as the page receives them.
 */
public enum ErrorCode {
    IncomingPayloadNotParsed(1),
    BatteryLevelUnknown(2),
    UNKNOWN_ERROR(3),
    DO_NOT_HAVE_NECESSARY_PERMISSION(4),
    FORMAT_FOR_REQUEST_NOT_SUPPORTED(5),
    CAMERA_NOT_FOUND(6),
    CAMERA_LOCKED_FOR_CONFIGURATION(7),
    TORCH_NOT_AVAILABLE_ON_CAMERA(8);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
