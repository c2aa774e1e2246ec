package net.za.pwnconsulting.javaconfig.utils.time;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.support.ApplicationContext;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.utils.Pair;
import net.za.pwnconsulting.javaconfig.utils.Utils;

/**
 * This class is a variant of the <code>CronTimerTask</code> which:
 * <ul><li>persists its state, next scheduled date and last run date in a database table, and</li>
 * <li>skips execution when the task is already running on another node of the cluster</li>
 * </ul>
 */

public abstract class HACronTimerTask extends CronTimerTask {

	// ***********************************************************************************************************************************************
	// * Attributes
	// ***********************************************************************************************************************************************

	// constants
	private final static String DB_KEY_STATE = "ha_cron_timer_task_state";

	private final static String DB_KEY_NEXTSCHEDULEDDATE = "ha_cron_timer_task_nextscheduleddate";

	private final static String DB_KEY_LASTRUNDATE = "ha_cron_timer_task_lastrundate";

	private final static String DB_DATE_PATTERN = "yyyy-MM-dd HH:mm";

	// configuration items
	protected ApplicationContext mAC;

	private String mAppName;

	private String mDBPool;

	private boolean mUnassignedKeyState;

	private boolean mUnassignedKeyNextScheduledDate;

	private boolean mUnassignedKeyLastRunDate;

	// derived
	private String mTableName;

	private String mValueFieldName;

	private String mKeyFieldName;

	protected String mTaskName;

	private String mCurrentTimer;

	private boolean mInitialized;

	// HA settings
	private Comparable mOwnNodeName;

	// configuration parameter names
	public final static String DB_NAME_TABLE = "DBStateTableName";
	public final static String DB_NAME_VALUE_FIELD = "DBStateValueFieldName";
	public final static String DB_NAME_KEY_FIELD = "DBStateKeyFieldName";

	// ***********************************************************************************************************************************************
	// * Operations
	// ***********************************************************************************************************************************************

	/**
	 * Constructor.
	 * <br>The supplied application name should be a &quot;live&quot; or instantiated one, ie. it has been accessed and its configuration
	 * is available in local mode.
	 *
	 * @param pOwnNodeName this node's name (or IP address - ie. any unique identifier for this node in the cluster)
	 */
	protected HACronTimerTask(String pDBPool, String pAppName, Comparable pOwnNodeName) throws CrontabException {
		super();
		if (pOwnNodeName==null)
			throw new CrontabException("The own node name parameter is mandatory");
		mAppName = pAppName;
		mDBPool = pDBPool;
		mInitialized = false;
		mOwnNodeName = pOwnNodeName;
	}

	/**
	 * Returns a list of pairs representing all the nodes in the cluster: the node name and the port number
	 * (as a string) the nodes are using to contact each other.
	 */
	public abstract List getClusterNodeNames() throws CrontabException;

	protected final void execute() throws CrontabException {
		List vClusterNodeNames = getClusterNodeNames();
		if (vClusterNodeNames!=null && vClusterNodeNames.size()>0) {
			boolean vTaskRunning = false;
			// iterate through all the other nodes
			for (int i=0; i<vClusterNodeNames.size(); i++) {
				Pair vNodeName = (Pair)vClusterNodeNames.get(i);
				if (vNodeName!=null && !(((Comparable)vNodeName.getValue1()).compareTo(mOwnNodeName)==0) && isTaskRunningOnNode((Comparable)vNodeName.getValue1(), Utils.getInt((String)vNodeName.getValue2()), mTaskName)) {
					vTaskRunning = true;
					break;
				}
				// otherwise it's ok to assume this task is NOT running on other node
			}
			// if no other node is running the task, it's safe to continue
			if (!vTaskRunning) {
				// flag the task as really running while safeExecute runs
				mReallyRunning = true;
				try {
					safeExecute();
				} finally {
					mReallyRunning = false;
				}
			}
			// otherwise we just skip execution
			return;
		}
		// no cluster nodes known: run directly
		safeExecute();
	}

	/**
	 * Returns true if the specified cron task is running on the specified node.
	 *
	 * @throws ClusterNodeCheckIndeterminateException if it could not be determined whether the task is running on the node
	 */
	protected abstract boolean isTaskRunningOnNode(Comparable pNodeName, int pPortNumber, String pTaskName) throws CrontabException, ClusterNodeCheckIndeterminateException;

	protected abstract void safeExecute() throws CrontabException;

