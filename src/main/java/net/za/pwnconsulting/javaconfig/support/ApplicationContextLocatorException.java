package net.za.pwnconsulting.javaconfig.support;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * The application context does not hold what was asked for
 */
public class ApplicationContextLocatorException extends RuntimeNestedException {

    /**
     * Constructor - message only
     */
    public ApplicationContextLocatorException(String pMessage) {
        super(pMessage);
    }
}
