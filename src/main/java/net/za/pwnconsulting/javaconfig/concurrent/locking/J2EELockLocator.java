/*
 * Keeps named locks on objects as rows of a database table. The table name, column names and
 * connection pool come from the application's configuration and are read once when the class
 * loads. Save and remove operations build parameterised SQL from those names into a one-statement
 * SQLBatch. The plain methods submit that batch at once through the application's DBLayer, while
 * the "Transacted" variants return it so the caller can submit it inside its own transaction. Read
 * operations query through the same DBLayer and pool and turn each returned row map into a Lock.
 */
package net.za.pwnconsulting.javaconfig.concurrent.locking;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.j2ee.jndi.JNDIException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContext;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;
import net.za.pwnconsulting.javaconfig.utils.MapUtils;

import org.apache.log4j.Logger;

public class J2EELockLocator implements LockLocator {

    public final static String APP_CTX_WEBMVC_PATH = "WebMVC";
    /**
     * Keys looked up in the application's settings. The values found there, not these key strings,
     * become the table and column names spliced into the SQL below.
     */
    public final static String DB_NAME_TABLE = "DBLockTableName";
    public final static String DB_NAME_NAME_FIELD = "DBLockNameFieldName";
    public final static String DB_NAME_OBJECT_KEY_FIELD = "DBLockObjectKeyFieldName";
    public final static String DB_NAME_OWNER_FIELD = "DBLockOwnerFieldName";
    public final static String DB_NAME_LOCK_TYPE_FIELD = "DBLockTypeFieldName";
    public final static String DB_NAME_LOCKED_ON_FIELD = "DBLockedOnFieldName";
    public final static String DB_NAME_POOL = "DBLockPool";

    /**
     * Static, so every instance shares one table, one set of column names and one pool. They are
     * assigned only in the static block below.
     */
    private static String mTableName;
    private static String mNameFieldName;
    private static String mObjectKeyFieldName;
    private static String mOwnerFieldName;
    private static String mLockTypeFieldName;
    private static String mLockedOnFieldName;
    private static String mAppName;
    private static String mDBPool;
    /**
     * This must stay above the static block because Java runs static initialisers in textual
     * order. If it were moved below, mAC would still be null when the block reads it.
     */
    private static ApplicationContext mAC = new ApplicationContextLocator().getApplicationContext();

    /**
     * Named after the runtime class, so a subclass logs under its own name rather than this one.
     */
    protected final Logger mLogger = Logger.getLogger(this.getClass().getName());

