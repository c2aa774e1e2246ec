/*
 * Runs one lock scenario against both lock stores, then checks locks queued in a database batch.
 * With an application registered without a database, LockLocatorFactory hands out the in-memory
 * J2SELockLocator; after TestSupport.boot registers one with an H2 pool it hands out the
 * table-backed J2EELockLocator. Which store the shared LockManager uses therefore follows from the
 * application context, so each test sets that up before touching locks.
 */
package net.za.pwnconsulting.javaconfig.concurrent.locking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.javaconfig.TestSupport;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

import org.junit.Test;

public class LockManagerTest {

    private final LockManager mLockManager = new LockManager();

    @Test
    public void locksInMemory() throws Exception {
        // The null DB layer is what leads the factory to the in-memory locator checked next.
        new ApplicationContextLocator().getApplicationContext().addApplication(
            TestSupport.load("version=\"2.0\" app_name=\"MemoryLocks\"", TestSupport.LOG4J, ""), null);
        assertTrue(LockLocatorFactory.getLockLocator() instanceof J2SELockLocator);
        exerciseLocks();
    }

    @Test
    public void locksInTable() throws Exception {
        TestSupport.boot("/app.xml");
        assertTrue(LockLocatorFactory.getLockLocator() instanceof J2EELockLocator);
        exerciseLocks();
    }

    @Test
    public void transactedLocksWaitForTheBatch() throws Exception {
        TestSupport.boot("/app.xml");
        // TestApp is the application name of /app.xml, which boot registered together with the H2
        // layer.
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("TestApp");

        SQLBatch vBatch = new SQLBatch(true, "test");
        // Acquiring only adds statements to the batch; nothing is visible until the batch is
        // submitted.
        mLockManager.acquireLockTransacted("alice", "Doc", Lock.LOCK_TYPE_UPDATE, Lock.LOCK_GRANULARITY_COARSE, "9", vBatch);
        assertFalse(mLockManager.isLockActive("Doc", "9"));
        vDBLayer.submitTransaction(vBatch);
        assertEquals(Lock.LOCK_TYPE_UPDATE, mLockManager.getLock("Doc", "9").getLockType());

        try {
            // The conflict with the queued and committed lock is found at queue time, before
            // anything is submitted.
            mLockManager.acquireLockTransacted("bob", "Doc", Lock.LOCK_TYPE_SHARED, Lock.LOCK_GRANULARITY_FINE, "9", new SQLBatch(true, "test"));
            fail();
        } catch (LockActiveException e) {
            // expected
        }
        // forced: no check, so the table now holds the lock twice
        vBatch = new SQLBatch(true, "test");
        mLockManager.acquireLockTransacted("bob", "Doc", Lock.LOCK_TYPE_SHARED, Lock.LOCK_GRANULARITY_FINE, "9", vBatch, true);
        vDBLayer.submitTransaction(vBatch);
        assertEquals(2, mLockManager.retrieveAllLocks().size());
        try {
            // With two rows for Doc 9, getLock refuses instead of picking one of them.
            mLockManager.getLock("Doc", "9");
            fail();
        } catch (LockException e) {
            assertTrue(e.getMessage().contains("multiple times"));
        }

        vBatch = new SQLBatch(true, "test");
        // Release is deferred the same way: the lock stays active until its batch runs.
        mLockManager.releaseLockTransacted("Doc", "9", vBatch);
        assertTrue(mLockManager.isLockActive("Doc", "9"));
        vDBLayer.submitTransaction(vBatch);
        assertFalse(mLockManager.isLockActive("Doc", "9"));
    }

    private void exerciseLocks() throws Exception {
        // Ids may be given as a String or an Integer; the Integer 2 is later found as "2".
        mLockManager.acquireLock("alice", "Doc", Lock.LOCK_TYPE_EXCLUSIVE, Lock.LOCK_GRANULARITY_FINE, "1");
        mLockManager.acquireLock("bob", "Doc", Lock.LOCK_TYPE_SHARED, Lock.LOCK_GRANULARITY_FINE, new Integer(2));
        mLockManager.acquireLock("bob", "Row", Lock.LOCK_TYPE_SHARED, Lock.LOCK_GRANULARITY_FINE, "1");
        mLockManager.acquireLock("bob", "Doc_Old", Lock.LOCK_TYPE_SHARED, Lock.LOCK_GRANULARITY_FINE, "7");
        assertTrue(mLockManager.isLockActive("Doc", "2"));
        assertFalse(mLockManager.isLockActive("Doc", "3"));

        Lock vLock = mLockManager.getLock("Doc", "1");
        assertEquals("alice", vLock.getLockOwner());
        assertEquals(Lock.LOCK_TYPE_EXCLUSIVE, vLock.getLockType());
        assertNotNull(vLock.getLockedOn());
        // Four locks on three names: Doc twice, Row and Doc_Old.
        assertEquals(4, mLockManager.retrieveAllLocks().size());
        try {
            // alice holds Doc 1 exclusive, so bob's shared request is refused.
            mLockManager.acquireLock("bob", "Doc", Lock.LOCK_TYPE_SHARED, Lock.LOCK_GRANULARITY_FINE, "1");
            fail();
        } catch (LockActiveException e) {
            // expected
        }

        // With a lock name given, only bob's locks under that exact name go; his Row lock stays.
        mLockManager.releaseAllLocksOwnedBy("bob", "Doc");
        assertFalse(mLockManager.isLockActive("Doc", "2"));
        assertTrue(mLockManager.isLockActive("Row", "1"));
        // a lock name that only begins with "Doc_" is another lock
        assertTrue(mLockManager.isLockActive("Doc_Old", "7"));

        mLockManager.releaseLock("Doc", "1");
        assertFalse(mLockManager.isLockActive("Doc", "1"));
        // Releasing or fetching a lock that is not held throws LockActiveException.
        try {
            mLockManager.releaseLock("Doc", "1");
            fail();
        } catch (LockActiveException e) {
            // expected
        }
        try {
            mLockManager.getLock("Doc", "1");
            fail();
        } catch (LockActiveException e) {
            // expected
        }

        mLockManager.acquireLock("alice", "Doc", Lock.LOCK_TYPE_EXCLUSIVE, Lock.LOCK_GRANULARITY_FINE, "1");
        // Without a name, all of bob's remaining locks go, leaving only alice's Doc 1.
        mLockManager.releaseAllLocksOwnedBy("bob");
        assertFalse(mLockManager.isLockActive("Row", "1"));
        assertEquals(1, mLockManager.retrieveAllLocks().size());
        mLockManager.releaseAllLocks();
        assertEquals(0, mLockManager.retrieveAllLocks().size());
    }
}
