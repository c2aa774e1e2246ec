package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Thrown when a caller breaks the contract of a method (a mandatory value is missing)
 */
public class InternalConsistencyException extends RuntimeNestedException {

    /**
     * Constructor - message only
     */
    public InternalConsistencyException(String pMessage) {
        super(pMessage);
    }
}
