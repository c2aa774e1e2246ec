package net.za.pwnconsulting.javaconfig.core;

import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI;
import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPIFactory;
import net.za.pwnconsulting.logmon.clientapi.LogMonOwner;

/**
 * Wrapper for LogMon
 */
public class LMS {

    /** LogMon logger (the logger instance) */
    private LogMonClientAPI mLogMonClientAPI = null;

    /** JavaConfig owner */
    public static LogMonOwner OWNER_JAVACONFIG = null;

    /** DBLayer owner */
    public static LogMonOwner OWNER_DBLAYER = null;

    /** DBLayerSQL owner */
    public static LogMonOwner OWNER_DBLAYERSQL = null;

    /** MVC owner */
    public static LogMonOwner OWNER_WEBMVC = null;

    /** MVCModules owner */
    public static LogMonOwner OWNER_WEBMVCMODULES = null;

    /** DefaultBLL owner */
    public static LogMonOwner OWNER_BASEBLL = null;

    /** Application being managed */
    private static String mSystemID = null;

    /** Application node */
    private static String mNodeID = null;

    /**
     * Constructor - pass everything in (JNDI logger)
     */
    public LMS(String pJNDIName, boolean pAlertOnFail, String pSystemID, String pNodeID) {

        mLogMonClientAPI = LogMonClientAPIFactory.getCCILogMonAPI(pJNDIName, pAlertOnFail);
        init(pSystemID, pNodeID);
    }

    /**
     * Constructor - pass everything in (alternative UDP logger, default
     * port when pUDPPort is null)
     */
    public LMS(String pUDPIP, Integer pUDPPort, String pSystemID, String pNodeID) {

        mLogMonClientAPI = (pUDPPort == null) ? LogMonClientAPIFactory.getUDPLogMonAPI(pUDPIP) : LogMonClientAPIFactory.getUDPLogMonAPI(pUDPIP, pUDPPort.intValue());
        init(pSystemID, pNodeID);
    }

    /**
     * Common to both constructors
     */
    private void init(String pSystemID, String pNodeID) {

        mSystemID = pSystemID;
        mNodeID = pNodeID;
        OWNER_JAVACONFIG = new LogMonOwner(pSystemID, pNodeID, "JavaConfig");
        OWNER_DBLAYER = new LogMonOwner(pSystemID, pNodeID, "DBLayer");
        OWNER_DBLAYERSQL = new LogMonOwner(pSystemID, pNodeID, "DBLayerSQL");
        OWNER_WEBMVC = new LogMonOwner(pSystemID, pNodeID, "WebMVC");
        OWNER_WEBMVCMODULES = new LogMonOwner(pSystemID, pNodeID, "WebMVCModules");
        OWNER_BASEBLL = new LogMonOwner(pSystemID, pNodeID, "DefaultBLL");
    }

    /**
     * Getter
     */
    public final LogMonClientAPI getClientAPI() {
        return mLogMonClientAPI;
    }

    /**
     * Getter
     */
    public final String getSystemID() {
        return mSystemID;
    }

    /**
     * Getter
     */
    public final String getNodeID() {
        return mNodeID;
    }
}
