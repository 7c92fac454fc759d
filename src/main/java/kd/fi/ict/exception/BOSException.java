package kd.fi.ict.exception;

/**
 * Unchecked wrapper for a failure in the module's services: the cause is kept, and its message
 * becomes this exception's message.
 */
public class BOSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BOSException(Throwable cause) {
        super(cause);
    }

    public BOSException(String message, Throwable cause) {
        super(message, cause);
    }
}
