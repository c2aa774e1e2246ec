/*
 * Manages named locks, each identified by a lock name plus a locked object key, by delegating
 * every check, save and removal to the LockLocator that LockLocatorFactory supplies on each call.
 * The acquire methods check first that no active lock exists for the name and key, then save a new
 * Lock stamped with the current time. The transacted variants append the locator's SQL statements
 * to the caller's SQLBatch instead of storing the lock here. ConfigurationException raised while
 * obtaining or using the locator is rethrown as LockException with the cause kept.
 */
package net.za.pwnconsulting.javaconfig.concurrent.locking;

import java.util.Date;
import java.util.List;

import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

/**
 * Concrete implementation to handle obtaining and releasing of locks
 */
public class LockManager
{
  /**
   Acquire a lock, saving it directly
   */
  public synchronized void acquireLock(String pLockOwner,
                                       String pLockName,
                                       int pLockType,
                                       int pLockGranularity,
                                       Object pLockedObjectKey)
    throws LockException,
           LockActiveException
  {
    // The whole method is synchronized, so on one LockManager instance the active check and the
    // save cannot interleave with another synchronized acquire.
    try {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      // Refuse if the lock is already active
      if (vLocator.isLockActive(pLockName,pLockedObjectKey)) {
        // A second acquire for the same name and key is refused rather than replacing the existing
        // lock, so the caller must release it first.
        throw new LockActiveException("Could not acquire lock ["+pLockName+"] as it is already active");
      }

      // Otherwise, save a new lock
      vLocator.saveLock(new Lock(pLockOwner,pLockName, pLockType, pLockGranularity, pLockedObjectKey, new Date()));
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not acquire lock because: "+ce.getMessage(),ce);
    }
  }

  /**
   Acquire a lock so that it can be transacted with a SQL Transaction
   */
  public synchronized void acquireLockTransacted(String pLockOwner,
                                                 String pLockName,
                                                 int pLockType,
                                                 int pLockGranularity,
                                                 Object pLockedObjectKey,
                                                 SQLBatch pSQLBatch)
    throws LockException, LockActiveException
  {
    // Passes false for pForce, so this overload always refuses a name and key that is already
    // active.
    acquireLockTransacted( pLockOwner, pLockName, pLockType, pLockGranularity, pLockedObjectKey, pSQLBatch,
                           false);
  }

  /**
   Acquire a lock so that it can be transacted with a SQL Transaction
   @param pForce If set to TRUE, does not check for an existing lock
   */
  public synchronized void acquireLockTransacted(String pLockOwner,
                                                 String pLockName,
                                                 int pLockType,
                                                 int pLockGranularity,
                                                 Object pLockedObjectKey,
                                                 SQLBatch pSQLBatch,
                                                 boolean pForce)
    throws LockException, LockActiveException
  {
    // Nothing is stored by this method itself; the lock takes effect only through the statements
    // the caller later runs from pSQLBatch.
    try {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      // Refuse if the lock is already active, unless forced
      if (!pForce && vLocator.isLockActive(pLockName,pLockedObjectKey)) {
        throw new LockActiveException("Could not acquire lock ["+pLockName+"], key ["+pLockedObjectKey+"] as it is already active");
      }

      // Otherwise, save a new lock
      pSQLBatch.addAllSQLStatements(vLocator.saveLockTransacted(new Lock(pLockOwner,pLockName, pLockType, pLockGranularity, pLockedObjectKey, new Date())));
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not acquire lock because: "+ce.getMessage(),ce);
    }
  }

  /**
   Test whether a lock is active
   */
  public boolean isLockActive(String pLockName,Object pLockedObjectKey)
    throws LockException
  {
    // Unlike the other methods, any Exception is wrapped here, not only ConfigurationException, so
    // callers see LockException for unchecked failures as well.
    try {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      return (vLocator.isLockActive(pLockName,pLockedObjectKey));
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not test lock because: "+ce.getMessage(),ce);
    }
    catch (Exception e)
    {
      throw new LockException("Could not test lock because: "+e.getMessage(),e);
    }
  }

