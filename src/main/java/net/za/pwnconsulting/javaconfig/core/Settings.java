package net.za.pwnconsulting.javaconfig.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a configuration, by name
 */
public class Settings {

    /** Parameters by name */
    private Map mParameters = new HashMap();

    /**
     * Add a parameter; a later parameter of the same name replaces the
     * earlier one, so a host specific value overrides the global one
     */
    public void addParameter(Parameter pParameter) {
        mParameters.put(pParameter.getName(), pParameter);
    }

    /**
     * The value of the named parameter
     * @throws ConfigurationException when there is no such parameter
     */
    public String getParameterByName(String pName)
        throws ConfigurationException {

        if (!existsParameterByName(pName)) {
            throw new ConfigurationException("The parameter [" + pName +
                                             "] is not defined in the " +
                                             "configuration");
        }
        return getParameterByNameSilent(pName);
    }

    /**
     * The value of the named parameter, or null when there is no such parameter
     */
    public String getParameterByNameSilent(String pName) {
        Parameter vParameter = (Parameter)mParameters.get(pName);
        return (vParameter == null) ? null : vParameter.getValue();
    }

    /**
     * Whether the named parameter is defined
     */
    public boolean existsParameterByName(String pName) {
        return mParameters.containsKey(pName);
    }
}
