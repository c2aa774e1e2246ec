/*
 * Runs naming operations against one InitialContext, which the constructor builds from the given
 * environment and every method reuses. Each checked NamingException is rethrown as the unchecked
 * JNDIException, carrying the name and the provider's message, so callers need no naming try
 * blocks.
 */
package net.za.pwnconsulting.javaconfig.j2ee.jndi;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Naming operations on an InitialContext built from a given environment
 */
public class JNDISupport
{
    private InitialContext mInitialContext;

    /**
     * Constructor - builds the InitialContext from the environment
     */
    public JNDISupport(Hashtable pEnv) throws JNDIException
    {
        try
        {
            // JNDI allows a null environment, in which case the context takes its settings from
            // system properties and jndi.properties.
            mInitialContext = new InitialContext(pEnv);
        }
        catch(NamingException e)
        {
            throw new JNDIException("Could not create the initial context: " + e.getMessage(), e);
        }
    }

    public InitialContext getInitialContext()
    {
        return mInitialContext;
    }

    /**
     * Returns false when the name is not bound
     */
    public boolean exists(String pName) throws JNDIException
    {
        try
        {
            mInitialContext.lookup(pName);
            // Reached only when the lookup succeeded, even if the bound object is null.
            return true;
        }
        catch(NameNotFoundException e)
        {
            return false;
        }
        catch(NamingException e)
        {
            // Some providers report a missing parent context with a plain NamingException
            int vSeparator = pName.lastIndexOf('/');
            // For a/b/c the parent a/b is checked recursively. If the parent is unbound the answer
            // is false; otherwise the original error is rethrown. A separator at index 0, as in
            // /x, stops the recursion.
            if((vSeparator > 0) && !exists(pName.substring(0, vSeparator)))
            {
                return false;
            }
            throw new JNDIException("Could not look up [" + pName + "]: " + e.getMessage(), e);
        }
    }

    public Object lookup(String pName) throws JNDIException
    {
        try
        {
            return mInitialContext.lookup(pName);
        }
        catch(NamingException e)
        {
            throw new JNDIException("Could not look up [" + pName + "]: " + e.getMessage(), e);
        }
    }

    public void rebind(String pName, Object pObject) throws JNDIException
    {
        try
        {
            // rebind replaces any existing binding of the name instead of failing.
            mInitialContext.rebind(pName, pObject);
        }
        catch(NamingException e)
        {
            throw new JNDIException("Could not bind [" + pName + "]: " + e.getMessage(), e);
        }
    }

    public void unbind(String pName) throws JNDIException
    {
        try
        {
            mInitialContext.unbind(pName);
        }
        catch(NamingException e)
        {
            throw new JNDIException("Could not unbind [" + pName + "]: " + e.getMessage(), e);
        }
    }

    public NamingEnumeration listBindings(String pName) throws JNDIException
    {
        try
        {
            // The enumeration is returned open, and its items are Binding objects for the name's
            // direct children.
            return mInitialContext.listBindings(pName);
        }
        catch(NamingException e)
        {
            throw new JNDIException("Could not list the bindings of [" + pName + "]: " + e.getMessage(), e);
        }
    }
}