    static {
        // The same application name is used later by every getDBLayer call, so configuration and
        // database access always refer to one application. An unchecked exception thrown anywhere
        // in this block fails class initialisation, and the class cannot be used afterwards.
        mAppName = new ApplicationContextLocator().getApplicationName();
        mTableName =
            mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_TABLE);
        mNameFieldName = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_NAME_FIELD);
        mObjectKeyFieldName =
            mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_OBJECT_KEY_FIELD);
        mOwnerFieldName = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_OWNER_FIELD);
        mLockTypeFieldName =
            mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_LOCK_TYPE_FIELD);
        mLockedOnFieldName =
            mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_LOCKED_ON_FIELD);
        mDBPool = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_POOL);
    }

    /**
     * Delegates statement building to removeLockTransacted, so the immediate and caller-managed
     * paths delete exactly the same rows. Because both methods log, the "Trying to remove" message
     * appears twice. The elapsed time is whole seconds by integer division: 2500 ms logs as 2.
     */
    public void removeLock(String pLockName, Object pLockedObjectKey) throws LockException {
        long vStart = System.currentTimeMillis();
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Trying to remove lock [").append(pLockName).append("], lock object key [")
                    .append(pLockedObjectKey).append("]....").toString());
        DBLayer vDBLayer = mAC.getDBLayer(mAppName);
        vDBLayer.submitTransaction(removeLockTransacted(pLockName, pLockedObjectKey));
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Removed lock [").append(pLockName).append("], lock object key [").append(
                pLockedObjectKey).append("] in [").append((System.currentTimeMillis() - vStart) / 1000).append(
                "] seconds").toString());
    }

    /**
     * Builds the delete but does not run it; nothing changes until the caller submits the returned
     * batch. The key is matched by its toString() value, so it must not be null. For example,
     * Integer 42 and String "42" address the same row.
     */
    public SQLBatch removeLockTransacted(String pLockName, Object pLockedObjectKey) throws LockException {
        long vStart = System.currentTimeMillis();
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Trying to remove lock [").append(pLockName).append("], lock object key [")
                    .append(pLockedObjectKey).append("]....").toString());
        SQLBatch vSQLBatch = new SQLBatch(true, mDBPool);
        // Placeholder order is name then key, matching the parameter array. The method does not
        // check how many rows the delete affects.
        vSQLBatch.addSQLStatement(new SQLStatement(new StringBuffer().append("delete from ").append(mTableName).append(
            " where ").append(mNameFieldName).append(" = ? and ").append(mObjectKeyFieldName).append(" = ?")
                .toString(), new Object[] { pLockName, pLockedObjectKey.toString() }, false));
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Returned batch for removing of lock [").append(pLockName).append(
                "], locked object key [").append(pLockedObjectKey).append("] in [").append(
                (System.currentTimeMillis() - vStart) / 1000).append("] seconds").toString());
        return vSQLBatch;
    }

    /**
     * Deletes only the rows matching both the lock name and the owner. The signature takes the
     * owner first, but the parameter array lists the name first to match the placeholder order in
     * the SQL.
     */
    public void removeAllLocksOwnedBy(String pLockOwner, String pLockName) throws LockException {
        long vStart = System.currentTimeMillis();
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Trying to remove all locks [").append(pLockName).append("], lock owner [").append(
                pLockOwner).append("]....").toString());
        DBLayer vDBLayer = mAC.getDBLayer(mAppName);
        // Built and submitted in one step here, so unlike removeLock there is no variant that lets
        // a caller fold this delete into a wider transaction.
        SQLBatch vSQLBatch = new SQLBatch(true, mDBPool);
        vSQLBatch.addSQLStatement(new SQLStatement(new StringBuffer().append("delete from ").append(mTableName).append(
            " where ").append(mNameFieldName).append(" = ? and ").append(mOwnerFieldName).append(" = ?").toString(),
            new Object[] { pLockName, pLockOwner }, false));
        vDBLayer.submitTransaction(vSQLBatch);
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Removed all locks [").append(pLockName).append("], lock owner [").append(
                pLockOwner).append("] in [").append((System.currentTimeMillis() - vStart) / 1000).append("] seconds")
                    .toString());
    }

    /**
     * Removes every lock the owner holds, whatever its name, by filtering on the owner column
     * alone.
     */
    public void removeAllLocksOwnedBy(String pLockOwner) throws LockException {
        long vStart = System.currentTimeMillis();
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Trying to remove all locks owned by [").append(pLockOwner).append("]....")
                    .toString());
        DBLayer vDBLayer = mAC.getDBLayer(mAppName);
        SQLBatch vSQLBatch = new SQLBatch(true, mDBPool);
        vSQLBatch.addSQLStatement(new SQLStatement(new StringBuffer().append("delete from ").append(mTableName).append(
            " where ").append(mOwnerFieldName).append(" = ?").toString(), new Object[] { pLockOwner }, false));
        vDBLayer.submitTransaction(vSQLBatch);
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Removed all locks owned by [").append(pLockOwner).append("] in [").append(
                (System.currentTimeMillis() - vStart) / 1000).append("] seconds").toString());
    }

    /**
     * The delete has no where clause and an empty parameter array, so every row in the configured
     * table is removed, including locks held by other owners.
     */
    public void removeAllLocks() throws LockException {
        long vStart = System.currentTimeMillis();
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            "Trying to remove all locks ....");
        DBLayer vDBLayer = mAC.getDBLayer(mAppName);
        SQLBatch vSQLBatch = new SQLBatch(true, mDBPool);
        vSQLBatch.addSQLStatement(new SQLStatement(new StringBuffer().append("delete from ").append(mTableName)
            .toString(), new Object[] {}, false));
        vDBLayer.submitTransaction(vSQLBatch);
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Removed all locks in [").append((System.currentTimeMillis() - vStart) / 1000)
                    .append("] seconds").toString());
    }

    /**
     * Returns a raw List of Lock objects, one per row, in whatever order the database returns
     * them. An empty table gives an empty list, not null.
     */
    public List retrieveAllLocks() throws LockException {
        long vStart = System.currentTimeMillis();
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            "Trying to get all locks ....");
        List vResult = new ArrayList();
        DBLayer vDBLayer = mAC.getDBLayer(mAppName);
        List vRes =
            vDBLayer.queryDatabase(new StringBuffer().append("select * from ").append(mTableName).toString(),
                new Object[] {}, mDBPool);

        // Each element of the query result is cast to a Map keyed by column name, so the
        // configured column names must match the keys the DBLayer produces.
        for (int i = 0; i < vRes.size(); i++) {
            Map vRow = (Map) vRes.get(i);
            Date vLockedOn = MapUtils.getMapValueAsSQLTimestamp(vRow, mLockedOnFieldName);
            String vLockName = MapUtils.getMapValueAsString(vRow, mNameFieldName, true);
            // The object key comes back as the string stored at save time, not as the original key
            // object. Callers comparing keys must compare against toString() of their own key.
            String vLockObjectKey = MapUtils.getMapValueAsString(vRow, mObjectKeyFieldName, true);
            String vLockOwner = MapUtils.getMapValueAsString(vRow, mOwnerFieldName, true);
            int vLockType = MapUtils.getMapValueAsInteger(vRow, mLockTypeFieldName);
            // Every Lock built from a row gets -1 as its fourth constructor argument, the same
            // value getLock uses.
            vResult.add(new Lock(vLockOwner, vLockName, vLockType, -1, vLockObjectKey, vLockedOn));
        }

        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Retrieved all locks in [").append((System.currentTimeMillis() - vStart) / 1000)
                    .append("] seconds").toString());
        return vResult;
    }

    /**
     * Statement building and its "Trying to save" log come from saveLockTransacted. This method
     * submits the batch and then logs the total time.
     */
    public void saveLock(Lock pLock) throws LockException {
        long vStart = System.currentTimeMillis();
        DBLayer vDBLayer = mAC.getDBLayer(mAppName);
        vDBLayer.submitTransaction(saveLockTransacted(pLock));
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Saved lock [").append(pLock.getLockName()).append("], lock owner [").append(
                pLock.getLockOwner()).append("] in [").append((System.currentTimeMillis() - vStart) / 1000).append(
                "] seconds").toString());
    }

    /**
     * Unlike the remove batches, this one carries XLayerProperties requesting JDBC serializable
     * isolation for the insert.
     */
    public SQLBatch saveLockTransacted(Lock pLock) throws LockException {
        long vStart = System.currentTimeMillis();
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Trying to save lock [").append(pLock.getLockName()).append("], lock owner [")
                    .append(pLock.getLockOwner()).append("]....").toString());
        SQLBatch vSQLBatch = new SQLBatch(true, mDBPool, new XLayerProperties(true, Connection.TRANSACTION_SERIALIZABLE));
        // Column order in the insert must match the five values: name, key string, owner, type
        // boxed as Integer, and locked-on date. Reordering one list without the other would store
        // values in the wrong columns. A null key fails at toString() before any SQL runs.
        vSQLBatch.addSQLStatement(new SQLStatement(new StringBuffer().append("insert into ").append(mTableName).append(
            " (").append(mNameFieldName).append(",").append(mObjectKeyFieldName).append(",").append(mOwnerFieldName)
                .append(",").append(mLockTypeFieldName).append(",").append(mLockedOnFieldName).append(") values (?,?,?,?,?)")
                .toString(), new Object[] { pLock.getLockName(), pLock.getLockedObjectKey().toString(),
            pLock.getLockOwner(), new Integer(pLock.getLockType()), pLock.getLockedOn() }, false));
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Returned batch for saving of lock [").append(pLock.getLockName()).append(
                "], lock owner [").append(pLock.getLockOwner()).append("] in [").append(
                (System.currentTimeMillis() - vStart) / 1000).append("] seconds").toString());
        return vSQLBatch;
    }

    /**
     * Succeeds only when exactly one row matches the name and key string. Otherwise it throws
     * LockException, so callers that merely want to test for a lock should use isLockActive.
     */
    public Lock getLock(String pLockName, Object pLockedObjectKey) throws LockException {
        long vStart = System.currentTimeMillis();
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Trying to get lock [").append(pLockName).append("], lock object key [").append(
                pLockedObjectKey).append("]....").toString());
        DBLayer vDBLayer = mAC.getDBLayer(mAppName);
        List vRes =
            vDBLayer.queryDatabase(new StringBuffer().append("select * from ").append(mTableName).append(" where ")
                .append(mNameFieldName).append(" = ? and ").append(mObjectKeyFieldName).append(" = ?").toString(),
                new Object[] { pLockName, pLockedObjectKey.toString() }, mDBPool);
        // Zero rows means the lock is absent. This is reported as an exception rather than a null
        // return.
        if (vRes.size() <= 0) {
            throw new LockException(new StringBuffer().append("The lock [").append(pLockName).append(
                "] for lock object key [").append(pLockedObjectKey).append("] does not exist in the lock area")
                    .toString());
        }

        // More than one row for the same name and key is treated as an error. Nothing in the
        // insert path shown prevents such duplicates.
        if (vRes.size() > 1) {
            throw new LockException(new StringBuffer().append("The lock [").append(pLockName).append(
                "] for lock object key [").append(pLockedObjectKey).append("] was found multiple times in the system. ")
                    .append("The current version of JavaConfig does not support this. This is a bug").toString());
        }
        // The row is mapped to a Lock with the same column reads as retrieveAllLocks, so both
        // methods build equivalent Lock objects from a row.
        Map vRow = (Map) vRes.get(0);
        Date vLockedOn = MapUtils.getMapValueAsSQLTimestamp(vRow, mLockedOnFieldName);
        String vLockName = MapUtils.getMapValueAsString(vRow, mNameFieldName, true);
        String vLockObjectKey = MapUtils.getMapValueAsString(vRow, mObjectKeyFieldName, true);
        String vLockOwner = MapUtils.getMapValueAsString(vRow, mOwnerFieldName, true);
        int vLockType = MapUtils.getMapValueAsInteger(vRow, mLockTypeFieldName);
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_JAVACONFIG,
            new StringBuffer().append("Retrieved lock [").append(pLockName).append("], lock object key [").append(
                pLockedObjectKey).append("] in [").append((System.currentTimeMillis() - vStart) / 1000).append(
                "] seconds").toString());
        return new Lock(vLockOwner, vLockName, vLockType, -1, vLockObjectKey, vLockedOn);
    }

    /**
     * Checks only whether a matching row exists, by the same name and key-string lookup as
     * getLock. It does not fetch or validate the row's contents.
     */
    public boolean isLockActive(String pLockName, Object pLockedObjectKey) throws LockException {
        try {
            long vStart = System.currentTimeMillis();
            BasicLogger.getBasicLogger().debug(
                mLogger,
                LMS.OWNER_JAVACONFIG,
                new StringBuffer().append("Trying to check whether lock is active [").append(pLockName).append(
                    "], lock object key [").append(pLockedObjectKey).append("]....").toString());
            DBLayer vDBLayer = mAC.getDBLayer(mAppName);
            List vRes =
                vDBLayer.queryDatabase(new StringBuffer().append("select * from ").append(mTableName).append(" where ")
                    .append(mNameFieldName).append(" = ? and ").append(mObjectKeyFieldName).append(" = ?").toString(),
                    new Object[] { pLockName, pLockedObjectKey.toString() }, mDBPool);
            // Any row count above zero means active. Two duplicate rows therefore return true
            // here, whereas getLock would throw for the same data.
            boolean vActive = vRes.size() > 0;
            BasicLogger.getBasicLogger().debug(
                mLogger,
                LMS.OWNER_JAVACONFIG,
                new StringBuffer().append("Lock [").append(pLockName).append("], key [").append(pLockedObjectKey)
                        .append("] is active: ").append(vActive).append(" in [").append(
                            (System.currentTimeMillis() - vStart) / 1000).append("] seconds").toString());
            return vActive;
        }
        catch (ConfigurationException e) {
            throw new LockException(new StringBuffer().append("Could not locate bean factory: ").append(e.getMessage())
                    .toString(), e);
        }
        catch (ApplicationContextLocatorException e) {
            throw new LockException(new StringBuffer().append("Could not locate bean factory: ").append(e.getMessage())
                    .toString(), e);
        }
        catch (JNDIException e) {
            throw new LockException(new StringBuffer().append("JNDI Error: ").append(e.getMessage()).toString(), e);
        }
    }

}
