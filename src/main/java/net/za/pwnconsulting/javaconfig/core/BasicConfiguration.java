/*
 * Validates a j2ee-app configuration document and builds the shared logging and security state
 * from it, in a fixed order: version check, logger set-up, application name, privileges, roles,
 * then mBeanFactory.init(). The logger is wired into the BasicLogger singleton before any progress
 * message is logged, so every later BasicLogger call goes to LogMon or Log4j as configured.
 * Privileges are read before roles because each role looks its privilege names up in the
 * already-filled mPrivileges. The getters expose the Roles, Privileges, application name and
 * LogMon settings that initConfig leaves behind.
 */
package net.za.pwnconsulting.javaconfig.core;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.javaconfig.security.Privilege;
import net.za.pwnconsulting.javaconfig.security.Privileges;
import net.za.pwnconsulting.javaconfig.security.Role;
import net.za.pwnconsulting.javaconfig.security.Roles;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.apache.log4j.PropertyConfigurator;
import org.dom4j.Document;

/**
 * Parses the bare-bones j2ee-app.xml file.<br>
 * It's been intentionally kept small to provide the basics that
 * all components of all "applications" would use: the version check,
 * the logger definition, the application name and the security
 * (privileges and roles).  Anything more specific to an application
 * is left to subclasses to parse.
 */
