package net.za.pwnconsulting.javaconfig.concurrent.locking;

/**
 * The lock is active where it must not be, or not active where it must be
 */
public class LockActiveException extends LockException {

	public LockActiveException(String pMessage) {
		super(pMessage);
	}
}
