package net.za.pwnconsulting.javaconfig.utils.time;

import java.util.Calendar;

import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;

/**
 * Runs a catch-up task (scheduling type 2) that is behind schedule: once for the
 * schedule that was due, then once for every further schedule up to the given time.
 */
class CatchupThread extends Thread
{
    private CronTimerTask mTask;
    private Calendar mNow;
    private volatile boolean mTerminated = false;

    CatchupThread (CronTimerTask pTask, Calendar pNow)
    {
        mTask = pTask;
        mNow = pNow;
    }

    public void run ()
    {
        try
        {
            mTask.run ();
            while (!mTask.getNextScheduledDate ().after (mNow) && (mTask.getState () != 3))
            {
                Calendar vDate = (Calendar)mTask.getNextScheduledDate ().clone ();
                vDate.add (Calendar.MINUTE, 1);
                mTask.setNextScheduledDate (mTask.getCrontabEntry ().getNextScheduledDate (vDate));
                mTask.run ();
            }
        } catch (CrontabException pException)
        {
            BasicLogger.getBasicLogger ().error (mTask.mLogger, LMS.OWNER_JAVACONFIG, "Catch-up of task [" + mTask.getClass ().getName () + "] failed: " + pException.getMessage (), pException);
        } finally
        {
            mTerminated = true;
        }
    }

    /**
     * Has the catch-up finished ?
     */
    boolean isTerminated ()
    {
        return mTerminated;
    }
}
