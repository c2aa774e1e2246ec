/*
 * Keeps locks in memory as named beans of an application bean factory, with no database
 * transaction behind them. Each saved Lock is copied into a bean named "LOCK_MANAGER_" plus the
 * lock name, "_" and the object key. A pair of the owner and "name_key" is also appended to a
 * shared list bean named "LOCK_MANAGER_ACTIVELIST". Lookups by name and key go straight to the
 * lock bean, while the bulk removals and the listing walk the active list and derive each lock
 * bean's name from the pair's second value. The two transacted operations are refused with an
 * unchecked exception, and factory failures are rewrapped as LockException with the cause kept.
 */
package net.za.pwnconsulting.javaconfig.concurrent.locking;

import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.javaconfig.beans.BeanFactory;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;
import net.za.pwnconsulting.javaconfig.utils.Pair;

public class J2SELockLocator implements LockLocator {

	/**
	 * Bean factory resolved once by the constructor for the current application name; every method
	 * reads and writes lock beans and the active list through it.
	 */
	private BeanFactory mBeanFactory;

	public J2SELockLocator() {
		ApplicationContextLocator vApplicationContextLocator = new ApplicationContextLocator();
		mBeanFactory = vApplicationContextLocator.getApplicationContext().getDBLayerBeanFactory(vApplicationContextLocator.getApplicationName());
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#removeLockTransacted(java.lang.String, java.lang.Object)
	 */
	public SQLBatch removeLockTransacted(String pLockName, Object pLockedObjectKey) throws LockException {
		// UnsupportedOperationException is unchecked, so callers catching only LockException will
		// not intercept it.
		throw new UnsupportedOperationException("Method not applicable for J2SE");	
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#removeLock(java.lang.String, java.lang.Object)
	 */
	public synchronized void removeLock(String pLockName, Object pLockedObjectKey) throws LockException {
		try {
			// The bean name joins name and key with an underscore, using the key's string form;
			// for name "ORDER" and key 42 it is "LOCK_MANAGER_ORDER_42".
			mBeanFactory.removeBean("LOCK_MANAGER_"+pLockName+"_"+pLockedObjectKey,Lock.class);
			List vLockList = (List)mBeanFactory.getBean("LOCK_MANAGER_ACTIVELIST",List.class);
			for (int i=0;i<vLockList.size();i++) {
				Pair vPair = (Pair)vLockList.get(i);
				// The pair's second value is built by saveLock from the same name and key, so
				// "ORDER_42" matches every entry saved for that lock, whichever owner holds it.
				if (vPair.getValue2().equals(pLockName+"_"+pLockedObjectKey)) {
					// Stepping i back after a removal makes the loop look again at the slot the
					// next element has shifted into; with [A, B] and A removed at 0, i returns to
					// 0 and B is still checked.
					vLockList.remove(i--);
				}
			}
		}
		catch (ConfigurationException e) {
			// Each checked factory failure becomes a LockException carrying the original exception
			// as its cause.
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (ApplicationContextLocatorException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (BeanFactoryException e) {
			throw new LockException("Could not locate bean in the bean factory: "+e.getMessage(),e);
		}
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#removeAllLocksOwnedBy(java.lang.String, java.lang.String)
	 */
	public synchronized void removeAllLocksOwnedBy(String pLockOwner, String pLockName) throws LockException {
		try {
			// When no active list is registered there is nothing to remove, and the method returns
			// without further factory calls.
			if (mBeanFactory.findBean("LOCK_MANAGER_ACTIVELIST",
									List.class,
									null)) {
				List vLockList = (List)mBeanFactory.getBean("LOCK_MANAGER_ACTIVELIST",List.class);
				for (int i=0;i<vLockList.size();i++) {
					Pair vPair = (Pair)vLockList.get(i);
					// The owner test runs first and && short-circuits, so a lock bean is fetched
					// only for this owner's entries, and the lock name stored in that bean decides
					// the match.
					if (vPair.getValue1().equals(pLockOwner)&&((Lock)mBeanFactory.getBean("LOCK_MANAGER_"+vPair.getValue2(),Lock.class)).getLockName().equals(pLockName)) {
						// The bean under the name derived from the pair goes first, then the pair
						// itself, keeping the list and the beans in step.
						mBeanFactory.removeBean("LOCK_MANAGER_"+vPair.getValue2(),Lock.class);
						vLockList.remove(i--);
					}
				}
			}
		}
		catch (ConfigurationException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (ApplicationContextLocatorException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (BeanFactoryException e) {
			throw new LockException("Could not remove bean in the bean factory: "+e.getMessage(),e);
		}
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#removeAllLocksOwnedBy(java.lang.String)
	 */
	public synchronized void removeAllLocksOwnedBy(String pLockOwner) throws LockException {
		try {
			if (mBeanFactory.findBean("LOCK_MANAGER_ACTIVELIST",
									List.class,
									null)) {
				List vLockList = (List)mBeanFactory.getBean("LOCK_MANAGER_ACTIVELIST",List.class);
				for (int i=0;i<vLockList.size();i++) {
					Pair vPair = (Pair)vLockList.get(i);
					// Every entry whose first value equals the owner is removed, whatever its lock
					// name.
					if (vPair.getValue1().equals(pLockOwner)) {
						mBeanFactory.removeBean("LOCK_MANAGER_"+vPair.getValue2(),Lock.class);
						vLockList.remove(i--);
					}
				}
			}
		}
		catch (ConfigurationException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (ApplicationContextLocatorException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (BeanFactoryException e) {
			throw new LockException("Could not locate bean in the bean factory: "+e.getMessage(),e);
		}
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#removeAllLocks()
	 */
	public synchronized void removeAllLocks() throws LockException {
		try {
			if (mBeanFactory.findBean("LOCK_MANAGER_ACTIVELIST",
									List.class,
									null)) {
				List vLockList = (List)mBeanFactory.getBean("LOCK_MANAGER_ACTIVELIST",List.class);
				for (int i=0;i<vLockList.size();i++) {
					Pair vPair = (Pair)vLockList.get(i);
					mBeanFactory.removeBean("LOCK_MANAGER_"+vPair.getValue2(),Lock.class);
					// Every entry is removed and i-- keeps the index at 0, so the loop drains the
					// list from the front until its size is 0.
					vLockList.remove(i--);
				}
			}
		}
		catch (ConfigurationException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (ApplicationContextLocatorException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (BeanFactoryException e) {
			throw new LockException("Could not locate bean in the bean factory: "+e.getMessage(),e);
		}
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#retrieveAllLocks()
	 */
	public synchronized List retrieveAllLocks() throws LockException {
		try {
			// A fresh list is returned, so an empty result means that no active list is registered
			// or that it holds no entries.
			List vRes = new ArrayList();
			if (mBeanFactory.findBean("LOCK_MANAGER_ACTIVELIST",
									List.class,
									null)) {
				List vLockList = (List)mBeanFactory.getBean("LOCK_MANAGER_ACTIVELIST",List.class);
				for (int i=0;i<vLockList.size();i++) {
					Pair vPair = (Pair)vLockList.get(i);
					// Each lock is fetched by the name derived from its pair, so results follow
					// the active list's order.
					vRes.add(mBeanFactory.getBean("LOCK_MANAGER_"+vPair.getValue2(),Lock.class));
				}
			}
			return vRes;
		}
		catch (ConfigurationException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (ApplicationContextLocatorException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (BeanFactoryException e) {
			throw new LockException("Could not locate bean in the bean factory: "+e.getMessage(),e);
		}
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#saveLock(net.za.pwnconsulting.javaconfig.concurrent.locking.Lock)
	 */
	public synchronized void saveLock(Lock pLock) throws LockException {
		try {
			// The factory returns a Lock bean under the derived name, and pLock's six fields are
			// then copied into it one by one.
			Lock vLock = (Lock)mBeanFactory.createBean("LOCK_MANAGER_"+pLock.getLockName()+"_"+pLock.getLockedObjectKey(),Lock.class.getName(),Lock.class,true);
			// The active list is requested as an ArrayList bean under the shared name; the new
			// pair is appended to whatever list this call returns.
			List vLockList = (List)mBeanFactory.createBean("LOCK_MANAGER_ACTIVELIST",ArrayList.class.getName(),List.class,true);
			vLock.setLockGranularity(pLock.getLockGranularity());
			vLock.setLockOwner(pLock.getLockOwner());
			vLock.setLockName(pLock.getLockName());
			vLock.setLockType(pLock.getLockType());
			vLock.setLockedObjectKey(pLock.getLockedObjectKey());
			vLock.setLockedOn(pLock.getLockedOn());
			// Owner first, "name_key" second, the form the removal and listing methods read back;
			// owner "u1", name "ORDER" and key 42 give ("u1", "ORDER_42").
			vLockList.add(new Pair(pLock.getLockOwner(),pLock.getLockName()+"_"+pLock.getLockedObjectKey()));
		}
		catch (ConfigurationException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (ApplicationContextLocatorException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (BeanFactoryException e) {
			throw new LockException("Could not save bean in the bean factory: "+e.getMessage(),e);
		}
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#saveLockTransacted(net.za.pwnconsulting.javaconfig.concurrent.locking.Lock)
	 */
	public SQLBatch saveLockTransacted(Lock pLock) throws LockException {
		throw new UnsupportedOperationException("Method not applicable for J2SE");	
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#getLock(java.lang.String, java.lang.Object)
	 */
	public Lock getLock(String pLockName, Object pLockedObjectKey) throws LockException {
		try {
			// Reads the bean directly by its derived name without consulting the active list.
			Lock vLock = (Lock)mBeanFactory.getBean("LOCK_MANAGER_"+pLockName+"_"+pLockedObjectKey,Lock.class);
			return vLock;
		}
		catch (ConfigurationException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (ApplicationContextLocatorException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (BeanFactoryException e) {
			throw new LockException("Could not locate bean in the bean factory: "+e.getMessage(),e);
		}
	}

	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.javaconfig.concurrent.locking.LockLocator#isLockActive(java.lang.String, java.lang.Object)
	 */
	public boolean isLockActive(String pLockName, Object pLockedObjectKey) throws LockException {
		try {
			// Active means a Lock bean is registered under the derived name; the active list is
			// not consulted.
			return mBeanFactory.findBean("LOCK_MANAGER_"+pLockName+"_"+pLockedObjectKey,Lock.class,null);
		}
		catch (ConfigurationException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (ApplicationContextLocatorException e) {
			throw new LockException("Could not locate bean factory: "+e.getMessage(),e);
		}
		catch (BeanFactoryException e) {
			throw new LockException("Could not locate bean in the bean factory: "+e.getMessage(),e);
		}
	}

}
