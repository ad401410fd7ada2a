package dordevia;

/**
 * Thrown when something bad happens as part of testing or supporting DordeVia.
 * 
 */
public class DordeViaException extends RuntimeException {

    /**
     * Construct an exception with a message.
     * 
     * @param message
     *            The message.
     */
    public DordeViaException(String message) {
        // As a RuntimeException, this is thrown from setContextTag and checkSetModeAllowed without
        // a throws clause, and callers are not forced to catch it.
        super(message);
    }

    /**
     * Construct an exception with a message and a cause.
     * 
     * @param message
     *            The message.
     * @param cause
     *            The cause.
     */
    public DordeViaException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Construct an exception with a cause.
     * 
     * @param cause
     *            The cause.
     */
    public DordeViaException(Throwable cause) {
        super(cause);
    }

}
