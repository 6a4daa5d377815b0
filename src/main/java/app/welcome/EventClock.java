package app.welcome;

/**
 * A class for holding onto application event times
 */
public class EventClock {
    /**
     * Holds -1 until an event time is stored.
     */
    public static long lastEventTime = -1;
}
