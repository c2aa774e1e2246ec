/*
 * STAND-IN for the outside LogMon client library (see LogMonClientAPI): one performance figure.
 */
package net.za.pwnconsulting.logmon.clientapi;

public class LogMonPerfCounter {

	private String mName;
	private long mValue;

	public LogMonPerfCounter(String pName, long pValue) {
		mName = pName;
		mValue = pValue;
	}

	public String toString() {
		return mName + "=" + mValue;
	}
}
