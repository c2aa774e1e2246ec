package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Unchecked exception that carries a message and, optionally, the cause
 */
public class RuntimeNestedException extends RuntimeException {

    /**
     * Constructor - message only
     */
    public RuntimeNestedException(String pMessage) {
        super(pMessage);
    }

    /**
     * Constructor - message and the nested cause
     */
    public RuntimeNestedException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
