package net.za.pwnconsulting.javaconfig.beans;

/**
 * A bean that the BeanFactory tells its bean name when it creates it
 */
public interface ReflectionBean {

	/**
	 * Set the name of this instance
	 */
	public void setName(String pName);

	/**
	 * Get the name of this instance
	 */
	public String getName();
}
