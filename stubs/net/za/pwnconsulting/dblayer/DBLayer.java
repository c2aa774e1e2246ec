/*
 * STAND-IN for the outside DBLayer library, which JavaConfig uses but does not hold. A small JDBC
 * layer written for this project: each pool name maps to a JDBC URL, every call opens a connection
 * of its own. Only the members that JavaConfig calls are here.
 */
package net.za.pwnconsulting.dblayer;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;

public class DBLayer {

	/** JDBC URL by pool name */
	private Map mPools;

	/**
	 * @param pPools the JDBC URL of each pool, by pool name
	 */
	public DBLayer(Map pPools) {
		mPools = new HashMap(pPools);
	}

	/**
	 * Runs a query; each row is a Map of column name (case-insensitive) to value, a BLOB as byte[]
	 */
	public List queryDatabase(String pSQL, Object[] pParams, String pPool) {
		Connection vConnection = getConnection(pPool);
		try {
			ResultSet vRS = prepare(vConnection, pSQL, pParams).executeQuery();
			ResultSetMetaData vMetaData = vRS.getMetaData();
			List vRows = new ArrayList();
			while (vRS.next()) {
				Map vRow = new TreeMap(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= vMetaData.getColumnCount(); i++) {
					Object vValue = vRS.getObject(i);
					if (vValue instanceof Blob) {
						vValue = ((Blob)vValue).getBytes(1, (int)((Blob)vValue).length());
					}
					vRow.put(vMetaData.getColumnLabel(i), vValue);
				}
				vRows.add(vRow);
			}
			return vRows;
		} catch (SQLException e) {
			throw new RuntimeException("Query [" + pSQL + "] failed: " + e.getMessage(), e);
		} finally {
			close(vConnection);
		}
	}

	/**
	 * Runs all statements of the batch in one transaction, at the batch's isolation level if it has one
	 */
	public void submitTransaction(SQLBatch pSQLBatch) {
		Connection vConnection = getConnection(pSQLBatch.getPool());
		try {
			try {
				if (pSQLBatch.getXLayerProperties() != null) {
					vConnection.setTransactionIsolation(pSQLBatch.getXLayerProperties().getIsolationLevel());
				}
				vConnection.setAutoCommit(false);
				List vStatements = pSQLBatch.getSQLStatements();
				for (int i = 0; i < vStatements.size(); i++) {
					SQLStatement vStatement = (SQLStatement)vStatements.get(i);
					prepare(vConnection, vStatement.getSQL(), vStatement.getParams()).executeUpdate();
				}
				vConnection.commit();
			} catch (SQLException e) {
				vConnection.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new RuntimeException("Transaction failed: " + e.getMessage(), e);
		} finally {
			close(vConnection);
		}
	}

	/**
	 * Runs one statement in a transaction of its own
	 */
	public void submitTransaction(SQLStatement pSQLStatement, String pPool) {
		SQLBatch vSQLBatch = new SQLBatch(true, pPool);
		vSQLBatch.addSQLStatement(pSQLStatement);
		submitTransaction(vSQLBatch);
	}

	private Connection getConnection(String pPool) {
		if (!mPools.containsKey(pPool)) {
			throw new IllegalArgumentException("Unknown pool [" + pPool + "]");
		}
		try {
			return DriverManager.getConnection((String)mPools.get(pPool));
		} catch (SQLException e) {
			throw new RuntimeException("Could not connect to pool [" + pPool + "]: " + e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection pConnection, String pSQL, Object[] pParams) throws SQLException {
		PreparedStatement vPS = pConnection.prepareStatement(pSQL);
		for (int i = 0; pParams != null && i < pParams.length; i++) {
			vPS.setObject(i + 1, pParams[i]);
		}
		return vPS;
	}

	private static void close(Connection pConnection) {
		try {
			pConnection.close();
		} catch (SQLException e) {
			// nothing more can be done with it
		}
	}
}
