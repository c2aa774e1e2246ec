/*
 * STAND-IN for the outside DBLayer library (see DBLayer): the transaction properties of a batch.
 */
package net.za.pwnconsulting.dblayer.locking;

public class XLayerProperties {

	private int mIsolationLevel;

	/**
	 * @param pTransacted always true in JavaConfig
	 * @param pIsolationLevel a java.sql.Connection TRANSACTION_* level
	 */
	public XLayerProperties(boolean pTransacted, int pIsolationLevel) {
		mIsolationLevel = pIsolationLevel;
	}

	public int getIsolationLevel() {
		return mIsolationLevel;
	}
}
