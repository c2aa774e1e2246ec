package net.za.pwnconsulting.javaconfig.core;

/**
 * A bean that the BeanFactory hands its configuration to when it creates it
 */
public interface ConfigurationAware {

    /**
     * Called by the BeanFactory with the configuration it belongs to
     */
    public void setConfiguration(Configuration pConfiguration);
}
