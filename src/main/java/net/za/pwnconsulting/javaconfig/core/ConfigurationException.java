package net.za.pwnconsulting.javaconfig.core;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * A configuration could not be loaded or does not hold what was asked for.
 * Unchecked, as it is also thrown from within the XML parser's callbacks.
 */
public class ConfigurationException extends RuntimeNestedException {

    /**
     * Constructor - message only
     */
    public ConfigurationException(String pMessage) {
        super(pMessage);
    }

    /**
     * Constructor - message and the nested cause
     */
    public ConfigurationException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
