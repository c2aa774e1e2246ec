package net.za.pwnconsulting.javaconfig.utils.time;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.apache.log4j.Logger;

/**
 * A task that a CronTimer runs when its crontab entry is due.
 * <br>States: 0 new, 1 scheduled, 2 running, 3 cancelled, 4 to be resumed.
 * <br>Scheduling types: 1 immediate (a missed schedule is run once, at the next check),
 * 2 catch-up (every missed schedule is run).
 */
public abstract class CronTimerTask implements Runnable
{
    /**
     * Our logger
     */
    protected final Logger mLogger = Logger.getLogger (this.getClass ().getName ());

    /**
     * The scheduling type, 1 (immediate) unless a subclass sets 2 (catch-up)
     */
    protected int mSchedulingType = 1;

    /**
     * True while execute() runs
     */
    protected volatile boolean mReallyRunning = false;

    private volatile int mState = 0;
    private CrontabEntry mCrontabEntry;
    private Calendar mNextScheduledDate;
    private Calendar mLastRunDate;
    private volatile Thread mThread;

    /**
     * The work of the task
     * @throws CrontabException When the work fails
     */
    protected abstract void execute () throws CrontabException;

    /**
     * Mark the task running, record the run date, execute it, then
     * mark it scheduled again unless it was cancelled meanwhile
     */
    public void run ()
    {
        mThread = Thread.currentThread ();
        try
        {
            setState (2);
            setLastRunDate (new GregorianCalendar ());
            mReallyRunning = true;
            execute ();
        } catch (CrontabException pException)
        {
            BasicLogger.getBasicLogger ().error (mLogger, LMS.OWNER_JAVACONFIG, "Task [" + getClass ().getName () + "] failed: " + pException.getMessage (), pException);
        } finally
        {
            mReallyRunning = false;
            mThread = null;
            try
            {
                if (mState != 3)
                {
                    setState (1);
                }
            } catch (CrontabException pException)
            {
                BasicLogger.getBasicLogger ().error (mLogger, LMS.OWNER_JAVACONFIG, "Task [" + getClass ().getName () + "] could not be rescheduled: " + pException.getMessage (), pException);
            }
        }
    }

    /**
     * Ask a running task to stop: its thread is interrupted
     */
    public void requestTermination ()
    {
        Thread vThread = mThread;
        if (vThread != null)
        {
            vThread.interrupt ();
        }
    }

    /**
     * Cancel the task: it will not be run again
     * @throws CrontabException When the state can not be saved
     */
    public void cancel () throws CrontabException
    {
        setState (3);
    }

    /**
     * Is the task not running ?
     */
    public boolean isTerminated ()
    {
        return (mState != 2);
    }

    /**
     * Is the task's work executing at this instant ?
     */
    public boolean isReallyRunning ()
    {
        return mReallyRunning;
    }

    public int getState ()
    {
        return mState;
    }

    protected void setState (int pState) throws CrontabException
    {
        mState = pState;
    }

    public int getSchedulingType ()
    {
        return mSchedulingType;
    }

    public CrontabEntry getCrontabEntry ()
    {
        return mCrontabEntry;
    }

    void setCrontabEntry (CrontabEntry pCrontabEntry)
    {
        mCrontabEntry = pCrontabEntry;
    }

    public Calendar getNextScheduledDate ()
    {
        return mNextScheduledDate;
    }

    protected void setNextScheduledDate (Calendar pNextScheduledDate) throws CrontabException
    {
        mNextScheduledDate = pNextScheduledDate;
    }

    public Calendar getLastRunDate ()
    {
        return mLastRunDate;
    }

    protected void setLastRunDate (Calendar pLastRunDate) throws CrontabException
    {
        mLastRunDate = pLastRunDate;
    }
}
