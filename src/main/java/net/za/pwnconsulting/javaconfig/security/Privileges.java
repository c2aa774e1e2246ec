package net.za.pwnconsulting.javaconfig.security;

import java.util.HashMap;
import java.util.Map;

import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

/**
 * The privileges defined in a configuration, by name
 */
public class Privileges {

    /** Privileges by name */
    private Map mPrivileges = new HashMap();

    /**
     * Add a privilege
     */
    public void addPrivilege(Privilege pPrivilege) {
        mPrivileges.put(pPrivilege.getName(), pPrivilege);
    }

    /**
     * The named privilege
     * @throws ConfigurationException when the privilege is not defined
     */
    public Privilege getPrivilegeByName(String pName)
        throws ConfigurationException {

        Privilege vPrivilege = (Privilege)mPrivileges.get(pName);
        if (vPrivilege == null) {
            throw new ConfigurationException("The privilege [" + pName +
                                             "] is not defined");
        }
        return vPrivilege;
    }
}
