package net.za.pwnconsulting.javaconfig.core;

/**
 * A loaded configuration, as handed to beans
 */
public interface Configuration {

    /**
     * Retrieve the set of settings attached to the configuration
     */
    public Settings getSettings();
}