  /**
   Release a lock
   */
  public void releaseLock(String pLockName,Object pLockedObjectKey)
    throws LockException
  {
    // This method is not synchronized, so its check and removal are not serialized against the
    // synchronized acquire methods.
    try {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      // Releasing a lock that is not active is an error rather than a silent no-op.
      if (!vLocator.isLockActive(pLockName,pLockedObjectKey)) {
        throw new LockActiveException("Could not release lock ["+pLockName+"], key ["+pLockedObjectKey+"] as it is not active");
      }

      vLocator.removeLock(pLockName,pLockedObjectKey);
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not remove lock because: "+ce.getMessage(),ce);
    }
  }

  /**
   Transacted release of lock
   */
  public void releaseLockTransacted(String pLockName,Object pLockedObjectKey, SQLBatch pSQLBatch)
    throws LockException
  {
    try {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      // The active check runs against the locator immediately, while the removal statements are
      // only appended to pSQLBatch for the caller to run.
      if (!vLocator.isLockActive(pLockName,pLockedObjectKey)) {
        throw new LockActiveException("Could not release lock ["+pLockName+"], key ["+pLockedObjectKey+"] as it is not active");
      }

      pSQLBatch.addAllSQLStatements(vLocator.removeLockTransacted(pLockName,pLockedObjectKey));
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not remove lock because: "+ce.getMessage(),ce);
    }
  }

  /**
   Release all locks owned by a specific owner key
   */
  public void releaseAllLocksOwnedBy(String pLockOwnerKey, String pLockName)
    throws LockException
  {
    try
    {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      // Removal is narrowed to locks with this owner key and lock name; the one-argument overload
      // below removes by owner only.
      vLocator.removeAllLocksOwnedBy(pLockOwnerKey,pLockName);
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not remove locks because: "+ce.getMessage(),ce);
    }
  }

  /**
   * Removes every lock for the owner key regardless of lock name, and performs no active check
   * first, so an owner holding no locks raises no error here.
   */
  public void releaseAllLocksOwnedBy(String pLockOwnerKey)
    throws LockException
  {
    try
    {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      vLocator.removeAllLocksOwnedBy(pLockOwnerKey);
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not remove locks because: "+ce.getMessage(),ce);
    }
  }

  /**
   * Returns the locator's list as is, untyped, with no copying or filtering done here.
   */
  public List retrieveAllLocks()
    throws LockException
  {
    try
    {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      return (vLocator.retrieveAllLocks());
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not retrieve locks because: "+ce.getMessage(),ce);
    }
  }

  /**
   Release all locks whatever and wherever they are
   */
  public void releaseAllLocks()
    throws LockException
  {
    try
    {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      // Removes every lock for every owner and name, with no active check, so it can also be
      // called when nothing is locked.
      vLocator.removeAllLocks();
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not remove locks because: "+ce.getMessage(),ce);
    }
  }

  /**
   Retrieve a already obtained lock
   */
  public Lock getLock(String pLockName,Object pLockedObjectKey)
    throws LockException
  {
    try {
      LockLocator vLocator = LockLocatorFactory.getLockLocator();
      // A missing lock is reported with LockActiveException rather than a null return, so callers
      // can rely on a non-null result only as far as the locator gives one.
      if (!vLocator.isLockActive(pLockName,pLockedObjectKey)) {
        throw new LockActiveException("Could not locate lock ["+pLockName+"], key ["+pLockedObjectKey+"] as it is not active");
      }

      // The locator is fetched from the factory again instead of reusing vLocator, and no lock is
      // held between the check above and this lookup.
      return(LockLocatorFactory.getLockLocator().getLock(pLockName,pLockedObjectKey));
    }
    catch (ConfigurationException ce)
    {
      throw new LockException("Could not retrieve lock because: "+ce.getMessage(),ce);
    }
  }
}
