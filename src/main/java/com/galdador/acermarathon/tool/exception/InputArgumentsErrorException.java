package com.galdador.acermarathon.tool.exception;

/**
 * Catch this Exception when the input arguments are insufficient or error.
 */
public class InputArgumentsErrorException extends ThisProjectRuntimeException {

    /**
     * Constructs a new exception with null as its detail message.
     */
    public InputArgumentsErrorException() {
        // Unchecked, so callers need not declare it; it carries no cause, only an optional
        // message.
        super();
    }

    /**
     * Constructs a new exception with the specified detail message.  The
     * cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public InputArgumentsErrorException(String message) {
        super(message);
    }

}
