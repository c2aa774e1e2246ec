package net.za.pwnconsulting.javaconfig.security;

import java.util.HashMap;
import java.util.Map;

import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

/**
 * The roles defined in a configuration, by name
 */
public class Roles {

    /** Roles by name */
    private Map mRoles = new HashMap();

    /**
     * Add a role
     */
    public void addRole(Role pRole) {
        mRoles.put(pRole.getName(), pRole);
    }

    /**
     * The named role
     * @throws ConfigurationException when the role is not defined
     */
    public Role getRoleByName(String pName)
        throws ConfigurationException {

        Role vRole = (Role)mRoles.get(pName);
        if (vRole == null) {
            throw new ConfigurationException("The role [" + pName +
                                             "] is not defined");
        }
        return vRole;
    }
}
