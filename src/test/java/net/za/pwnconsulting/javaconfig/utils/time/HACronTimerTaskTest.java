/*
 * Tests HACronTimerTask, whose state, next date and last run date persist by task name and are
 * read back by a new instance with that name. Nightly replaces the cluster node list and the check
 * for a task running on another node with fields the test sets, and counts calls to safeExecute. A
 * task left at state 2 is read back as 4 and then runs as soon as it is scheduled, and run skips
 * safeExecute when another node reports the task running. Each test boots the application context
 * from /app.xml first.
 */
package net.za.pwnconsulting.javaconfig.utils.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.za.pwnconsulting.javaconfig.TestSupport;
import net.za.pwnconsulting.javaconfig.utils.Pair;

import org.junit.Before;
import org.junit.Test;

public class HACronTimerTaskTest {

    static class Nightly extends HACronTimerTask {
        /**
         * Each element is a Pair of node name and port as text.
         */
        final List mNodes = new ArrayList();
        final List mChecked = new ArrayList();
        boolean mOtherRunning = false;
        volatile int mRuns = 0;

        Nightly(String pTaskName) throws CrontabException {
            super("test", "TestApp", "node1");
            init(pTaskName);
        }

        public List getClusterNodeNames() {
            return mNodes;
        }

        /**
         * Records each node asked as name:port:task, so the test can see which nodes were checked.
         */
        protected boolean isTaskRunningOnNode(Comparable pNodeName, int pPortNumber, String pTaskName) {
            mChecked.add(pNodeName + ":" + pPortNumber + ":" + pTaskName);
            return mOtherRunning;
        }

        protected void safeExecute() {
            mRuns++;
        }
    }

    @Before
    public void boot() {
        TestSupport.boot("/app.xml");
    }

    @Test
    public void persistsStateAndDates() throws Exception {
        // A name with no stored record starts at state 0 with no next date.
        Nightly vTask = new Nightly("nightly");
        assertEquals(0, vTask.getState());
        assertNull(vTask.getNextScheduledDate());

        Calendar vNext = CrontabEntryTest.at("2026-12-19 02:00");
        // The seconds that at adds are cleared, so the stored dates fall on whole minutes.
        vNext.set(Calendar.SECOND, 0);
        Calendar vLastRun = CrontabEntryTest.at("2026-12-18 02:00");
        vLastRun.set(Calendar.SECOND, 0);
        vTask.setNextScheduledDate(vNext);
        vTask.setLastRunDate(vLastRun);
        // The state passes through 1 to 2; a new instance with the same name then reads back 4 and
        // both dates, while a different name still starts at 0.
        vTask.setState(1);
        vTask.setState(2);

        Nightly vAgain = new Nightly("nightly");
        // a task that was running is to be resumed
        assertEquals(4, vAgain.getState());
        assertEquals(vNext.getTime(), vAgain.getNextScheduledDate().getTime());
        assertEquals(vLastRun.getTime(), vAgain.getLastRunDate().getTime());
        assertEquals(0, new Nightly("other").getState());

        // a resumed task runs as soon as it is scheduled
        CronTimer vTimer = new CronTimer();
        // Polls up to about 5 seconds for the single run of the resumed task.
        vTimer.schedule(vAgain, "0 2 * * *");
        for (int i = 0; i < 100 && vAgain.mRuns == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, vAgain.mRuns);
        vTimer.shutdown();
        // cancelled by the shutdown: a new instance starts afresh
        assertEquals(0, new Nightly("nightly").getState());

        try {
            // init on an instance already initialised throws CrontabException with "already
            // initialized" in its message.
            vAgain.init("nightly");
            fail();
        } catch (CrontabException e) {
            assertTrue(e.getMessage().contains("already initialized"));
        }
    }

    @Test
    public void skipsTaskRunningOnAnotherNode() throws Exception {
        Nightly vTask = new Nightly("report");
        // node1 is this task's own node from the constructor, and only node2 is checked, so the
        // task never asks about itself; the port text "7002" reaches the check as a number.
        vTask.mNodes.add(new Pair("node1", "7001"));
        vTask.mNodes.add(new Pair("node2", "7002"));
        vTask.mOtherRunning = true;
        // Another node reports the task running, so safeExecute is skipped.
        vTask.run();
        assertEquals(0, vTask.mRuns);
        assertEquals("[node2:7002:report]", vTask.mChecked.toString());

        vTask.mOtherRunning = false;
        vTask.run();
        assertEquals(1, vTask.mRuns);
        // With no other nodes to ask, the task runs, and its state is 1 afterwards.
        vTask.mNodes.clear();
        vTask.run();
        assertEquals(2, vTask.mRuns);
        assertEquals(1, vTask.getState());
    }
}
