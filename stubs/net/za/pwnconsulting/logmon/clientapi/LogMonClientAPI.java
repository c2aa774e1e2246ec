/*
 * STAND-IN for the outside LogMon client library, which JavaConfig uses but does not hold. Written
 * for this project from JavaConfig's calls; LogMonClientAPIFactory makes the working clients.
 */
package net.za.pwnconsulting.logmon.clientapi;

public interface LogMonClientAPI {

	public void logInfo(LogMonOwner pOwner, String pMessage, String pDetail);

	public void logWarning(LogMonOwner pOwner, String pMessage, String pDetail);

	public void logError(LogMonOwner pOwner, String pMessage, String pDetail);

	public void logDebug(LogMonOwner pOwner, String pMessage, String pDetail);

	public void logPerformance(LogMonOwner pOwner, LogMonPerfCounter[] pCounters);
}
