package errors;

public class PluginException extends Exception {
    /**
     * The message reads, for example, CAMERA_NOT_FOUND (6) in captureImage.
     */
    public PluginException(ErrorCode errorCode, String where) {
        super(errorCode + " (" + errorCode.getCode() + ") in " + where);
    }
}
