package net.za.pwnconsulting.javaconfig.security;

/**
 * A named privilege with its value, as defined in the security section
 */
public class Privilege {

    /** Name of the privilege */
    private String mName;
    /** Value of the privilege */
    private int mValue;

    /**
     * Constructor
     */
    public Privilege(String pName, int pValue) {
        mName = pName;
        mValue = pValue;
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
    public int getValue() {
        return mValue;
    }
}
