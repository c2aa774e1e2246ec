package net.za.pwnconsulting.javaconfig.beans;

/**
 * A bean held in the BeanFactory's cache, with the name and compatible class it is cached under
 */
public class BeanWrapper {
	private String  mBeanName;
	private Object  mBean;
	private Class   mCompatibleClass;
	private boolean mSingleton;

	public BeanWrapper(String pBeanName,Object pBean,Class pCompatibleClass,boolean pSingleton) {
		mBeanName        = pBeanName;
		mBean            = pBean;
		mCompatibleClass = pCompatibleClass;
		mSingleton       = pSingleton;
	}

	/**
	 * The cache key of a bean name and compatible class
	 */
	public static String getBeanDefinition(String pBeanName,Class pCompatibleClass) {
		return new StringBuffer().append(pBeanName).append("|").append(pCompatibleClass.getName()).toString();
	}

	public String getBeanDefinition() {
		return getBeanDefinition(mBeanName,mCompatibleClass);
	}

	public Object getBean() {
		return mBean;
	}

	public String toString() {
		return new StringBuffer().append("Bean [").append(getBeanDefinition()).append("], class [").append(mBean.getClass().getName())
								 .append("], singleton [").append(mSingleton).append("]").toString();
	}
}
