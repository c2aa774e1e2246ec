package net.za.pwnconsulting.javaconfig.support;

/**
 * Locates the application context of this process
 */
public class ApplicationContextLocator {

    /** The one application context of this process */
    private static final ApplicationContext mApplicationContext = new ApplicationContext();

    /**
     * The application context of this process
     */
    public ApplicationContext getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * The name of the application that the boot code added (the last one added)
     * @throws ApplicationContextLocatorException when no application was added
     */
    public String getApplicationName()
        throws ApplicationContextLocatorException {

        String vAppName = mApplicationContext.getApplicationName();
        if (vAppName == null) {
            throw new ApplicationContextLocatorException("No application was " +
                                                         "added to the " +
                                                         "application context");
        }
        return vAppName;
    }
}
