/*
 * Keeps named, serialized Java objects in one database table so that several JVMs sharing the
 * database see the same entries. The table, its name and object columns, and the connection pool
 * come from the application's configuration once, when the class loads, and all instances share
 * them. Each object is serialized to bytes when stored and deserialized on every read. The
 * "Transacted" methods only add statements to a caller's SQLBatch, while the plain methods build
 * their own batch and submit it at once. The "ByContent" methods select every row whose name
 * starts with a prefix and compare the deserialized values with equals.
 */
package net.za.pwnconsulting.javaconfig.j2ee.jndi.storage;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.parser.SQLParser;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.exceptions.NoMatchFoundException;
import net.za.pwnconsulting.javaconfig.j2ee.jndi.JNDIException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContext;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.utils.MapUtils;
import net.za.pwnconsulting.javaconfig.utils.Pair;
import net.za.pwnconsulting.javaconfig.utils.Utils;

public class HAJNDIStorage extends AbstractJNDIStorage {
	
	public static final String DB_NAME_TABLE = "DBStorageTableName";
	public static final String DB_NAME_NAME_FIELD = "DBStorageNameFieldName";
	public static final String DB_NAME_OBJECT_FIELD = "DBStorageObjectFieldName";
	public static final String DB_NAME_POOL = "DBStoragePool";
	
	private static String mTableName;
	private static String mNameFieldName;
	private static String mObjectFieldName;
	private static String mAppName;
	private static String mDBPool;
	/**
	 * Static initializers run in text order, so this field is set before the static block below
	 * reads it; moving it after the block would make the block fail with a NullPointerException.
	 */
	private static ApplicationContext mAC = new ApplicationContextLocator().getApplicationContext();
	
