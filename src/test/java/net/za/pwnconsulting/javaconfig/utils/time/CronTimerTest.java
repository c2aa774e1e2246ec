/*
 * Tests CronTimer in real time. One test checks that its monitor thread starts a due task and that
 * later tasks wait; another starts, stops and cancels a task by hand and checks the monitor
 * thread's death hook and the queue after shutdown. A third checks that CatchupThread replays
 * every minute between a task's next date and a given end. Work counts runs and opens a latch on
 * its first start so tests wait on that rather than on fixed sleeps. States are checked as raw
 * numbers: 1 after scheduling and after a run ends, 3 after cancel.
 */
package net.za.pwnconsulting.javaconfig.utils.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CronTimerTest {

    /** Counts its runs and sleeps for the given time unless interrupted */
    static class Work extends CronTimerTask {
        /**
         * Opened on the first run, so a test can wait for the start with a timeout.
         */
        final CountDownLatch mStarted = new CountDownLatch(1);
        /**
         * Volatile because the timer's thread increments it and the test thread reads it.
         */
        volatile int mRuns = 0;
        private final long mSleep;

        Work(long pSleep) {
            mSleep = pSleep;
        }

        /**
         * stopImmediately interrupts the sleep, which ends the run early; the interrupt is not
         * re-raised.
         */
        protected void execute() {
            mRuns++;
            mStarted.countDown();
            try {
                Thread.sleep(mSleep);
            } catch (InterruptedException e) {
                // asked to stop
            }
        }
    }

    @Test
    public void monitorThreadRunsDueTask() throws Exception {
        CronTimer vTimer = new CronTimer();
        Work vWork = new Work(0);
        // "* * * * *" makes the task due every minute.
        vTimer.schedule(vWork, "* * * * *");
        assertEquals(1, vWork.getState());
        Work vLater = new Work(0);
        // Its next date is put 50 seconds ahead before scheduling, later than the monitor's first
        // check.
        Calendar vInFiftySeconds = new GregorianCalendar();
        vInFiftySeconds.add(Calendar.SECOND, 50);
        vLater.setNextScheduledDate(vInFiftySeconds);
        vTimer.schedule(vLater, "* * * * *");
        // the monitor checks the queue every 45 seconds
        assertTrue(vWork.mStarted.await(60, TimeUnit.SECONDS));
        // running vWork does not move the time of the check on, so vLater is not due yet
        Thread.sleep(1000);
        assertEquals(0, vLater.mRuns);
        // After the run the next date has moved on past the last run date.
        assertTrue(vWork.getNextScheduledDate().after(vWork.getLastRunDate()));
        vTimer.shutdown();
        // shutdown ends the monitor thread before it returns.
        assertFalse(vTimer.isAlive());
    }

    @Test
    public void runsStopsAndCancelsTasks() throws Exception {
        CronTimer vTimer = new CronTimer();
        final List vDeaths = new ArrayList();
        // The hook records a message each time the monitor thread dies; shutdown counts as one
        // such death.
        vTimer.addEventHook(new CronTimerEventHook() {
            public void onMonitorThreadDeath(Exception pException, String pMessage) {
                vDeaths.add(pMessage);
            }
        });
        // The long sleep keeps the run going until stopped, and "0 0 1 1 *" is due once a year, so
        // the monitor never starts it during the test.
        Work vWork = new Work(60000);
        vTimer.schedule(vWork, "0 0 1 1 *");
        assertFalse(vTimer.isTaskRunning(vWork));

        vTimer.executeImmediately(vWork);
        assertTrue(vWork.mStarted.await(5, TimeUnit.SECONDS));
        assertTrue(vTimer.isTaskActuallyRunning(vWork));
        assertTrue(vTimer.isTaskRunning(vWork));
        vTimer.stopImmediately(vWork);
        // Polls up to 100 times 50 ms, about 5 seconds, for the stop to take effect.
        for (int i = 0; i < 100 && vTimer.isTaskRunning(vWork); i++) {
            Thread.sleep(50);
        }
        assertFalse(vTimer.isTaskActuallyRunning(vWork));
        assertEquals(1, vWork.getState());
        assertNotNull(vWork.getLastRunDate());

        // After cancel the task leaves the queue: scheduling it again throws
        // IllegalStateException, and cancelling it again throws CrontabException.
        vTimer.cancel(vWork);
        assertEquals(3, vWork.getState());
        try {
            vTimer.schedule(vWork, "* * * * *");
            fail();
        } catch (IllegalStateException e) {
            // a cancelled task is not scheduled again
        }
        try {
            vTimer.cancel(vWork);
            fail();
        } catch (CrontabException e) {
            // no longer queued
        }
        try {
            vTimer.schedule(null, "* * * * *");
            fail();
        } catch (CrontabException e) {
            // expected
        }

        // A task still queued at shutdown must be removed from the queue, which is read directly
        // through mQueue.
        vTimer.schedule(new Work(0), "0 0 1 1 *");
        vTimer.shutdown();
        assertFalse(vTimer.isAlive());
        assertEquals(1, vDeaths.size());
        assertEquals(0, vTimer.mQueue.size());
    }

    @Test
    public void catchupRunsEveryMissedSchedule() throws Exception {
        Work vWork = new Work(0);
        vWork.mSchedulingType = 2;
        vWork.setCrontabEntry(new CrontabEntry("* * * * *"));
        // the monitor found 10:17 due and moved the next date on to 10:18
        vWork.setNextScheduledDate(CrontabEntryTest.at("2026-12-18 10:18"));
        // The end time is 10:20; the next date of 10:18 is where replay continues after the 10:17
        // run.
        CatchupThread vCatchup = new CatchupThread(vWork, CrontabEntryTest.at("2026-12-18 10:20"));
        vCatchup.start();
        vCatchup.join(5000);
        // The bounded join keeps a hang from blocking the test run; the thread must have finished.
        assertTrue(vCatchup.isTerminated());
        // 10:17, 10:18, 10:19 and 10:20
        assertEquals(4, vWork.mRuns);
        // The next date ends one minute past the last replayed minute.
        assertEquals(21, vWork.getNextScheduledDate().get(Calendar.MINUTE));
    }
}
