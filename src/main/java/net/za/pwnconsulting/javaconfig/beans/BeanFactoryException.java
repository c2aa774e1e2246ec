package net.za.pwnconsulting.javaconfig.beans;

/**
 * The BeanFactory could not create, find or populate a bean
 */
public class BeanFactoryException extends Exception {

	public BeanFactoryException(String pMessage) {
		super(pMessage);
	}

	public BeanFactoryException(String pMessage,Throwable pCause) {
		super(pMessage,pCause);
	}
}
