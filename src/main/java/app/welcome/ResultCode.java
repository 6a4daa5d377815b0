package app.welcome;

/**
 * Possible outcomes of the certificate installation process.
 */
public enum ResultCode {
    SUCCESS,
    NEEDS_FILE_SYSTEM_ACCESS,
    FAILED,
    /**
     * Separate from FAILED: there was no certificate to install.
     */
    NO_CERTIFICATE_SPECIFIED
}