	/**
	 * Initializes this instance of the class.
	 * <br>Loads the persisted state, next scheduled date and last run date of the task from the database.
	 */
	public void init(String pTaskName) throws CrontabException {

		if (mInitialized) throw new CrontabException(new StringBuffer("HACronTimerTask [").append(pTaskName).append("] object already initialized").toString());

		try {
			mTaskName = pTaskName;

			mCurrentTimer = new StringBuffer("_").append(pTaskName).toString();

			mAC = new ApplicationContextLocator().getApplicationContext();

			DBLayer vDBLayer = mAC.getDBLayer(mAppName);

			Map vRow;
			SimpleDateFormat vSDF;
			Calendar vDate;

			mTableName = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_TABLE);
			mValueFieldName = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_VALUE_FIELD);
			mKeyFieldName = mAC.getBasicConfiguration(mAppName).getSettings().getParameterByName(DB_NAME_KEY_FIELD);

			// check state value
			List vRes = vDBLayer.queryDatabase(new StringBuffer("select ").append(mValueFieldName).append(" from ").append(mTableName).append(" where ").append(mKeyFieldName).append(" = ?").toString(), new Object[] {new StringBuffer(DB_KEY_STATE).append(mCurrentTimer).toString()}, mDBPool);

			if (vRes.size()>1) throw new CrontabException(new StringBuffer("Inconsistent state table in database [").append(mDBPool).append("], more than one value found for key [").append(DB_KEY_STATE).append("]").toString());

			if (vRes.size()==1) {
				vRow = (Map)vRes.get(0);
				int vState = Utils.getInt((String)vRow.get(mValueFieldName));
				// a stored state 2 is restored as 4; states 1 and 3 are reset to 0
				if (vState==2) {
					vState = 4;
				}
				super.setState((vState==1 || vState==3)?0:vState);
				mUnassignedKeyState = false;
			} else mUnassignedKeyState = true;

			// check next scheduled date
			vRes = vDBLayer.queryDatabase(new StringBuffer("select ").append(mValueFieldName).append(" from ").append(mTableName).append(" where ").append(mKeyFieldName).append(" = ?").toString(), new Object[] {new StringBuffer(DB_KEY_NEXTSCHEDULEDDATE).append(mCurrentTimer).toString()}, mDBPool);

			if (vRes.size()>1) throw new CrontabException(new StringBuffer("Inconsistent state table in database [").append(mDBPool).append("], more than one value found for key [").append(DB_KEY_NEXTSCHEDULEDDATE).append("]").toString());

			if (vRes.size()==1) {
				vRow = (Map)vRes.get(0);
				vSDF = new SimpleDateFormat(DB_DATE_PATTERN);
				vDate = new GregorianCalendar();
				vDate.setTime(vSDF.parse((String)vRow.get(mValueFieldName)));
				super.setNextScheduledDate(vDate);
				mUnassignedKeyNextScheduledDate = false;
			} else mUnassignedKeyNextScheduledDate = true;

			// check last run date
			vRes = vDBLayer.queryDatabase(new StringBuffer("select ").append(mValueFieldName).append(" from ").append(mTableName).append(" where ").append(mKeyFieldName).append(" = ?").toString(), new Object[] {new StringBuffer(DB_KEY_LASTRUNDATE).append(mCurrentTimer).toString()}, mDBPool);

			if (vRes.size()>1) throw new CrontabException(new StringBuffer("Inconsistent state table in database [").append(mDBPool).append("], more than one value found for key [").append(DB_KEY_LASTRUNDATE).append("]").toString());

			if (vRes.size()==1) {
				vRow = (Map)vRes.get(0);
				vSDF = new SimpleDateFormat(DB_DATE_PATTERN);
				vDate = new GregorianCalendar();
				vDate.setTime(vSDF.parse((String)vRow.get(mValueFieldName)));
				super.setLastRunDate(vDate);
				mUnassignedKeyLastRunDate = false;
			} else mUnassignedKeyLastRunDate = true;

