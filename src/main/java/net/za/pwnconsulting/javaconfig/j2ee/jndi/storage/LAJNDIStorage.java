/*
 * Keeps named objects in a JNDI naming context, under the "WebMVC" subcontext, with each caller
 * name prefixed by "__Storage__". Every public operation builds a fresh JNDISupport from the
 * current application's settings through getJNDISupport, so no naming connection is kept between
 * calls. The host address resolved once at class load fills the provider URL placeholder.
 * Name-based methods address one binding by its full path, while the enumerate, remove-all and
 * by-content methods list every binding in WebMVC and filter on the prefixed name. Apart from the
 * two transacted methods, which always throw UnsupportedOperationException, each public operation
 * is synchronized on the instance and rethrows locator, configuration and naming failures as
 * JNDIException.
 */
package net.za.pwnconsulting.javaconfig.j2ee.jndi.storage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.Settings;
import net.za.pwnconsulting.javaconfig.exceptions.NoMatchFoundException;
import net.za.pwnconsulting.javaconfig.exceptions.RuntimeFailureException;
import net.za.pwnconsulting.javaconfig.j2ee.jndi.JNDIException;
import net.za.pwnconsulting.javaconfig.j2ee.jndi.JNDISupport;
import net.za.pwnconsulting.javaconfig.support.ApplicationContext;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;
import net.za.pwnconsulting.javaconfig.utils.Pair;
import net.za.pwnconsulting.javaconfig.utils.StringUtils;

/**
 * JNDI Storage implementation that keeps objects in the WebMVC context of the configured naming provider.
 * The provider URL placeholder [IPHAJNDIIsBoundTo] is replaced with the local host address.
 * Transacted operations are not supported.
 */

public class LAJNDIStorage extends AbstractJNDIStorage
{
    /**
     * Subcontext of the initial context that holds every stored object; setObject creates it on
     * demand, and the listing methods enumerate it.
     */
    public static final String APP_CTX_WEBMVC_PATH = "WebMVC";

    /**
     * Added in front of each caller name, so name "x" is bound as "__Storage__x" at path
     * "WebMVC/__Storage__x"; prefix filters in the listing methods include it, so bindings in
     * WebMVC without it are never matched.
     */
    private static final String JNDI_STORAGE_PREFIX = "__Storage__";

    /**
     * Static and resolved once, so every instance and every call substitutes the same address into
     * the provider URL.
     */
    private static String mHOST_ADDRESS;

    static
    {
        try
        {
            // Textual form of the local host address.
            mHOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            // An exception from a static initializer fails class initialization, so the class
            // cannot be used at all when the local address cannot be resolved.
            throw new RuntimeFailureException("Could not determine own IP address for JNDI Provider URL: " +
                    e.getMessage(), e);
        }
    }

    /**
     * Always throws, whatever the arguments; the batch is never touched.
     */
    public void setObjectTransacted(String pObjectToSaveName, Object pObjectToSave, SQLBatch pSQLBatch) throws JNDIException
    {
        throw new UnsupportedOperationException("Method not supported in LA Storage");
    }

    public void removeObjectTransacted(String pObjectToSaveName, SQLBatch pSQLBatch) throws JNDIException
    {
        throw new UnsupportedOperationException("Method not supported in LA Storage");
    }

