package app.support;

/**
 * Utility class to deal with simple String operations.
 */
public class StringUtil
{
    /**
     * Check whether the character sequence is null or consists only of whitespace.
     * @param s The character sequence to check.
     * @return True if the character sequence is null or whitespace-only.
     */
    public static boolean isBlank(final CharSequence s)
    {
        // trim removes only characters up to U+0020, so text made of other Unicode spaces counts
        // as not blank.
        return s == null || s.toString().trim().isEmpty();
    }
}
