package errors;

public class ArgumentException extends Exception {
    /**
     * The message reads, for example, ProvidedContextIsNull in start.
     */
    public ArgumentException(ArgumentErrorCode errorCode, String where) {
        super(errorCode + " in " + where);
    }
}
