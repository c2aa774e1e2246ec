package net.za.pwnconsulting.javaconfig.utils.time;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.apache.log4j.Logger;

/**
 * A cron like timer.
 */
public class CronTimer
{
    /**
     * Our logger.
     * Use mLogger as a shortcut
     */
    protected final Logger mLogger = Logger.getLogger (this.getClass ().getName ());
    /**
     * An arraylist of CronTimerTask objects
     * This simple arraylist is not best of way for maintaining the tasks
     * but keep it simple stupid
     */
    List mQueue;

    /**
     * The list of event hooks
     */
    private List mEventHooks;

    /**
     * Our background monitor for the queue
     */
    private MonitorThread mBackgroundMonitor;

    /**
     * Constructor - initialises instance
     */
    public CronTimer ()
    {
        BasicLogger.getBasicLogger().info (mLogger, LMS.OWNER_JAVACONFIG, "Cron timer starting up...");
        mQueue = new ArrayList ();
        mEventHooks = new ArrayList ();
        mBackgroundMonitor = new MonitorThread (this);
        mBackgroundMonitor.start ();
        BasicLogger.getBasicLogger ().info (mLogger, LMS.OWNER_JAVACONFIG, "Cron timer started up, waiting on background monitor to start up...");
        // Wait until the MonitorThread is running
        boolean vRunning = false;
        while (!vRunning)
        {
            try
            {
                Thread.sleep (10);
                vRunning = mBackgroundMonitor.isRunning ();
                if (vRunning)
                {
                    mBackgroundMonitor.interrupt ();
                }
            } catch (InterruptedException pException)
            {
                mBackgroundMonitor.interrupt ();
            }
        }
        BasicLogger.getBasicLogger ().info (mLogger, LMS.OWNER_JAVACONFIG,
            "Cron timer started up, Background monitor " +
            (mBackgroundMonitor.isRunning () ? "started up" : "dead"));
    }

    /**
     * Take the timer offline and wait for the background monitor to finish
     */
    public void shutdown ()
    {
        mBackgroundMonitor.setTerminated (true);
        try { mBackgroundMonitor.join (); } catch (InterruptedException pException) { }
    }

    /**
     * Insert task into queue.
     * No sorting will be performed
     * @param pTask The task to schedule
     * @param pCrontabEntry The crontab entry
     * @throws CrontabException When our state is not kosher or we got a bum crontab entry
     */
    public void schedule (CronTimerTask pTask, String pCrontabEntry) throws CrontabException
    {
        synchronized (mQueue)
        {
            if (pTask == null)
            {
                throw new CrontabException ("Task was not specified");
            }
            if ((pTask.getState () != 0) && (pTask.getState () != 4))
            {
                throw new java.lang.IllegalStateException ("Task [" + pTask.getClass ().getName () + "] is not in the correct state because it is not a virgin task and not in need for being resumed");
            }
            if (!mBackgroundMonitor.isRunning ())
            {
                throw new java.lang.IllegalStateException ("Cannot schedule a task if the background monitor thread is not running");
            }
            boolean vNeedResuming = (pTask.getState () == 4);
            pTask.setCrontabEntry (new CrontabEntry (pCrontabEntry));
            pTask.setState (1);
            if (pTask.getNextScheduledDate () == null)
            {
                pTask.setNextScheduledDate (pTask.getCrontabEntry ().getNextScheduledDate (new GregorianCalendar ()));
            }
            mQueue.add (pTask);
            if (vNeedResuming)
            {
                executeImmediately (pTask);
            }
            BasicLogger.getBasicLogger ().debug (mLogger, LMS.OWNER_JAVACONFIG,
               "Scheduled task [" + pTask.getClass ().getName () + "] for execution on [" +
               pTask.getNextScheduledDate ().getTime ().toString () + "]");
        }
    }

    /**
     * Execute the supplied task immediately
     * @param pTask The task we like to execute now
     * @throws CrontabException When our state or the tasks state is not kosher
     */
    public void executeImmediately (CronTimerTask pTask) throws CrontabException
    {
        if (pTask.getState () != 2)
        {
            Thread vT = new Thread (pTask);
            vT.start ();
        }
    }

    /**
     * Terminate this tasks at some point
     * @param pTask The task we like to terminate
     * @throws CrontabException When our state or the tasks state is not kosher
     */
    public void stopImmediately (CronTimerTask pTask) throws CrontabException
    {
        if (pTask.getState () == 2)
        {
            pTask.requestTermination ();
        }
    }

    /**
     * Is this task running ?
     * @param pTask The task we'd like to enquire about
     * @throws CrontabException When our state or the tasks state is not kosher
     * @return TRUE or FALSE, depending on whether or not the task is running
     */
    public boolean isTaskRunning (CronTimerTask pTask) throws CrontabException
    {
        return (!pTask.isTerminated ());
    }

    /**
     * Is this task actually running at this instant in time ?
     * @param pTask The task we'd like to enquire about
     * @throws CrontabException When our state or the tasks state is not kosher
     * @return TRUE or FALSE, depending on whether or not the task is running
     */
    public boolean isTaskActuallyRunning (CronTimerTask pTask) throws CrontabException
    {
        return (pTask.isReallyRunning ());
    }

    /**
     * Cancel the task and remove it from the run queue.
     * @param pTask The task we'd like to cancel
     * @throws CrontabException When our state or the tasks state is not kosher
     */
    public void cancel (CronTimerTask pTask) throws CrontabException
    {
        if (!mBackgroundMonitor.isRunning ())
        {
            throw new java.lang.IllegalStateException ("Cannot cancel a task if the background monitor thread is not running");
        }

        synchronized (mQueue)
        {
            int vIndex = mQueue.indexOf (pTask);
            CronTimerTask vTask = (vIndex >= 0) ? (CronTimerTask)mQueue.get (vIndex) : null;
            if (vTask == null)
            {
                throw new CrontabException ("Could not find the task specified");
            }
            vTask.cancel ();
            mQueue.remove (vTask);
        }
        BasicLogger.getBasicLogger ().debug (mLogger, LMS.OWNER_JAVACONFIG,
            "Cancelled task [" + pTask.getClass ().getName () + "]");
    }

    /**
     * Cancel all the Tasks that we may have queued up
     * @throws CrontabException When we encounter a problem cancelling a task
     */
    public void cancelAll () throws CrontabException
    {
        synchronized (mQueue)
        {
            while (mQueue.size () > 0)
            {
                cancel ((CronTimerTask)mQueue.get (mQueue.size () - 1));
            }
        }
    }

    /**
     * Is the CronTimer running ?
     * @return TRUE or FALSE dependant on whether we are running or not
     */
    public boolean isAlive ()
    {
        return (mBackgroundMonitor.isAlive () && !mBackgroundMonitor.isTerminated ());
    }

    /**
     * Register an event hook
     * We will inform you of any major stuff that can go wrong
     *
     * @param pCTEH The event hook that will receive bad news about us
     */
    public void addEventHook (CronTimerEventHook pCTEH)
    {
        mEventHooks.add (pCTEH);
    }

    /**
     * Please inform all of our event hooks that one of our monitor threads has croaked it
     *
     * @param pException The exception that killed the monitor thread
     * @param pMessage The message we received when we died
     */
    void onMonitorThreadDeath (Exception pException, String pMessage)
    {
        for (int vX=0; vX<mEventHooks.size (); vX++)
        {
            CronTimerEventHook vCTEH = (CronTimerEventHook)mEventHooks.get (vX);
            vCTEH.onMonitorThreadDeath (pException, pMessage);
        }
    }
}
