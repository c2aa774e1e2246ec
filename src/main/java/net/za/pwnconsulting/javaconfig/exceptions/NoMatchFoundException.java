package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Thrown when a lookup finds nothing that matches
 */
public class NoMatchFoundException extends Exception {

    /**
     * Constructor - message only
     */
    public NoMatchFoundException(String pMessage) {
        super(pMessage);
    }
}
