package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Thrown when the runtime environment can not provide what is needed (e.g. the own IP address)
 */
public class RuntimeFailureException extends RuntimeNestedException {

    /**
     * Constructor - message and the nested cause
     */
    public RuntimeFailureException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
