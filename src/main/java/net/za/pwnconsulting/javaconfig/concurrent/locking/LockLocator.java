package net.za.pwnconsulting.javaconfig.concurrent.locking;

import java.util.List;

import net.za.pwnconsulting.dblayer.trans.SQLBatch;

public interface LockLocator {

	/**
	 * Persists the lock to the datastore
	 * @param pLock
	 * @throws LockException 
	 */
	public void saveLock(Lock pLock) throws LockException;

	/**
	 * Persists the lock to the datastore in a transaction
	 * @param pLock
	 * @throws LockException 
	 */
	public SQLBatch saveLockTransacted(Lock pLock) throws LockException;

	/**
	 * Removes the lock from the datastore
	 * @param pLockName
	 * @param pLockedObjectKey
	 * @throws LockException 
	 */
	public void removeLock(String pLockName, Object pLockedObjectKey) throws LockException;

	/**
	 * Removes the lock from the datastore in a transaction
	 * @param pLockName
	 * @param pLockedObjectKey
	 * @throws LockException 
	 */
	public SQLBatch removeLockTransacted(String pLockName, Object pLockedObjectKey) throws LockException;
	
	/**
	 * Returns the lock from the datastore for the name
	 * @param pLockName
	 * @param pLockedObjectKey
	 * @return
	 * @throws LockException 
	 */
	public Lock getLock(String pLockName, Object pLockedObjectKey) throws LockException;
	
	/**
	 * Returns true if a lock exists for that object
	 * @param pLockedObjectKey
	 * @return
	 * @throws LockException 
	 */
	public boolean isLockActive(String pLockName, Object pLockedObjectKey) throws LockException;
	
	/**
	 * Removes all locks owned by the pLockOwner for the given lock name
	 * @param pLockOwner
	 * @throws LockException 
	 */	
	public void removeAllLocksOwnedBy(String pLockOwner, String pLockName) throws LockException;

	/**
	 * Removes all locks owned by the pLockOwner
	 * @param pLockOwner
	 * @throws LockException 
	 */	
	public void removeAllLocksOwnedBy(String pLockOwner) throws LockException;
	
	/**
	 * Removes all locks
	 * @throws LockException 
	 */	
	public void removeAllLocks() throws LockException;
	
	/**
	 * Retrieves all locks from the datastore
	 * @return a List of Lock objects
	 * @throws LockException 
	 */
	public List retrieveAllLocks() throws LockException;
	
}