			mInitialized = true;
		} catch (Exception e) {
			throw new CrontabException(new StringBuffer("Error instantiating the HACronTimerTask: ").append(e.getMessage()).toString(), e);
		}
	}

	protected final void setState(int pState) throws CrontabException {
		if (!mInitialized) throw new CrontabException("HACronTimerTask not yet initialized");
		try {
			super.setState(pState);

			DBLayer vDBLayer = mAC.getDBLayer(mAppName);

			String vSQL = "";
			List vParams = new ArrayList();

			if (mUnassignedKeyState) {
				vSQL = new StringBuffer("insert into ").append(mTableName).append(" (").append(mKeyFieldName).append(",").append(mValueFieldName).append(") values (?,?)").toString();
				vParams.add(new StringBuffer(DB_KEY_STATE).append(mCurrentTimer).toString());
				vParams.add(Integer.toString(pState));
			} else {
				vSQL = new StringBuffer("update ").append(mTableName).append(" set ").append(mValueFieldName).append(" = ? where ").append(mKeyFieldName).append(" = ?").toString();
				vParams.add(Integer.toString(pState));
				vParams.add(new StringBuffer(DB_KEY_STATE).append(mCurrentTimer).toString());
			}

			vDBLayer.submitTransaction(new SQLStatement(vSQL, vParams.toArray(), false), mDBPool);

			mUnassignedKeyState = false;
		} catch (Exception e) {
			throw new CrontabException(new StringBuffer("Error saving the state: ").append(e.getMessage()).toString(), e);
		}
	}

	protected final void setNextScheduledDate(Calendar pNextScheduledDate) throws CrontabException {
		if (!mInitialized) throw new CrontabException("HACronTimerTask not yet initialized");
		try {
			super.setNextScheduledDate(pNextScheduledDate);

			DBLayer vDBLayer = mAC.getDBLayer(mAppName);

			String vSQL = "";
			List vParams = new ArrayList();

			if (mUnassignedKeyNextScheduledDate) {
				vSQL = new StringBuffer("insert into ").append(mTableName).append(" (").append(mKeyFieldName).append(",").append(mValueFieldName).append(") values (?,?)").toString();
				vParams.add(new StringBuffer(DB_KEY_NEXTSCHEDULEDDATE).append(mCurrentTimer).toString());
				SimpleDateFormat vSDF = new SimpleDateFormat(DB_DATE_PATTERN);
				vParams.add(vSDF.format(pNextScheduledDate.getTime()));
			} else {
				vSQL = new StringBuffer("update ").append(mTableName).append(" set ").append(mValueFieldName).append(" = ? where ").append(mKeyFieldName).append(" = ?").toString();
				SimpleDateFormat vSDF = new SimpleDateFormat(DB_DATE_PATTERN);
				vParams.add(vSDF.format(pNextScheduledDate.getTime()));
				vParams.add(new StringBuffer(DB_KEY_NEXTSCHEDULEDDATE).append(mCurrentTimer).toString());
			}

			vDBLayer.submitTransaction(new SQLStatement(vSQL, vParams.toArray(), false), mDBPool);

			mUnassignedKeyNextScheduledDate = false;
		} catch (Exception e) {
			throw new CrontabException(new StringBuffer("Error saving the next scheduled date: ").append(e.getMessage()).toString(), e);
		}
	}

	protected final void setLastRunDate(Calendar pLastRunDate) throws CrontabException {
		if (!mInitialized) throw new CrontabException("HACronTimerTask not yet initialized");
		try {
			super.setLastRunDate(pLastRunDate);

			DBLayer vDBLayer = mAC.getDBLayer(mAppName);

			String vSQL = "";
			List vParams = new ArrayList();

			if (mUnassignedKeyLastRunDate) {
				vSQL = new StringBuffer("insert into ").append(mTableName).append(" (").append(mKeyFieldName).append(",").append(mValueFieldName).append(") values (?,?)").toString();
				vParams.add(new StringBuffer(DB_KEY_LASTRUNDATE).append(mCurrentTimer).toString());
				SimpleDateFormat vSDF = new SimpleDateFormat(DB_DATE_PATTERN);
				vParams.add(vSDF.format(pLastRunDate.getTime()));
			} else {
				vSQL = new StringBuffer("update ").append(mTableName).append(" set ").append(mValueFieldName).append(" = ? where ").append(mKeyFieldName).append(" = ?").toString();
				SimpleDateFormat vSDF = new SimpleDateFormat(DB_DATE_PATTERN);
				vParams.add(vSDF.format(pLastRunDate.getTime()));
				vParams.add(new StringBuffer(DB_KEY_LASTRUNDATE).append(mCurrentTimer).toString());
			}

			vDBLayer.submitTransaction(new SQLStatement(vSQL, vParams.toArray(), false), mDBPool);

			mUnassignedKeyLastRunDate = false;
		} catch (Exception e) {
			throw new CrontabException(new StringBuffer("Error saving the last run date: ").append(e.getMessage()).toString(), e);
		}
	}

}