	static {
		// These values are read once per class load, so a configuration change has no effect on
		// this class until it is loaded again.
		mAppName = new ApplicationContextLocator().getApplicationName();
		mTableName = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_TABLE);
		mNameFieldName = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_NAME_FIELD);
		mObjectFieldName = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_OBJECT_FIELD);
		mDBPool = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_POOL);
	}
	
	/**
	 * The delete runs before the insert so that a name holds at most one row afterwards; in the
	 * other order the delete would also remove the new row. Nothing runs until the caller submits
	 * pSQLBatch.
	 */
	public void setObjectTransacted(String pObjectToSaveName, Object pObjectToSave, SQLBatch pSQLBatch) throws JNDIException {
		try {
			//Delete if exists
			pSQLBatch.addSQLStatement(new SQLStatement("delete from " + mTableName + " where " + mNameFieldName + " = ?",new Object[] { pObjectToSaveName },false));
			//Insert
			pSQLBatch.addSQLStatement(new SQLStatement("insert into " + mTableName + " (" + mNameFieldName + "," + mObjectFieldName + ") values (?,?)",new Object[] {pObjectToSaveName,Utils.serializeObject(pObjectToSave)},false,"__YYY__",true,null,true));
		} catch (IOException e) {
			// A failure to serialize means no insert is added, but the delete already added stays
			// in the caller's batch.
			throw new JNDIException("Could not save object: " + e.getMessage(), e);
		}
	}
	
	public void setObject(String pObjectToSaveName, Object pObjectToSave) throws JNDIException {
		// The serializable isolation level keeps the delete and insert of one name from mixing
		// with another writer's delete and insert of the same name.
		SQLBatch vSQLBatch = new SQLBatch(true,mDBPool,new XLayerProperties(true,Connection.TRANSACTION_SERIALIZABLE));
		setObjectTransacted(pObjectToSaveName,pObjectToSave,vSQLBatch);
		mAC.getDBLayer(mAppName).submitTransaction(vSQLBatch);
	}

	/**
	 * Removing a name with no row is not an error; the delete simply affects nothing.
	 */
	public void removeObjectTransacted(String pObjectToRemoveName, SQLBatch pSQLBatch) throws JNDIException {
		pSQLBatch.addSQLStatement(new SQLStatement("delete from " + mTableName + " where " + mNameFieldName + " = ?",new Object[] { pObjectToRemoveName },false));
	}
	
	public void removeObject(String pObjectToRemoveName) throws JNDIException {
		DBLayer vDBLayer = mAC.getDBLayer(mAppName);
		// Unlike setObject, this batch is built without an isolation setting.
		SQLBatch vSQLBatch = new SQLBatch(true,mDBPool);
		removeObjectTransacted(pObjectToRemoveName,vSQLBatch);
		vDBLayer.submitTransaction(vSQLBatch);
	}
	
	public Object getObject(String pObjectToRetrieveName) throws JNDIException, NoMatchFoundException {
		try {
			DBLayer vDBLayer = mAC.getDBLayer(mAppName);
			List vRes = vDBLayer.queryDatabase("select * from " + mTableName + " where " + mNameFieldName + " = ?",new Object[] { pObjectToRetrieveName },mDBPool);
			// Only the first row is read; setObject's delete-then-insert keeps a name to one row.
			if(vRes.size() > 0) {
				return Utils.deserializeObject((byte[])MapUtils.getMapValue((Map)vRes.get(0),mObjectFieldName,Object.class,false));
			} else {
				throw new NoMatchFoundException("The object [" + pObjectToRetrieveName + "] does not exist in the storage area");
			}
		} catch (IOException e) {
			throw new JNDIException("Could not retrieve object: " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new JNDIException("Could not retrieve object: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Whole rows are fetched only to count them; the stored object is never deserialized here.
	 */
	public boolean exists(String pObjectToEnquireName) throws JNDIException {
		DBLayer vDBLayer = mAC.getDBLayer(mAppName);
		List vRes = vDBLayer.queryDatabase("select * from " + mTableName + " where " + mNameFieldName + " = ?",new Object[] { pObjectToEnquireName },mDBPool);
		if(vRes.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean existsObjectByContent(String pObjectToEnquireNameStartsWith, Object pObjectToFind) throws JNDIException {
		try {
			DBLayer vDBLayer = mAC.getDBLayer(mAppName);
			// The prefix gets "%" appended, so "ports." matches "ports.a" and "ports.b".
			List vRes = vDBLayer.queryDatabase("select * from " + mTableName + " where " + mNameFieldName + " like ?",
				new Object[] { pObjectToEnquireNameStartsWith + "%" },
				mDBPool);
			for(int i = 0;i < vRes.size();i++) {
				Map vRow = (Map)vRes.get(i);
				Object vObject = Utils.deserializeObject((byte[])MapUtils.getMapValue(vRow,mObjectFieldName,Object.class,false));
				// A null stored object or a null pObjectToFind never matches, so a null search
				// always yields false.
				if(vObject != null) {
					if(pObjectToFind != null) {
						if(vObject.equals(pObjectToFind)) {
							return true;
						}
					}
				}
			}
		} catch (IOException e) {
			throw new JNDIException("Could not retrieve object: " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new JNDIException("Could not retrieve object: " + e.getMessage(), e);
		}
		
		return false;
	}
	
	public void removeAllObjects(String pObjectToRemoveNameStartsWith) throws JNDIException {
		DBLayer vDBLayer = mAC.getDBLayer(mAppName);
		SQLBatch vSQLBatch = new SQLBatch(true,mDBPool);
		// Every row whose name starts with the prefix is deleted in one statement, without reading
		// the stored objects.
		vSQLBatch.addSQLStatement(new SQLStatement("delete from " + mTableName + " where " + mNameFieldName + " like ?",new Object[] { pObjectToRemoveNameStartsWith + "%" },false));
		vDBLayer.submitTransaction(vSQLBatch);
	}
	
	public List enumerateObjects(String pObjectToEnquireNameStartsWith) throws JNDIException {
		try {
			DBLayer vDBLayer = mAC.getDBLayer(mAppName);
			List vRes = vDBLayer.queryDatabase("select * from " + mTableName + " where " + mNameFieldName + " like ?",
				new Object[] { pObjectToEnquireNameStartsWith + "%" },
				mDBPool);
			// Each element is a Pair of the row's name and its deserialized object, in the order
			// the query returns rows; with no matching rows the list is empty.
			List vObjects = new ArrayList();
			for(int i = 0;i < vRes.size();i++) {
				Map vRow = (Map)vRes.get(i);
				Object vObject = Utils.deserializeObject((byte[])MapUtils.getMapValue(vRow,mObjectFieldName,Object.class,false));
				vObjects.add(new Pair(MapUtils.getMapValueAsString(vRow,mNameFieldName,true),vObject));
			}
			return vObjects;
		} catch (IOException e) {
			throw new JNDIException("Could not retrieve object: " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new JNDIException("Could not retrieve object: " + e.getMessage(), e);
		}
	}
	
	public void removeObjectByContent(String pObjectToRemoveNameStartsWith, Object pObjectToRemove) throws JNDIException {
		try {
			DBLayer vDBLayer = mAC.getDBLayer(mAppName);
			List vRes = vDBLayer.queryDatabase("select * from " + mTableName + " where " + mNameFieldName + " like ?",
				new Object[] { pObjectToRemoveNameStartsWith + "%" },
				mDBPool);
			
			//Find the keys of the matching values
			List vNames = new ArrayList();
			for(int i = 0;i < vRes.size();i++) {
				Map vRow = (Map)vRes.get(i);
				Object vObject = Utils.deserializeObject((byte[])MapUtils.getMapValue(vRow,mObjectFieldName,Object.class,false));
				if(vObject != null) {
					if(pObjectToRemove != null) {
						if(vObject.equals(pObjectToRemove)) {
							vNames.add(MapUtils.getMapValueAsString(vRow,mNameFieldName,true));
						}
					}
				}
			}
			
			//Delete those values
			SQLBatch vSQLBatch = new SQLBatch(true,mDBPool);
			// SQLParser.expandIn receives the collected names to build one delete for all of them.
			// The select above and this delete are separate transactions.
			vSQLBatch.addSQLStatement(new SQLStatement(
				SQLParser.expandIn(
					"delete from " + mTableName + " where " + mNameFieldName + " in ()",
					vNames.toArray()
				)
			,null,false));
			vDBLayer.submitTransaction(vSQLBatch);
			
		} catch (IOException e) {
			throw new JNDIException("Could not remove object: " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new JNDIException("Could not remove object: " + e.getMessage(), e);
		}
		
	}
	
	public Object getObjectByContent(String pObjectToRetrieveNameStartsWith, Object pObjectToRetrieve) throws JNDIException, NoMatchFoundException {
		try {
			DBLayer vDBLayer = mAC.getDBLayer(mAppName);
			List vRes = vDBLayer.queryDatabase("select * from " + mTableName + " where " + mNameFieldName + " like ?",
				new Object[] { pObjectToRetrieveNameStartsWith + "%" },
				mDBPool);
			for(int i = 0;i < vRes.size();i++) {
				Map vRow = (Map)vRes.get(i);
				// A row that cannot be deserialized stops the search with a JNDIException, even if
				// a later row would match.
				Object vObject = Utils.deserializeObject((byte[])MapUtils.getMapValue(vRow,mObjectFieldName,Object.class,false));
				if(vObject != null) {
					if(pObjectToRetrieve != null) {
						if(vObject.equals(pObjectToRetrieve)) {
							// The stored instance is returned, not the argument, and only the
							// first match in row order.
							return vObject;
						}
					}
				}
			}
			
			// The message names the prefix, not the object that was searched for.
			throw new NoMatchFoundException("The object [" + pObjectToRetrieveNameStartsWith + "] does not exist in the storage area");
		} catch (IOException e) {
			throw new JNDIException("Could not retrieve object: " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new JNDIException("Could not retrieve object: " + e.getMessage(), e);
		}
	}

}
