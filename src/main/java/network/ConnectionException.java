package network;

import java.io.IOException;

/**
 * The server could not be reached.
 */
public class ConnectionException extends IOException {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
