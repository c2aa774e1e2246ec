package net.za.pwnconsulting.javaconfig.security;

import java.util.List;

/**
 * A role and the privileges it holds
 */
public class Role {

    /** Name of the role */
    private String mName;
    /** Unique ID of the role */
    private int mUniqueId;
    /** Whether the role is visible */
    private boolean mVisible;
    /** List of Privilege objects */
    private List mPrivileges;

    /**
     * Constructor
     */
    public Role(String pName, int pUniqueId, boolean pVisible, List pPrivileges) {
        mName = pName;
        mUniqueId = pUniqueId;
        mVisible = pVisible;
        mPrivileges = pPrivileges;
    }

    /**
     * Getter
     */
    public String getName() {
        return mName;
    }

    /**
     * Getter
     */
    public int getUniqueId() {
        return mUniqueId;
    }

    /**
     * Getter
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Getter - a List of Privilege objects
     */
    public List getPrivileges() {
        return mPrivileges;
    }
}
