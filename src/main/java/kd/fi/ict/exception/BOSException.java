package kd.fi.ict.exception;

/**
 * Unchecked wrapper for a failure in the module's services.
 */
public class BOSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BOSException(Throwable cause) {
        super(cause);
    }
}
