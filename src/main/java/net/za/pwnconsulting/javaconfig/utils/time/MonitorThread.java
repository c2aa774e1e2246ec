package net.za.pwnconsulting.javaconfig.utils.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;

/**
 * Background thread that monitors whether scheduled tasks are due for execution and starts them.
 * <br>When it terminates, it cancels all tasks of its {@linkplain CronTimer} via {@linkplain CronTimer#cancelAll()}.
 */
class MonitorThread extends Thread {

	// ***********************************************************************************************************************************************
	// * Attributes
	// ***********************************************************************************************************************************************

	private volatile boolean mTerminated = false;

	private CronTimer mCronTimer;

	// catch-up threads per task
	private Map mCatchupThreadList;

	// Indicates whether this monitor thread is currently running
	private volatile boolean mRunning = false;

	// ***********************************************************************************************************************************************
	// * Operations
	// ***********************************************************************************************************************************************

	/**
	 * Constructor.
	 */
	MonitorThread(CronTimer pCronTimer) {
		mCronTimer = pCronTimer;
		mCatchupThreadList = new HashMap();
	}

	public void run() {

		// set running flag
		mRunning = true;

		// wait until interrupted before starting to monitor
		try {sleep(Long.MAX_VALUE);} catch (InterruptedException e1) {}

		// run
		BasicLogger.getBasicLogger().debug(mCronTimer.mLogger, LMS.OWNER_JAVACONFIG, "Running in background monitor thread...");
		try {
			while (!mTerminated) {
				// check the time and start threads where necessary
				Calendar vNow = new GregorianCalendar();
				// lock the queue while we are looking in it
				synchronized (mCronTimer.mQueue) {
					for (int i=0; i<mCronTimer.mQueue.size(); i++) {
						CronTimerTask vST = (CronTimerTask)mCronTimer.mQueue.get(i);
						if (vST.getState()==4 || ((vST.getNextScheduledDate().before(vNow) || vST.getNextScheduledDate().equals(vNow))) && vST.getState()==1) {
							BasicLogger.getBasicLogger().debug(mCronTimer.mLogger, LMS.OWNER_JAVACONFIG, new StringBuffer("Running task [").append(vST.getClass().getName()).append("]...").toString());
							executeTask(vST, vNow);
						}
					}
				}

				Thread.sleep(45000L);
			}
		} catch (Exception e) {
			String vMsg = new StringBuffer("Background monitor thread got exception: ").append(e.getMessage()).append(". Dying...").toString();
			if (e instanceof InterruptedException) {
				BasicLogger.getBasicLogger().warn(mCronTimer.mLogger, LMS.OWNER_JAVACONFIG, vMsg);
			} else {
				BasicLogger.getBasicLogger().error(mCronTimer.mLogger, LMS.OWNER_JAVACONFIG, vMsg);
			}
			// set terminated just in case, and call the enclosing CronTimer death method
			mTerminated = true;
			mCronTimer.onMonitorThreadDeath(e, vMsg);
		}

		// cancel all pending tasks before dying
		try {
			mCronTimer.cancelAll();
		} catch (CrontabException e) {
			BasicLogger.getBasicLogger().error(mCronTimer.mLogger, LMS.OWNER_JAVACONFIG, new StringBuffer("Background monitor thread cannot cancel scheduled tasks: ").append(e.getMessage()).toString());
		}

		// reset running flag
		mRunning = false;

	}

	/**
	 * Runs the task.
	 */
	private void executeTask(CronTimerTask pTask, Calendar pNow) throws CrontabException {

		// determine which date to use to retrieve the next scheduled task from
		Calendar vDate = null;
		if (pTask.getSchedulingType()==1) {
			// immediate: work on a copy, pNow is the monitor loop's own time
			vDate = (Calendar)pNow.clone();
		} else if (pTask.getSchedulingType()==2) {
			// catch-up to schedule: use the next scheduled date
			vDate = pTask.getNextScheduledDate();
		} else throw new CrontabException("Scheduling type was not specified for timer task [".concat(pTask.getClass().getName()).concat("]"));

		// compute and save the following scheduled date now
		vDate.add(Calendar.MINUTE, 1);
		pTask.setNextScheduledDate(pTask.getCrontabEntry().getNextScheduledDate(vDate));

		// clean up residual catch-up thread
		if (mCatchupThreadList.containsKey(pTask) && ((CatchupThread)mCatchupThreadList.get(pTask)).isTerminated()) {
			mCatchupThreadList.remove(pTask);
		}

		// run the task in a new thread, unless a scheduling type 2 task is behind schedule;
		// then a single catch-up thread handles it
		Thread vT;
		if (!(pTask.getNextScheduledDate().before(pNow) || pTask.getNextScheduledDate().equals(vDate)) || pTask.getSchedulingType()!=2) {
			// execute immediately
			vT = new Thread(pTask);
			vT.start();
		} else {
			// start a catch-up thread only if none is currently doing the catch-up
			if (!mCatchupThreadList.containsKey(pTask)) {
				CatchupThread vCT = new CatchupThread(pTask, pNow);
				mCatchupThreadList.put(pTask, vCT); vCT.start();
			}
		}

	}

	/**
	 * Sets the termination flag to the specified value.
	 * <br>This will also cause the monitor thread to be interrupted if it is sleeping.
	 */
	public void setTerminated(boolean pTerminated) {
		mTerminated = pTerminated;
		interrupt();
	}

	/**
	 * Returns true if this thread is dying (or dead, if <code>isAlive()</code> returns false).
	 */
	public boolean isTerminated() {return mTerminated;}

	/**
	 * Returns true if this thread is currently running.
	 */
	public boolean isRunning() {return mRunning;}

}
