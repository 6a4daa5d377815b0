package contracts;

/**
 * Receives the results that plugins produce after their action has returned.
 */
public interface EventSink {
    void onSubscriptionResult(String requestId, String responseName, boolean success, String outArgs, Exception err);
}
