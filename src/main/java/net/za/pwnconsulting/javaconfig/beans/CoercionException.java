package net.za.pwnconsulting.javaconfig.beans;

/**
 * A string could not be coerced into the desired type
 */
public class CoercionException extends Exception {

	public CoercionException(String pMessage) {
		super(pMessage);
	}

	public CoercionException(String pMessage,Throwable pCause) {
		super(pMessage,pCause);
	}
}
