package net.za.pwnconsulting.javaconfig.core;

import net.za.pwnconsulting.javaconfig.exceptions.ExceptionHelper;
import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI;
import net.za.pwnconsulting.logmon.clientapi.LogMonOwner;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

import org.apache.log4j.Logger;

/**
 * Simple wrapper for basic logging.  Messages go to LogMon when a LogMon
 * logger has been configured, otherwise to the given Log4j logger.
 */
public class BasicLogger {

    /** LogMon logger (can be null) */
    private static LMS mLogMonLogger = null;

    /** Singleton of this class */
    private static BasicLogger mBasicLogger = null;

    /**
     * Package protected on purpose - the framework boot code creates
     * the instance and calls init on it.
     */
    BasicLogger() {
        ;
    }

    /**
     * Call this to init - you should pass null to use the basic Log4j
     * logger or you should pass in a non-null fully configured LogMon
     * logger object
     */
    public void init(LMS pLogMonLogger) {
        mLogMonLogger = pLogMonLogger;
        mBasicLogger = this;
    }

    /**
     * Returns the singleton logger.  If the boot code has not initialised
     * it yet, a warning is printed and a default Log4j based logger is
     * created and returned.
     */
    public static BasicLogger getBasicLogger() {
        if (mBasicLogger == null) {
            System.out.println("WARNING: The contract for BasicLogger is " +
                               "that the base framework boot code will " +
                               "instantiate it and only later will it be " +
                               "used.  This contract has now been broken.  " +
                               "A default BasicLogger has been returned to " +
                               "the caller");
            mBasicLogger = new BasicLogger();
            mBasicLogger.init(null);
        }
        return mBasicLogger;
    }

    /**
     * Log info message
     */
    public void info(Logger pLogger,
                     LogMonOwner pOwner,
                     String pMessage) {

        if (mLogMonLogger != null) {
            mLogMonLogger.getClientAPI().logInfo(pOwner, pMessage, "");
        }
        else {
            pLogger.info(pMessage);
        }
    }

    /**
     * Log warn message
     */
    public void warn(Logger pLogger,
                     LogMonOwner pOwner,
                     String pMessage) {

        if (mLogMonLogger != null) {
            mLogMonLogger.getClientAPI().logWarning(pOwner, pMessage, "");
        }
        else {
            pLogger.warn(pMessage);
        }
    }

    /**
     * Log error message
     */
    public void error(Logger pLogger,
                      LogMonOwner pOwner,
                      String pMessage) {

        if (mLogMonLogger != null) {
            mLogMonLogger.getClientAPI().logError(pOwner, pMessage, "");
        }
        else {
            pLogger.error(pMessage);
        }
    }

    /**
     * Log debug message
     */
    public void debug(Logger pLogger,
                      LogMonOwner pOwner,
                      String pMessage) {

        if (mLogMonLogger != null) {
            mLogMonLogger.getClientAPI().logDebug(pOwner, pMessage, "");
        }
        else {
            pLogger.debug(pMessage);
        }
    }

    /**
     * Log performance message (only when LogMon is in use)
     */
    public void performance(Logger pLogger,
                            LogMonOwner pOwner,
                            LogMonPerfCounter[] pLogMonPerfCounters) {

        if (mLogMonLogger != null) {
            mLogMonLogger.getClientAPI().logPerformance(pOwner, pLogMonPerfCounters);
        }
    }

    /**
     * Log error message with exception details
     */
    public void error(Logger pLogger,
                      LogMonOwner pOwner,
                      String pMessage,
                      Throwable pThrowable) {

        if (mLogMonLogger != null) {
            mLogMonLogger.getClientAPI().logError(pOwner, pMessage, ExceptionHelper.getFullStackTrace(pThrowable));
        }
        else {
            pLogger.error(pMessage, pThrowable);
        }
    }

    /**
     * Check debug level (always true when LogMon is in use)
     */
    public boolean isDebugEnabled(Logger pLogger) {

        if (mLogMonLogger != null) {
            return true;
        }
        else {
            return pLogger.isDebugEnabled();
        }
    }

    /**
     * Is using LogMon
     */
    public boolean isUsingLogMon() {
        return mLogMonLogger != null;
    }

    /**
     * Get the system ID for this JavaConfig instantiation (only valid when LogMon is in use)
     */
    public final String getSystemID() {
        return mLogMonLogger.getSystemID();
    }

    /**
     * Get the node ID for this JavaConfig instantiation (only valid when LogMon is in use)
     */
    public final String getNodeID() {
        return mLogMonLogger.getNodeID();
    }

    /**
     * Get the LogMon logger (only valid when LogMon is in use)
     */
    public final LogMonClientAPI getLogMonLogger() {
        return mLogMonLogger.getClientAPI();
    }
}
