package net.za.pwnconsulting.javaconfig.support;

import java.util.HashMap;
import java.util.Map;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.javaconfig.beans.BeanFactory;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

/**
 * Registry of the loaded applications: the configuration, the DBLayer
 * and the DBLayer bean factory of each, by application name
 */
public class ApplicationContext {

    /** BasicConfiguration by application name */
    private Map mConfigurations = new HashMap();
    /** DBLayer by application name */
    private Map mDBLayers = new HashMap();
    /** BeanFactory by application name, made on first use */
    private Map mDBLayerBeanFactories = new HashMap();
    /** Name of the application added last */
    private String mApplicationName;

    /**
     * Called by the boot code: add a loaded application, with the DBLayer
     * it uses (null when it uses no database).  Adding an application of
     * the same name again replaces it.
     */
    public synchronized void addApplication(BasicConfiguration pConfiguration,
                                            DBLayer pDBLayer) {
        mApplicationName = pConfiguration.getAppName();
        mConfigurations.put(mApplicationName, pConfiguration);
        mDBLayers.put(mApplicationName, pDBLayer);
        mDBLayerBeanFactories.remove(mApplicationName);
    }

    /**
     * The configuration of the application
     * @throws ConfigurationException when the application was not added
     */
    public synchronized BasicConfiguration getBasicConfiguration(String pAppName)
        throws ConfigurationException {

        if (!mConfigurations.containsKey(pAppName)) {
            throw new ConfigurationException("The application [" + pAppName +
                                             "] was not added to the " +
                                             "application context");
        }
        return (BasicConfiguration)mConfigurations.get(pAppName);
    }

    /**
     * The DBLayer of the application
     * @throws ConfigurationException when the application was not added
     */
    public synchronized DBLayer getDBLayer(String pAppName)
        throws ConfigurationException {

        getBasicConfiguration(pAppName);
        return (DBLayer)mDBLayers.get(pAppName);
    }

    /**
     * The bean factory of the application, made and initialised once
     * @throws ConfigurationException when the application was not added
     */
    public synchronized BeanFactory getDBLayerBeanFactory(String pAppName)
        throws ConfigurationException {

        BeanFactory vBeanFactory = (BeanFactory)mDBLayerBeanFactories.get(pAppName);
        if (vBeanFactory == null) {
            vBeanFactory = new BeanFactory(getBasicConfiguration(pAppName));
            vBeanFactory.init();
            mDBLayerBeanFactories.put(pAppName, vBeanFactory);
        }
        return vBeanFactory;
    }

    /**
     * Name of the application added last (null when none was)
     */
    synchronized String getApplicationName() {
        return mApplicationName;
    }
}
