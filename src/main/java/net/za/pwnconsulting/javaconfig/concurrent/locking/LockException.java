package net.za.pwnconsulting.javaconfig.concurrent.locking;

/**
 * A lock could not be acquired, found or released
 */
public class LockException extends Exception {

	public LockException(String pMessage) {
		super(pMessage);
	}

	public LockException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