public class BasicConfiguration
    extends AbstractConfiguration {

    /** Handle that will get the roles */
    protected Roles mRoles = new Roles(); //empty
    /** Handle that will get the privileges */
    protected Privileges mPrivileges = new Privileges(); //empty
    /** Name of the application that this config file is for */
    protected String mAppName = JavaConfigConstants.APP_NAME_UNDEFINED;

    /** LogMon logger JNDI name */
    private String mLogMonJNDIName;
    /** LogMon UDP logger DNS/IP */
    private String mLogMonUDPIP;
    /** LogMon UDP logger port */
    private Integer mLogMonUDPPort;

    /** Fail-on-error flag for the LogMon JNDI logger */
    private boolean mFailOnError;

    /** Name of the configuration document */
    public static final String XML_DOCUMENT_NAME =
        "j2ee-app";

    /** Version of the application config file */
    private static final String XML_DOCUMENT_VERSION =
        "2.0";

    /** Use the local host name for the LogMon node ID */
    private static final String CURRENT_HOST_NAME =
        "${CurrentHostName}";

    /** Use the local IP address for the LogMon node ID */
    private static final String CURRENT_IP =
        "${CurrentIP}";

    /**
     * Parses the document.  The document carries a version number;
     * a newer version than this class supports is rejected, and so is
     * an older MAJOR version.  If only the minor version is older,
     * the document is still accepted.
     */
    protected void initConfig(Document pDocument)
        throws ConfigurationException {

        // Every step sits in one try, so any failure, including the ConfigurationExceptions thrown
        // below, reaches the catch at the end and is rethrown with an "Internal Error" prefix and
        // the original as its cause.
        try {

            /*
             * Get base version number and ensure we can proceed
             */
            String vVersionS = pDocument.valueOf("/j2ee-app/@version");

            // An absent attribute evaluates to the empty string under XPath string conversion, so
            // the empty check is what catches a missing version.
            if (vVersionS == null || vVersionS.equals("")) {
                throw new ConfigurationException("The XML configuration " +
                                                 "document does not contain " +
                                                 "a valid version for the " +
                                                 "application");
            }

            // A non-numeric version such as "two" makes parseFloat throw NumberFormatException,
            // which the outer catch wraps.
            float vVersion = Float.parseFloat(vVersionS);

            // With the supported version "2.0": "2.1" is greater and fails here, "1.9" truncates
            // to major 1 and fails the next check, and "2.0" passes both.
            if (vVersion > Float.parseFloat(XML_DOCUMENT_VERSION)) {
                throw new ConfigurationException("Your j2ee-app.xml file is " +
                                                 "at a newer version [" +
                                                 vVersionS + "], it should " +
                                                 "be at version [" +
                                                 XML_DOCUMENT_VERSION + "] or " +
                                                 "lower for this release of " +
                                                 "JavaConfig");
            }

            //only check major
            if ((int)vVersion < (int)Float.parseFloat(XML_DOCUMENT_VERSION)) {
                // The int casts drop the fraction, so only the major part is compared, for example
                // (int)1.9 is 1, which is below 2.
                throw new ConfigurationException("Your j2ee-app.xml file is " +
                                                 "at an older major version [" +
                                                 vVersionS + "], it should " +
                                                 "be at version [" +
                                                 XML_DOCUMENT_VERSION + "] or " +
                                                 "newer for this release of " +
                                                 "JavaConfig");
            }

            // The log4j element is checked first, so if both logger elements are present the
            // LogMon one is ignored.
            if (pDocument.
                selectSingleNode("/j2ee-app/global/logger/log4jlogger") !=
                null) {

                String vLogFilePath = pDocument.
                    valueOf("/j2ee-app/global/logger/log4jlogger/" +
                            "@configfile_path");

                if (vLogFilePath == null || vLogFilePath.equals("")) {
                    throw new ConfigurationException("The XML configuration " +
                                                     "document does not " +
                                                     "contain a valid path to " +
                                                     "the log4j logger " +
                                                     "configuration file");
                }

                // Class.getResource resolves a path without a leading "/" against the package of
                // the runtime class, which may be a subclass, and returns null when nothing is
                // found there.
                URL vURL = this.getClass().getResource(vLogFilePath);

                if (vURL == null) {
                    throw new ConfigurationException("The XML configuration " +
                                                     "document contains a " +
                                                     "path to the log4j " +
                                                     "logger configuration " +
                                                     "file that does not exist");
                }

                // Log4j is configured from the properties file first, and BasicLogger is then
                // given null so that its messages go to the Log4j logger passed on each call.
                PropertyConfigurator.configure(vURL);
                (new BasicLogger()).init(null); //init to basic Log4j logger

            }
            else if (pDocument.
                selectSingleNode("/j2ee-app/global/logger/LogMonlogger") !=
                null) {

                // JNDI name and UDP address are both optional on their own; the check further down
                // needs at least one of them to be non-empty.
                mLogMonJNDIName = pDocument.
                    valueOf("/j2ee-app/global/logger/LogMonlogger/" +
                            "@jndi_name");

                mLogMonUDPIP = pDocument.
                    valueOf("/j2ee-app/global/logger/LogMonlogger/" +
                            "@udp_ip");

                // The port is optional: a blank value becomes null, and any other value has to
                // pass Utils.isValidInteger.
                String vPort = pDocument.valueOf("/j2ee-app/global/logger/LogMonlogger/" +
                            "@udp_port");

                if (vPort != null &&
                    !vPort.trim().equals("") &&
                    !Utils.isValidInteger(vPort)) {

                    throw new ConfigurationException("The XML configuration " +
                                                     "document does not " +
                                                     "contain a valid numeric " +
                                                     "udp_port for the LogMon " +
                                                     "logger");
                }

                // A null port makes the UDP LMS constructor call the factory method without a port
                // argument.
                mLogMonUDPPort = (vPort != null && !vPort.trim().equals("")) ? new Integer(vPort) : null;

                // System and node IDs are only held locally and are passed into LMS, which builds
                // its owners from them.
                String vLogMonSystemID = pDocument.
                    valueOf("/j2ee-app/global/logger/LogMonlogger/" +
                    "@systemid");

                String vLogMonNodeID = pDocument.
                    valueOf("/j2ee-app/global/logger/LogMonlogger/" +
                    "@nodeid");

                // new Boolean(String) gives true only for "true" in any letter case, so a missing
                // fail_on_error attribute ("") gives false.
                mFailOnError = new Boolean(pDocument.valueOf("/j2ee-app/global/logger/LogMonlogger/" +
                    "@fail_on_error")).booleanValue();

                // Both JNDI name and UDP IP being empty leaves no way to reach LogMon, so that
                // case is rejected.
                if ((mLogMonJNDIName == null || mLogMonJNDIName.equals("")) &&
                    (mLogMonUDPIP == null || mLogMonUDPIP.equals(""))) {

                    throw new ConfigurationException("The XML configuration " +
                                                     "document does not " +
                                                     "contain a valid JNDI " +
                                                     "name or UDP IP for the " +
                                                     "LogMon logger");
                }

                if (vLogMonSystemID == null || vLogMonSystemID.equals("")) {
                    throw new ConfigurationException("The XML configuration " +
                                                     "document does not " +
                                                     "contain a valid systemid " +
                                                     "for the LogMon logger");
                }

                if (vLogMonNodeID == null || vLogMonNodeID.equals("")) {
                    throw new ConfigurationException("The XML configuration " +
                                                     "document does not " +
                                                     "contain a valid nodeid " +
                                                     "for the LogMon logger");
                }

                // The nodeid "${CurrentHostName}" is swapped for this machine's canonical host
                // name, and "${CurrentIP}" for its IP address; any other nodeid is used exactly as
                // written.
                if (vLogMonNodeID.equals(CURRENT_HOST_NAME)) {
                    try {
                        vLogMonNodeID = InetAddress.getLocalHost().
                            getCanonicalHostName();
                    }
                    catch (UnknownHostException e) {
                        // The lookup failure is kept as the cause, though the outer catch wraps it
                        // again.
                        throw new ConfigurationException("Could not determine " +
                                                         "the current machine's" +
                                                         " host name: " +
                                                         e.getMessage(),
                                                         e);
                    }
                }
                else if (vLogMonNodeID.equals(CURRENT_IP)) {
                    try {
                        vLogMonNodeID = InetAddress.getLocalHost().
                            getHostAddress();
                    }
                    catch (UnknownHostException e) {
                        throw new ConfigurationException("Could not determine " +
                                                         "the current machine's" +
                                                         " host address: " +
                                                         e.getMessage(),
                                                         e);
                    }
                }

                //JNDI logger takes precedence over the UDP logger
                if (mLogMonJNDIName != null && !mLogMonJNDIName.equals("")) {
                    // When a JNDI name is set the JNDI logger is built and the UDP settings are
                    // not used; mFailOnError is passed only in this branch.
                    mLogMonLogger = new LMS(mLogMonJNDIName, mFailOnError, vLogMonSystemID, vLogMonNodeID);
                }
                else {
                    // Reached only when the JNDI name is empty, so the check above guarantees a
                    // non-empty UDP IP here.
                    mLogMonLogger = new LMS(mLogMonUDPIP, mLogMonUDPPort, vLogMonSystemID, vLogMonNodeID);
                }

                (new BasicLogger()).init(mLogMonLogger);
            }
            else {
                // A logger block is required; a document with neither log4jlogger nor LogMonlogger
                // is rejected before anything is logged.
                throw new ConfigurationException("The XML configuration " +
                                                 "document does not contain " +
                                                 "a valid logger definition");
            }

            // This is the first log call and comes after BasicLogger.init, so the singleton is
            // already set and getBasicLogger does not fall back to its default. In the Log4j case
            // LMS.OWNER_JAVACONFIG may still be null, but the Log4j path does not use the owner.
            BasicLogger.getBasicLogger().info(mLogger,
                                              LMS.OWNER_JAVACONFIG,
                                              "Loading JavaConfig...");

            // mAppName is assigned before it is checked, so after a failure here it holds the
            // empty string rather than APP_NAME_UNDEFINED.
            mAppName = pDocument.valueOf("/j2ee-app/@app_name");

            if (mAppName == null || mAppName.equals("")) {
                throw new ConfigurationException("The XML configuration " +
                                                 "document does not contain " +
                                                 "a valid name for the " +
                                                 "application");
            }

            BasicLogger.getBasicLogger().info(mLogger,
                                              LMS.OWNER_JAVACONFIG,
                                              "Reading security node...");

            //
            //security
            if (pDocument.selectSingleNode("/j2ee-app/security/privileges") !=
                null) {

                // XPath positions start at 1, so the loop below runs from 1 to the count
                // inclusive, and each index selects one privilege element.
                int vCnt = Utils.getInt(
                    pDocument.valueOf(
                    "count(/j2ee-app/security/privileges/privilege)" ));

                for (int i=1; i<=vCnt; i++) {

                    String vPrivilegeName = pDocument.valueOf(
                        "/j2ee-app/security/privileges/privilege[" + i +
                        "]/@name");

                    // A missing or non-numeric value attribute makes Integer.parseInt below throw
                    // NumberFormatException, which ends the whole parse through the outer catch.
                    String vPrivilegeValue = pDocument.valueOf(
                        "/j2ee-app/security/privileges/privilege[" + i +
                        "]/@value");

                    mPrivileges.addPrivilege(new Privilege(vPrivilegeName,
                                                           Integer.parseInt(vPrivilegeValue)));
                }
            }

            // Roles are read only after all privileges so that privilege_name lookups can find
            // them; reversing these two blocks would break those lookups.
            if (pDocument.selectSingleNode("/j2ee-app/security/roles") !=
                null) {

                int vCnt = Utils.getInt(
                    pDocument.valueOf(
                    "count(/j2ee-app/security/roles/role)" ));

                for (int i=1; i<=vCnt; i++) {

                    String vRoleName = pDocument.valueOf(
                        "/j2ee-app/security/roles/role[" + i +
                        "]/@name");

                    // The unique-id is validated before it is read, so a bad ID gives a message
                    // naming the role instead of a bare conversion error.
                    if (!Utils.isValidInteger(pDocument.valueOf(
                        "/j2ee-app/security/roles/role[" + i +
                        "]/@unique-id"))) {

                        throw new ConfigurationException("Invalid role ID " +
                                                         "for role [" +
                                                         vRoleName +
                                                         "] - must be an " +
                                                         "integer");
                    }

                    int vRoleID = Utils.getInt(
                        pDocument.valueOf(
                        "/j2ee-app/security/roles/role[" + i +
                        "]/@unique-id"));

                    boolean vVisible = Utils.getBool(
                        pDocument.valueOf(
                        "/j2ee-app/security/roles/role[" + i +
                        "]/@visible"));

                    // A new list is built for each role and handed to that Role.
                    List vPrivileges = new ArrayList();

                    // The count is taken for the privilege_name children of role i only, so each
                    // role's names are read separately.
                    int vCnt2 = Utils.getInt(
                        pDocument.valueOf(
                        "count(/j2ee-app/security/roles/role[" + i +
                        "]/privilege_name)" ));

                    for (int j=1; j<=vCnt2; j++) {

                        String vRolePrivilege = pDocument.valueOf(
                            "/j2ee-app/security/roles/role[" + i +
                            "]/privilege_name[" + j +
                            "]");

                        // Each name is looked up in mPrivileges, so it is expected to match a
                        // privilege declared in the privileges block.
                        vPrivileges.add(mPrivileges.
                            getPrivilegeByName(vRolePrivilege));
                    }

                    // A role with no privilege names is still added; it only produces the warning
                    // below.
                    mRoles.addRole(new Role(vRoleName, vRoleID, vVisible, vPrivileges));

                    //this is not deemed to be an error, don't fail on it, but do issue a warning
                    if (vPrivileges.size() <= 0) {
                        BasicLogger.getBasicLogger().warn(mLogger,
                                                          LMS.OWNER_JAVACONFIG,
                                                          "No privileges are " +
                                                          "defined for role [" +
                                                          vRoleName + "] - " +
                                                          "this might be an " +
                                                          "oversight");
                    }
                }
            }

            BasicLogger.getBasicLogger().info(mLogger,
                                              LMS.OWNER_JAVACONFIG,
                                              "Asking subclasses to continue parsing config file...");

            // Runs last, once the logger, application name, privileges and roles are all set;
            // anything it throws is wrapped like every other failure.
            mBeanFactory.init();
        }
        catch(Exception e) {
            // The wrapping is applied even to ConfigurationExceptions, so callers always see this
            // message prefix with the first error as the cause.
            throw new ConfigurationException("Internal Error loading the " +
                                             "configuration: " + e.getMessage(),
                                             e);
        }
    }

    protected void setDocumentName() {
        // Sets the inherited document name to "j2ee-app", the same name used as the root element
        // in every XPath in initConfig.
        mDocumentName = XML_DOCUMENT_NAME;
    }


    // -------------------------------------------------------

    /**
     * Wouldn't be useful without a getter
     */
    public Roles getRoles() {
        // Returns the instance that initConfig filled, so callers share it; before initConfig runs
        // it is the empty Roles created with the field.
        return mRoles;
    }

    /**
     * Wouldn't be useful without a getter
     */
    public Privileges getPrivileges() {
        // Returns the same instance that role parsing looks names up in; it is empty until
        // initConfig has read the privileges block.
        return mPrivileges;
    }

    /**
     * Name of the application that the configuration is for
     */
    public String getAppName() {
        // Holds APP_NAME_UNDEFINED until initConfig reaches the app_name step, and a non-empty
        // name after a successful parse.
        return mAppName;
    }

    /**
     * Handle to LogMon JNDI name (could be null)
     */
    public String getLogMonJNDIName() {
        // Stays null when the Log4j logger is configured, and is the empty string when LogMon is
        // configured with only a UDP address.
        return mLogMonJNDIName;
    }

    /**
     * Fail-on-error flag for the LogMon JNDI logger
     */
    public boolean isFailOnError() {
        // Stays false unless the LogMon branch ran, where it takes the parsed fail_on_error value.
        return mFailOnError;
    }
}
