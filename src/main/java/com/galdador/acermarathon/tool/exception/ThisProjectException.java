package com.galdador.acermarathon.tool.exception;

/**
 * Extends from {@link Exception}. Designed for this app/project.
 * All checked exceptions in this app/project should be extended
 * from this.
 *
 */
public class ThisProjectException extends Exception {

    /**
     * Fixed at 1 so serialized instances keep their identity across builds as long as the fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception with {@code null} as its detail message. The
     * cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     */
    public ThisProjectException() {
        // Both message and cause stay null until initCause is called once.
        super();
    }

    /**
     * Constructs a new exception with the specified detail message. The
     * cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param message
     *            the detail message. The detail message is saved
     *            for later retrieval by the {@link #getMessage()}
     *            method.
     */
    public ThisProjectException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and
     * cause.
     * <p/>
     * <p>
     * Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message
     *            the detail message (which is saved for later retrieval
     *            by the {@link #getMessage()} method).
     * @param e
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A <tt>null</tt> value is
     *            permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public ThisProjectException(final String message, final Exception e) {
        // Only an Exception, not any Throwable, can be wrapped as the cause here, so Errors cannot
        // be chained through this type.
        super(message, e);
    }

    /**
     * Constructs a new exception with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which
     * typically contains the class and detail message of <tt>cause</tt>).
     * This constructor is useful for exceptions that are little more than
     * wrappers for other throwables (for example, PrivilegedActionException).
     *
     */
    public ThisProjectException(final Exception e) {
        // The detail message becomes the cause's toString(), or null when the cause is null.
        super(e);
    }
}
