/*
 * STAND-IN for the outside DBLayer library (see DBLayer): statements that DBLayer.submitTransaction
 * runs in one transaction on one pool.
 */
package net.za.pwnconsulting.dblayer.trans;

import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;

public class SQLBatch {

	private String mPool;
	private XLayerProperties mXLayerProperties;
	private List mSQLStatements = new ArrayList();

	/**
	 * @param pTransacted always true in JavaConfig; this stand-in runs every batch as one transaction
	 * @param pPool the pool the batch runs on
	 */
	public SQLBatch(boolean pTransacted, String pPool) {
		this(pTransacted, pPool, null);
	}

	public SQLBatch(boolean pTransacted, String pPool, XLayerProperties pXLayerProperties) {
		mPool = pPool;
		mXLayerProperties = pXLayerProperties;
	}

	public void addSQLStatement(SQLStatement pSQLStatement) {
		mSQLStatements.add(pSQLStatement);
	}

	/** Appends the statements of another batch */
	public void addAllSQLStatements(SQLBatch pSQLBatch) {
		mSQLStatements.addAll(pSQLBatch.mSQLStatements);
	}

	public String getPool() {
		return mPool;
	}

	public XLayerProperties getXLayerProperties() {
		return mXLayerProperties;
	}

	public List getSQLStatements() {
		return mSQLStatements;
	}
}
