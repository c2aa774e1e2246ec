package net.za.pwnconsulting.javaconfig.beans;

/**
 * Collects the rejected values of a bean population; handed in by the caller of
 * BeanFactory.populateBean
 */
public interface Errors {

	/**
	 * Reject the value of a field
	 * @param pField the (nested) property name, e.g. outer.inner.value
	 * @param pErrorCode the error code
	 * @param pMessage why the value was rejected
	 */
	public void rejectValue(String pField,String pErrorCode,String pMessage);
}
