package messaging;

/**
 * A payload sent to the page, which gives its JSON text.
 */
public abstract class Message {
    public abstract String toJson();
}
