package net.za.pwnconsulting.javaconfig.concurrent.locking;

import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

/**
 * Picks the lock locator for the application: locks in a database table when
 * its settings name the lock table (J2EELockLocator.DB_NAME_TABLE), else locks in memory
 */
public class LockLocatorFactory {

	private LockLocatorFactory() {}

	public static LockLocator getLockLocator() throws ConfigurationException {
		ApplicationContextLocator vACL = new ApplicationContextLocator();
		if (vACL.getApplicationContext().getBasicConfiguration(vACL.getApplicationName()).getSettings().existsParameterByName(J2EELockLocator.DB_NAME_TABLE)) {
			return new J2EELockLocator();
		}
		return new J2SELockLocator();
	}
}