    /**
     * Binds or replaces the object; the existence check on the full path only decides whether
     * WebMVC might need creating, since an existing binding implies the subcontext exists.
     */
    public synchronized void setObject(String pObjectToSaveName, Object pObjectToSave) throws JNDIException
    {
        try
        {
            ApplicationContextLocator vACL = new ApplicationContextLocator();
            ApplicationContext vAC = vACL.getApplicationContext();

            JNDISupport vJNDISupport = this.getJNDISupport(vAC, vACL.getApplicationName());

            if(!vJNDISupport.exists(APP_CTX_WEBMVC_PATH + '/' + JNDI_STORAGE_PREFIX + pObjectToSaveName))
            {
                try
                {
                    // A missing WebMVC is turned into a NamingException so that it reaches the
                    // same catch block that creates the subcontext.
                    if(!vJNDISupport.exists(APP_CTX_WEBMVC_PATH))
                    {
                        throw new NamingException();
                    }
                }
                catch(NamingException e)
                {
                    try
                    {
                        // Creates a single level directly under the initial context; the prefixed
                        // name is then bound inside it by the rebind below.
                        vJNDISupport.getInitialContext().createSubcontext(APP_CTX_WEBMVC_PATH);
                    }
                    catch(NamingException e1)
                    {
                        throw new JNDIException("Could not create subcontext [" + APP_CTX_WEBMVC_PATH +
                                "] for JNDI storage: " + e1.getMessage(), e1);
                    }
                }
            }

            // Rebind replaces any binding already at this path, so saving the same name twice
            // keeps only the last object.
            vJNDISupport.rebind(APP_CTX_WEBMVC_PATH + '/' + JNDI_STORAGE_PREFIX + pObjectToSaveName, pObjectToSave);
        }
        catch(ConfigurationException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(ApplicationContextLocatorException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(JNDIException e)
        {
            // Also catches the JNDIException thrown for a failed subcontext creation, so such
            // errors reach the caller wrapped once more with a "JNDI Error: " prefix.
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
    }

    /**
     * Looks up one object by its caller name; the existence check comes first so an absent name
     * raises NoMatchFoundException instead of reaching lookup.
     */
    public synchronized Object getObject(String pObjectToRetrieveName) throws JNDIException, NoMatchFoundException
    {
        try
        {
            ApplicationContextLocator vACL = new ApplicationContextLocator();
            ApplicationContext vAC = vACL.getApplicationContext();

            JNDISupport vJNDISupport;
            try {
                vJNDISupport = this.getJNDISupport(vAC, vACL.getApplicationName());
            } catch (ConfigurationException e) {
                // This JNDIException is caught again by the handler at the end of the method, so
                // the caller sees a message such as "JNDI Error: Configuration Error: ...".
                throw new JNDIException("Configuration Error: " + e.getMessage(), e);
            }

            // NoMatchFoundException is not among the caught types, so it reaches the caller
            // unwrapped.
            if(!vJNDISupport.exists(APP_CTX_WEBMVC_PATH + '/' + JNDI_STORAGE_PREFIX + pObjectToRetrieveName))
            {
                throw new NoMatchFoundException("The object [" + pObjectToRetrieveName +
                        "] does not exist in the JNDI tree");
            }

            return vJNDISupport.lookup(APP_CTX_WEBMVC_PATH + '/' + JNDI_STORAGE_PREFIX + pObjectToRetrieveName);
        }
        catch(ConfigurationException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(ApplicationContextLocatorException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(JNDIException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
    }

    /**
     * Unbinds one object by caller name; an absent name returns quietly, so repeated removal of
     * the same name is harmless.
     */
    public synchronized void removeObject(String pObjectToRemoveName) throws JNDIException
    {
        try
        {
            ApplicationContextLocator vACL = new ApplicationContextLocator();
            ApplicationContext vAC = vACL.getApplicationContext();

            JNDISupport vJNDISupport = this.getJNDISupport(vAC, vACL.getApplicationName());

            if(!vJNDISupport.exists(APP_CTX_WEBMVC_PATH + '/' + JNDI_STORAGE_PREFIX + pObjectToRemoveName))
            {
                return;
            }

            vJNDISupport.unbind(APP_CTX_WEBMVC_PATH + '/' + JNDI_STORAGE_PREFIX + pObjectToRemoveName);
        }
        catch(ConfigurationException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(ApplicationContextLocatorException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(JNDIException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
    }

    /**
     * Only queries the full path; unlike setObject it never creates WebMVC.
     */
    public synchronized boolean exists(String pObjectToEnquireName) throws JNDIException
    {
        try
        {
            ApplicationContextLocator vACL = new ApplicationContextLocator();
            ApplicationContext vAC = vACL.getApplicationContext();

            JNDISupport vJNDISupport = this.getJNDISupport(vAC, vACL.getApplicationName());

            return vJNDISupport.exists(APP_CTX_WEBMVC_PATH + '/' + JNDI_STORAGE_PREFIX + pObjectToEnquireName);
        }
        catch(ConfigurationException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(ApplicationContextLocatorException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(JNDIException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
    }

    /**
     * Scans WebMVC for a binding whose name starts with the prefix plus the given start and whose
     * object equals the given one; for example start "user" covers "__Storage__user1" and
     * "__Storage__userX", and an empty start covers every stored object.
     */
    public synchronized boolean existsObjectByContent(String pObjectToEnquireNameStartsWith, Object pObjectToFind) throws JNDIException
    {
        try
        {
            ApplicationContextLocator vACL = new ApplicationContextLocator();
            ApplicationContext vAC = vACL.getApplicationContext();

            JNDISupport vJNDISupport = this.getJNDISupport(vAC, vACL.getApplicationName());

            try
            {
                // Lists through the initial context directly, so listing failures arrive as
                // NamingException and are handled by the inner catch below.
                NamingEnumeration vEnum = vJNDISupport.getInitialContext().listBindings(APP_CTX_WEBMVC_PATH);
                Binding vBinding;
                while(vEnum.hasMore())
                {
                    vBinding = (Binding)vEnum.next();
                    if(vBinding.getName() != null && vBinding.getName().startsWith(JNDI_STORAGE_PREFIX +
                            pObjectToEnquireNameStartsWith))
                    {
                        // Equality is decided by the bound object's equals method, with the
                        // argument passed in.
                        if(vBinding.getObject().equals(pObjectToFind))
                        {
                            // Closes the enumeration before the early return.
                            vEnum.close();
                            return true;
                        }
                    }
                }
            }
            catch(NamingException e)
            {
                // When listing fails because WebMVC does not exist, the failure is taken as
                // "nothing stored" and false is returned; if the subcontext does exist, the error
                // is rethrown and wrapped by the NamingException handler further down.
                if(vJNDISupport.exists(APP_CTX_WEBMVC_PATH))
                {
                    throw e; // Existed, but something else happened
                }
            }

            return false;
        }
        catch(ConfigurationException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(ApplicationContextLocatorException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(JNDIException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
        catch(NamingException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns Pair entries for every binding whose name starts with the prefix plus the given
     * start, in the order the naming service lists them; the result is empty when nothing matches
     * or WebMVC is missing.
     */
    public synchronized List enumerateObjects(String pObjectToEnquireNameStartsWith) throws JNDIException
    {
        try
        {
            ApplicationContextLocator vACL = new ApplicationContextLocator();
            ApplicationContext vAC = vACL.getApplicationContext();

            JNDISupport vJNDISupport = this.getJNDISupport(vAC, vACL.getApplicationName());

            List vObjects = new ArrayList();
            try
            {
                NamingEnumeration vEnum = vJNDISupport.getInitialContext().listBindings(APP_CTX_WEBMVC_PATH);
                Binding vBinding;
                while(vEnum.hasMore())
                {
                    vBinding = (Binding)vEnum.next();
                    if(vBinding.getName() != null && vBinding.getName().startsWith(JNDI_STORAGE_PREFIX +
                            pObjectToEnquireNameStartsWith))
                    {
                        // The Pair key is the full binding name including the prefix, e.g.
                        // "__Storage__user1", not the name the caller saved under.
                        vObjects.add(new Pair(vBinding.getName(), vBinding.getObject()));
                    }
                }
            }
            catch(NamingException e)
            {
                if(vJNDISupport.exists(APP_CTX_WEBMVC_PATH))
                {
                    throw e; // Existed, but something else happened
                }
            }

            return vObjects;
        }
        catch(ConfigurationException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(ApplicationContextLocatorException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(JNDIException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
        catch(NamingException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes every binding whose name starts with the prefix plus the given start; with an empty
     * start, every stored object in WebMVC is removed.
     */
    public synchronized void removeAllObjects(String pObjectToRemoveNameStartsWith) throws JNDIException
    {
        try
        {
            ApplicationContextLocator vACL = new ApplicationContextLocator();
            ApplicationContext vAC = vACL.getApplicationContext();

            JNDISupport vJNDISupport = this.getJNDISupport(vAC, vACL.getApplicationName());

            // Lists through JNDISupport rather than the initial context, and there is no
            // missing-subcontext fallback here as in the enumeration methods.
            NamingEnumeration vEnum = vJNDISupport.listBindings(APP_CTX_WEBMVC_PATH);
            Binding vBinding;
            List vBindingsToRemove = new ArrayList();
            while(vEnum.hasMore())
            {
                vBinding = (Binding)vEnum.next();
                if(vBinding.getName() != null && vBinding.getName().startsWith(JNDI_STORAGE_PREFIX +
                        pObjectToRemoveNameStartsWith))
                {
                    // Collect all matching bindings before unbinding any of them
                    vBindingsToRemove.add(vBinding);
                }
            }

            // Bindings are unbound only after the listing has finished, so the enumeration is not
            // read while the context is being changed.
            for(int i=0; i < vBindingsToRemove.size(); i++)
            {
                vBinding = (Binding)vBindingsToRemove.get(i);
                // Binding names are relative to WebMVC and already carry the prefix, so only the
                // subcontext path is prepended.
                vJNDISupport.unbind(APP_CTX_WEBMVC_PATH + '/' + vBinding.getName());
            }
        }
        catch(ConfigurationException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(ApplicationContextLocatorException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(JNDIException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
        catch(NamingException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes at most one binding: the first, in listing order, whose name matches the prefix plus
     * the given start and whose object equals the given one; others with equal content stay bound,
     * and no match leaves everything unchanged.
     */
    public synchronized void removeObjectByContent(String pObjectToRemoveNameStartsWith, Object pObjectToRemove) throws JNDIException
    {
        try
        {
            ApplicationContextLocator vACL = new ApplicationContextLocator();
            ApplicationContext vAC = vACL.getApplicationContext();

            JNDISupport vJNDISupport = this.getJNDISupport(vAC, vACL.getApplicationName());

            NamingEnumeration vEnum = vJNDISupport.listBindings(APP_CTX_WEBMVC_PATH);
            Binding vBinding;
            while(vEnum.hasMore())
            {
                vBinding = (Binding)vEnum.next();
                if(vBinding.getName() != null && vBinding.getName().startsWith(JNDI_STORAGE_PREFIX +
                        pObjectToRemoveNameStartsWith))
                {
                    if(vBinding.getObject().equals(pObjectToRemove))
                    {
                        vJNDISupport.unbind(APP_CTX_WEBMVC_PATH + '/' + vBinding.getName());
                        // Stops right after the first unbind.
                        break;
                    }
                }
            }
        }
        catch(ConfigurationException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(ApplicationContextLocatorException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(JNDIException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
        catch(NamingException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
    }

    /**
     * Finds the first binding whose name starts with the prefix plus the given start and whose
     * object equals the argument, then returns a fresh lookup of that binding's path rather than
     * the argument itself.
     */
    public synchronized Object getObjectByContent(String pObjectToRetrieveNameStartsWith, Object pObjectToRetrieve) throws JNDIException, NoMatchFoundException
    {
        try
        {
            ApplicationContextLocator vACL = new ApplicationContextLocator();
            ApplicationContext vAC = vACL.getApplicationContext();

            JNDISupport vJNDISupport = this.getJNDISupport(vAC, vACL.getApplicationName());

            NamingEnumeration vEnum = vJNDISupport.listBindings(APP_CTX_WEBMVC_PATH);
            Binding vBinding;
            while(vEnum.hasMore())
            {
                vBinding = (Binding)vEnum.next();
                if(vBinding.getName() != null && vBinding.getName().startsWith(JNDI_STORAGE_PREFIX +
                        pObjectToRetrieveNameStartsWith))
                {
                    if(vBinding.getObject().equals(pObjectToRetrieve))
                    {
                        vEnum.close();
                        // The enumeration is closed before the second lookup of the matched path.
                        return vJNDISupport.lookup(APP_CTX_WEBMVC_PATH + '/' + vBinding.getName());
                    }
                }
            }

            // Raised only after every binding has been checked; the message names the start
            // string, not the object searched for.
            throw new NoMatchFoundException("The object [" + pObjectToRetrieveNameStartsWith + "] does not exist in the JNDI tree");
        }
        catch(ConfigurationException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(ApplicationContextLocatorException e)
        {
            throw new JNDIException("Could not locate bean factory: " + e.getMessage(), e);
        }
        catch(JNDIException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
        catch(NamingException e)
        {
            throw new JNDIException("JNDI Error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns JNDISupport instance for the given application name.
     */
    protected JNDISupport getJNDISupport(ApplicationContext pAC, String pApplicationName) throws ConfigurationException, JNDIException
    {
        // Environment handed to the new JNDISupport; it is rebuilt on each call, so settings
        // changes apply to the next operation.
        Hashtable vEnv = new Hashtable();

        Settings vSettings = pAC.getBasicConfiguration(pApplicationName).getSettings();

        // The socket timeout is optional and copied only when configured; the other three
        // parameters are read unconditionally.
        if(vSettings.existsParameterByName("jnp.sotimeout"))
        {
            vEnv.put("jnp.sotimeout", vSettings.getParameterByName("jnp.sotimeout"));
        }
        vEnv.put("java.naming.factory.initial", vSettings.getParameterByName("java.naming.factory.initial"));
        vEnv.put("java.naming.factory.url.pkgs", vSettings.getParameterByName("java.naming.factory.url.pkgs"));

        // The configured provider URL may contain a placeholder for the local host address
        vEnv.put("java.naming.provider.url", StringUtils.replaceAll(vSettings.getParameterByName("java.naming.provider.url"), "[IPHAJNDIIsBoundTo]", mHOST_ADDRESS));

        // A new JNDISupport is created for every call; nothing is cached on the instance.
        return new JNDISupport(vEnv);
    }
}
