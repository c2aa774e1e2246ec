/*
 * STAND-IN for the outside LogMon client library (see LogMonClientAPI): who a record is from.
 */
package net.za.pwnconsulting.logmon.clientapi;

public class LogMonOwner {

	private String mSystemID;
	private String mNodeID;
	private String mComponent;

	public LogMonOwner(String pSystemID, String pNodeID, String pComponent) {
		mSystemID = pSystemID;
		mNodeID = pNodeID;
		mComponent = pComponent;
	}

	/** systemid|nodeid|component, as records carry it */
	public String toString() {
		return mSystemID + "|" + mNodeID + "|" + mComponent;
	}
}
