package app.welcome;

/**
 * A class for holding onto the page's timeout
 */
public class EventClock {
    /**
     * The page's timeout in milliseconds; holds -1 until the page sets one.
     */
    public static long pageTimeout = -1;
}
