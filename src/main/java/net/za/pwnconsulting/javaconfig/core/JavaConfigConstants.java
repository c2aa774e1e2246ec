package net.za.pwnconsulting.javaconfig.core;

public interface JavaConfigConstants {

    public static final String JAVACONFIG_VERSION = "1.1.160";

    /** Property to hold a date/time format handle */
    public static final String DATETIME_FORMAT =
        "DateTimeFormat";

    /** Constant for undefined app name */
    public static final String APP_NAME_UNDEFINED =
        "__UNDEFINED__";
}
