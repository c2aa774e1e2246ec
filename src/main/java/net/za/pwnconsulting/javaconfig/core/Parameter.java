package net.za.pwnconsulting.javaconfig.core;

/**
 * A named configuration value
 */
public class Parameter {

    /** Name of the parameter */
    private String mName;
    /** Value of the parameter */
    private String mValue;

    /**
     * Constructor
     */
    public Parameter(String pName, String pValue) {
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
    public String getValue() {
        return mValue;
    }
}
