package net.za.pwnconsulting.javaconfig.j2ee.jndi;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * A naming operation or a shared object storage operation failed
 */
public class JNDIException extends RuntimeNestedException
{
    /**
     * Constructor - message and the nested cause
     */
    public JNDIException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
