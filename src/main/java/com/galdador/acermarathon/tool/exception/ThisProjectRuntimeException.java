package com.galdador.acermarathon.tool.exception;

/**
 * Extends from {@link RuntimeException}. Designed for this app/project.
 * All uncheck exceptions in this app/project should be extended
 * from this.
 *
 */
public class ThisProjectRuntimeException extends RuntimeException {

    /**
     * Constructs a new exception with {@code null} as its detail message. The
     * cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     */
    public ThisProjectRuntimeException() {
        // Unchecked base for the project; there is no cause-only constructor here, unlike the
        // checked base.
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
     */    public ThisProjectRuntimeException(String message) {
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
     *            The cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A <tt>null</tt> value is
     *            permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public ThisProjectRuntimeException(final String message, final Exception e) {
        // The cause must be an Exception; an Error cannot be chained through this constructor.
        super(message, e);

    }
}
