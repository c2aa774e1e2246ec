/*
 * Keeps a per-configuration cache of bean objects keyed by a definition built from a bean name and
 * a compatible class. It also creates beans by reflection from class names, handing each new bean
 * its name and the configuration when it implements the matching interface. A lookup goes straight
 * to the key when a name is given; otherwise it scans for the first cached bean assignable to the
 * compatible class and not to an optional excluded class. Separately, it fills an object's setters
 * from a map of string arrays, coercing them through the Coercions object built in init() and
 * recursing into nested beans for dotted keys, and it turns getters back into a map. shutdown()
 * drops the configuration and cache references.
 */
package net.za.pwnconsulting.javaconfig.beans;

import java.beans.Introspector;
import java.io.InvalidClassException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.Configuration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationAware;
import net.za.pwnconsulting.javaconfig.core.JavaConfigConstants;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.apache.log4j.Logger;

/**
 * <p>
 * Bean factory.
 * A BeanFactory instance is associated with a configuration object.
 * </p>
 */

public class BeanFactory {
	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger mLogger   = Logger.getLogger(getClass().getName());
	
	private Configuration mConfiguration;
	/**
	 * Maps BeanWrapper.getBeanDefinition keys to BeanWrapper values. Every method that reads or
	 * writes it, apart from shutdown, is synchronized on this factory.
	 */
	private Map             mBeanCache;
	/**
	 * Stays null until init() runs, and populateBean refuses to coerce values without it.
	 */
	private Coercions       mCoercions;
	private String          mBeanFactoryName;

    public BeanFactory(Configuration pConfiguration) {
		mConfiguration = pConfiguration;
		mBeanCache     = new HashMap();
		// The label holds only the configuration's class name, so two factories built over
		// configurations of the same class log under the same label.
		mBeanFactoryName = new StringBuffer().append("BF-").append(pConfiguration.getClass().getName()).toString();
	}
	
    public void init() {
		// The silent lookup result is handed to Coercions as is, even when the parameter is absent
		// from the settings.
		String vDateFormat = mConfiguration.getSettings().getParameterByNameSilent(JavaConfigConstants.DATETIME_FORMAT);

		mCoercions = new Coercions(vDateFormat);
	}
	
	/**
	 * Only logs the factory label before normal finalization.
	 */
	protected void finalize() throws Throwable {
		BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
					new StringBuffer().append("BeanFactory [").append(mBeanFactoryName)
					    			  .append("] - BeanFactory Destroyed.")
					    			  .toString());
		super.finalize();
	}
	
    /**
     * Shared by the public getBean overloads. A null name selects the class scan, and the
     * incompatible class only matters in that scan.
     */
    private Object getBean(String pBeanName,Class pCompatibleClass,Class pIncompatibleClass) throws BeanFactoryException {
		try {
			Object vBean = null;
			
			vBean = getBeanFromCache(pBeanName,pCompatibleClass,pIncompatibleClass);
			
			// AN EXCEPTION MUST BE THROWN BACK TO THE USER IF THE REQUESTED BEAN CAN NOT BE FOUND
			if(vBean == null) {
				// This throw is caught by the catch below and wrapped again. The caller therefore
				// sees the message prefixed with "Bean Factory Exception for bean [...]", with
				// this exception as the cause.
				throw new BeanFactoryException(new StringBuffer().append("Bean [").append(pBeanName == null ? "<<Singleton>>" : pBeanName).append("], [").append(pCompatibleClass.getName())
																 .append("] was not found in the bean cache").toString());
			}

			return vBean;
		} catch (Exception e) {
			throw new BeanFactoryException(new StringBuffer().append("Bean Factory Exception for bean [").append(pBeanName).append("]: ").append(e.getMessage()).toString(),e);
		}
	}
	
    /**
     * With a name, the lookup is an exact key match on name plus class.
     */
    public Object getBean(String pBeanName,Class pCompatibleClass) throws BeanFactoryException {
		return getBean(pBeanName,pCompatibleClass,null);
	}

	/**
	 * If several cached beans are assignable, which one comes back depends on HashMap iteration
	 * order.
	 */
	public Object getBean(Class pCompatibleClass) throws BeanFactoryException {
		return getBean(null,pCompatibleClass,null);
	}

	/**
	 * For example, asking for a compatible interface while excluding one subclass returns some
	 * other implementation from the cache, if there is one.
	 */
	public Object getBean(Class pCompatibleClass,Class pIncompatibleClass) throws BeanFactoryException {
		return getBean(null,pCompatibleClass,pIncompatibleClass);
	}
	
    /**
     * Unlike getBean, a miss returns false instead of throwing; only an exception raised during
     * the lookup becomes a BeanFactoryException.
     */
    public boolean findBean(String pBeanName,Class pCompatibleClass,Class pIncompatibleClass) throws BeanFactoryException {
		try {
			Object vBean = null;
			
			vBean = getBeanFromCache(pBeanName,pCompatibleClass,pIncompatibleClass);
			
			// RETURN TRUE IF BEAN WAS FOUND
			if(vBean != null) {
				return true;
			}

			return false;
		} catch (Exception e) {
			throw new BeanFactoryException(new StringBuffer().append("Bean Factory Exception: ").append(e.getMessage()).toString(),e);
		}
	}
	
    /**
     * Removing a bean that is not cached is not an error; it only logs a failed-removal debug
     * line.
     */
    private void removeBean(String pBeanName,Class pCompatibleClass,Class pIncompatibleClass) throws BeanFactoryException {
		try {
			removeBeanFromCache(pBeanName,pCompatibleClass,pIncompatibleClass);

		} catch (Exception e) {
			throw new BeanFactoryException(new StringBuffer().append("Bean Factory Exception for bean [").append(pBeanName == null ? "<<Singleton>>" : pBeanName).append("], [").append(pCompatibleClass.getName()).append("]: ").append(e.getMessage()).toString(),e);
		}
	}
	
    public void removeBean(String pBeanName,Class pCompatibleClass) throws BeanFactoryException {
		removeBean(pBeanName,pCompatibleClass,null);
	}

    public void removeBean(Class pCompatibleClass) throws BeanFactoryException {
		removeBean(null,pCompatibleClass,null);
	}
	
    /**
     * Removes at most one bean, the first compatible and non-excluded one in iteration order.
     */
    public void removeBean(Class pCompatibleClass,Class pIncompatibleClass) throws BeanFactoryException {
		removeBean(null,pCompatibleClass,pIncompatibleClass);
	}
	
    /**
     * Stores a caller-built object without instantiating anything. A put with the same name and
     * class replaces the earlier wrapper, so the last added bean wins.
     */
    public synchronized void addExistingBean(String pBeanName,Object pBean,Class pCompatibleClass,boolean pSingleton) throws BeanFactoryException {
		if(pBean == null) {
			throw new BeanFactoryException("Can not add a null bean to the cache");
		}
		
		try {
			BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
						new StringBuffer().append("BeanFactory [").append(mBeanFactoryName)
										  .append("] - addExistingBean called for bean name [").append(pBeanName)
										  .append("], class name [").append(pBean.getClass().getName())
										  .append("], compatible class [").append(pCompatibleClass.getName()).append("], singleton [").append(pSingleton).append("]").toString());
			// The wrapper's definition is also the map key, so the same name and class always land
			// on the same entry.
			BeanWrapper vWrappedBean = new BeanWrapper(pBeanName,pBean,pCompatibleClass,pSingleton);
			
			mBeanCache.put(vWrappedBean.getBeanDefinition(),vWrappedBean);
			
			BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
						new StringBuffer().append("BeanFactory [").append(mBeanFactoryName)
										  .append("] - New Bean [").append(vWrappedBean.getBeanDefinition())
										  .append("] was added to cache ").toString());
		} catch (Exception e) {
			throw new BeanFactoryException(new StringBuffer().append("Bean Factory Exception for bean [").append(pBeanName).append("]: ").append(e.getMessage()).toString(),e);
		}
	}

	
    /**
     * Returns the cached bean only when pSingleton is true and a bean is found. Otherwise it
     * builds a new one and overwrites the cache entry. For example, two calls with pSingleton
     * false return two distinct objects, and the cache then holds only the second.
     */
    public synchronized Object createBean(String pBeanName,String pClassName,Class pCompatibleClass,boolean pSingleton) throws BeanFactoryException {
		try {
			Object vBean = null;
			
			BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
						new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - createBean called for bean name [").append(pBeanName).append("], class name [").append(pClassName).append("], compatible class [").append(pCompatibleClass.getName()).append("], singleton [").append(pSingleton).append("]").toString());
			// CHECK TO SEE IF BEAN IS IN CACHE - USE OF CACHE CONTROLLED BY PSINGLETON
			vBean = getBeanFromCache(pBeanName,pCompatibleClass,null);
			if(vBean != null) {
				BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
							new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - Bean [").append(vBean.getClass().getName()).append("] retrieved from cache").toString());
			}

			// With a null name, the cache check is a class scan, so a singleton request may return
			// any compatible cached bean.
			if(vBean == null || pSingleton != true) {
				// NEED TO CREATE IT BECAUSE IT IS NOT IN THE CACHE OR NON-SINGLETON REQUESTED
				vBean = createUncachedBean(pBeanName,pClassName,pCompatibleClass);
				
				BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
							new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - New Bean was created").toString());
				BeanWrapper vWrappedBean = new BeanWrapper(pBeanName,vBean,pCompatibleClass,pSingleton);
				mBeanCache.put(vWrappedBean.getBeanDefinition(),vWrappedBean);
				
				BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
							new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - New Bean [").append(vWrappedBean.getBeanDefinition()).append("] was added to cache ").toString());
			} else {
				// Re-putting a fresh wrapper around the cached object refreshes the stored
				// singleton flag for this key.
				BeanWrapper vWrappedBean = new BeanWrapper(pBeanName,vBean,pCompatibleClass,pSingleton);
				mBeanCache.put(vWrappedBean.getBeanDefinition(),vWrappedBean);
				
				BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
							new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - Bean [").append(vWrappedBean.getBeanDefinition()).append("] was retrieved from cache, singleton = true, wrapper added").toString());
			}
				
			return vBean;
		} catch(BeanFactoryException e1) {
			// Rethrown unchanged so that failures from createUncachedBean are not wrapped a second
			// time.
			throw e1;
		} catch (Exception e) {
			throw new BeanFactoryException(new StringBuffer().append("Bean Factory Exception for bean [").append(pBeanName).append("]: ").append(e.getMessage()).toString(),e);
		}
	}
	
    /**
     * Builds a bean without touching the cache; createBean relies on this for both new singletons
     * and non-singletons.
     */
    public Object createUncachedBean(String pBeanName,String pClassName,Class pCompatibleClass) throws BeanFactoryException {
		try {
			BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
							new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - About to instantiate new bean of type [").append(pClassName).append("]").toString());
			Class  vClass      = Class.forName(pClassName);
			
			// The type check runs before instantiation, so a class of the wrong type is never
			// constructed.
			if(pCompatibleClass.isAssignableFrom(vClass) == false) {
				throw new InvalidClassException(new StringBuffer().append("Class requested is of type [").append(vClass.getName()).append("] and not the expected type [").append(pCompatibleClass.getName()).append("]").toString());
			}
			
			// Needs an accessible no-argument constructor. Instantiation failures fall into the
			// generic catch and are reported with the bean name.
			Object vBean   = vClass.newInstance();
			
			BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
							new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - New bean [").append(vClass.getName()).append("] instantiated").toString());
			// FIRST CHECK IF CLASS IMPLEMENTS THE REQUESTED BEAN INTERFACE -- HOW CAN THIS BE AUTOMATED????
			if(ReflectionBean.class.isAssignableFrom(vClass)) {
				((ReflectionBean)vBean).setName(pBeanName);
			}
		
			// INIT THE CONFIGURATION IF NECESSARY
			if(ConfigurationAware.class.isAssignableFrom(vClass)) {
				((ConfigurationAware)vBean).setConfiguration(mConfiguration);
			}
			
			return vBean;
		} catch (ClassNotFoundException e) {
			// A class-name typo is reported separately, naming both the class and the bean.
			throw new BeanFactoryException(new StringBuffer().append("Bean Factory Exception: The bean class specified [").append(pClassName).append("], [").append(pBeanName).append("] could not be located").toString(),e);
		} catch (Exception e) {
			throw new BeanFactoryException(new StringBuffer().append("Bean Factory Exception for bean [").append(pBeanName).append("]: ").append(e.getMessage()).toString(),e);
		}
	}
	
    /**
     * Returns null on a miss instead of throwing, so each caller decides whether a miss is an
     * error.
     */
    private synchronized Object getBeanFromCache(String pBeanName,Class pCompatibleClass,Class pIncompatibleClass) {
		BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
						new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - Trying to retrieve bean [").append(pBeanName == null ? "<<Singleton>>" : pBeanName).append("], [").append(pCompatibleClass.getName()).append("] from cache").toString());
		// GENERATE KEY FROM BEAN NAME AND COMPATIBLE CLASS
		if(pBeanName != null) {
			// A named lookup ignores pIncompatibleClass entirely.
			if(mBeanCache.containsKey(BeanWrapper.getBeanDefinition(pBeanName,pCompatibleClass))) {
				return ((BeanWrapper)mBeanCache.get(BeanWrapper.getBeanDefinition(pBeanName,pCompatibleClass))).getBean();
			}
		} else {
			// BEAN NAME NOT PROVIDED
			Iterator vI = mBeanCache.keySet().iterator();
			
			// Returns at the first match, so at most one bean is found even when several qualify.
			while(vI.hasNext()) {
				BeanWrapper vBW = (BeanWrapper)mBeanCache.get(vI.next());
				
				// CHECK FOR COMPATIBLE BEAN
				if(pCompatibleClass.isAssignableFrom(vBW.getBean().getClass())) {
					if(pIncompatibleClass == null) {
						// NO INCOMPATIBLE CLASS SPECIFIED - RETURN
						return vBW.getBean();
					} else {
						// For example, with compatible Object and incompatible String, a cached
						// String is skipped and the next non-String bean is returned.
						if(pIncompatibleClass.isAssignableFrom(vBW.getBean().getClass()) == false) {
							// INCOMPATIBLE CLASS SPECIFIED - NOT ASSIGNABLE FROM THIS CLASS - RETURN
							return vBW.getBean();
						}
					}
				}
			}
		}
		
		BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
						new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - Failed to retrieve bean [").append(pBeanName == null ? "<<Singleton>>" : pBeanName).append("], [").append(pCompatibleClass.getName()).append("] from cache").toString());
		// Reached on a miss in either branch.
		return null;
	}
	
	
    /**
     * Applies the same filter as the unnamed lookup but collects every match. The result is an
     * empty list when nothing matches, in HashMap order.
     */
    public synchronized List enumBeans(Class pCompatibleClass,Class pIncompatibleClass) throws BeanFactoryException {
		BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
						new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - Trying to enumerate all beans of type [").append(pCompatibleClass.getName()).append("] from cache").toString());
		List     vBeans = new ArrayList();
		Iterator vI     = mBeanCache.keySet().iterator();
			
		while(vI.hasNext()) {
			BeanWrapper vBW = (BeanWrapper)mBeanCache.get(vI.next());
				
			// CHECK FOR COMPATIBLE BEAN
			if(pCompatibleClass.isAssignableFrom(vBW.getBean().getClass())) {
				if(pIncompatibleClass == null) {
					// NO INCOMPATIBLE CLASS SPECIFIED - ADD
					vBeans.add(vBW.getBean());
				} else {
					if(pIncompatibleClass.isAssignableFrom(vBW.getBean().getClass()) == false) {
						// INCOMPATIBLE CLASS SPECIFIED - NOT ASSIGNABLE FROM THIS CLASS - ADD
						vBeans.add(vBW.getBean());
					}
				}
			}
		}
		
		BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
						new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - found [").append(vBeans.size()).append("] beans of type [").append(pCompatibleClass.getName()).append("] from cache").toString());
		return vBeans;
	}
	
	/**
	 * A null name removes the first match found by the scan; a name removes only the exact key.
	 */
	private synchronized void removeBeanFromCache(String pBeanName,Class pCompatibleClass,Class pIncompatibleClass) {
		BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
						new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - Trying to remove bean [").append(pBeanName == null ? "<<Singleton>>" : pBeanName).append("], [").append(pCompatibleClass.getName()).append("] from cache").toString());
		boolean vRemoved = false;
		
		if(pBeanName == null) {
			Iterator vI = mBeanCache.keySet().iterator();
			
			while(vI.hasNext()) {
				Object     vNext = vI.next();
				BeanWrapper vBW  = (BeanWrapper)mBeanCache.get(vNext);
				
				// CHECK FOR COMPATIBLE BEAN
				if(pCompatibleClass.isAssignableFrom(vBW.getBean().getClass())) {
					if(pIncompatibleClass == null) {
						// The break right after the removal matters: calling next() on this keySet
						// iterator after a direct map remove would throw
						// ConcurrentModificationException.
						mBeanCache.remove(vNext);
						vRemoved = true;
						break;
					} else {
						if(pIncompatibleClass.isAssignableFrom(vBW.getBean().getClass()) == false) {
							mBeanCache.remove(vNext);
							vRemoved = true;
							break;
						}
					}
				}
			}
		} else {
			// The key is rebuilt from name and class exactly as addExistingBean and createBean
			// store it.
			if(mBeanCache.containsKey(BeanWrapper.getBeanDefinition(pBeanName,pCompatibleClass))) {
				mBeanCache.remove(BeanWrapper.getBeanDefinition(pBeanName,pCompatibleClass));
				vRemoved = true;
			}
		}
		
        // A miss is logged at debug level and never raised to the caller.
        if(vRemoved == false) {
			BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
							new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - Failed to remove bean [").append(pBeanName == null ? "<<Singleton>>" : pBeanName).append("], [").append(pCompatibleClass.getName()).append("] from cache").toString());
		} else {
			BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
							new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - Removed bean [").append(pBeanName == null ? "<<Singleton>>" : pBeanName).append("], [").append(pCompatibleClass.getName()).append("] from cache").toString());
		}
	}
	
    /**
     * Starts with an empty prefix, so rejected top-level fields are reported by their plain
     * attribute names.
     */
    public void populateBean(Object pCommand,Map pValues,Errors pErrors) throws BeanFactoryException {
		populateBean(pCommand,pValues,pErrors,"");
	}
	
    /**
     * pValues must map attribute names to String arrays. Coercion failures go to pErrors and
     * population continues; any other failure stops it with a BeanFactoryException.
     */
    private void populateBean(Object pCommand,Map pValues,Errors pErrors,String pBaseBeanName) throws BeanFactoryException {
		try {
			// FIND ALL ATTRIBUTES OF THE COMMAND OBJECT
			Method[] vMethods = pCommand.getClass().getMethods();
			
			for(int i = 0;i < vMethods.length;i++) {
				Method vMethod = vMethods[i];
				
				// A method named just "set" is skipped because it has no attribute name.
				if(vMethod.getName().startsWith("set") && vMethod.getName().length() > 3) {
					// FOUND A SETTER - IS THERE A ATTRIBUTE NAME MATCH?
					String vAttributeName = vMethod.getName().substring(3);
					// For example, "setUserName" becomes "userName", while "setURL" stays "URL"
					// because decapitalize keeps names whose first two letters are uppercase.
					vAttributeName = Introspector.decapitalize(vAttributeName);
				
					if(pValues.containsKey(vAttributeName)) {
						// FOUND PARAMETER NAME MATCH
						String[] vParamValues = (String[])pValues.get(vAttributeName);
						Object      vValue       = null;
						Class   vDesiredParamType  = vMethod.getParameterTypes()[0];
						
						try {
							// A null or empty array leaves vValue null, and the setter is still
							// invoked with null.
							if(vParamValues != null && vParamValues.length >= 1) {
								if(mCoercions == null) {
									throw new BeanFactoryException("BeanFactory was not configured correctly - init() was not called as the Coercion object was not instantiated");
								}
								
								// One value and a non-List parameter take the scalar path. Two or
								// more values, or a List parameter, take the list path. For
								// example, {"5"} for an int setter becomes coerceString("5", int).
								if(vParamValues.length <= 1 && 
								  (List.class.isAssignableFrom(vDesiredParamType) == false)) {
									vValue = mCoercions.coerceString(vParamValues[0],vDesiredParamType);
								} else {
									// WANT A LIST, BUT HAVE TO MAKE SURE THAT THERE IS AN APPROPRIATE TYPE FOR IT
									try {
										// The element type defaults to String. For attribute
										// "tags", getField looks for a public field "TAGS_TYPE"
										// whose Class value replaces it.
										vDesiredParamType = String.class;
										
										// ELEMENT TYPE IS TAKEN FROM A PUBLIC <ATTRIBUTE>_TYPE FIELD OF CLASS TYPE
										Field vField = pCommand.getClass().getField(new StringBuffer().append(vAttributeName.toUpperCase()).append("_TYPE").toString());
									
										if(Class.class.isAssignableFrom(vField.getType())) {
											vDesiredParamType = (Class)vField.get(pCommand);
										}
									} catch(NoSuchFieldException e) {
										BasicLogger.getBasicLogger().warn(mLogger,LMS.OWNER_JAVACONFIG,
															new StringBuffer().append("No XXX_TYPE static field specified containing class type for contents of attribute [").append(vAttributeName).append("] - defaulting to [").append(String.class.getName()).append("]").toString());
									}
									
									// From here vDesiredParamType names the element type, so the
									// debug line below shows that type and not the setter's List.
									vValue = mCoercions.coerceStrings(vParamValues,vDesiredParamType);
								}
							}

							// TRACE OUTPUT
							if(BasicLogger.getBasicLogger().isDebugEnabled(mLogger)) {
								// TEST TO SEE WHETHER STRING OR BINARY DATA
								boolean vIsBinary = false;
								// SUBSTITUTE <<BINARY>> FOR BINARY DATA - CHARACTER BY CHARACTER COMPARISON
								if(vValue instanceof String && vValue != null) {
									// Only done when debug logging is on. getBytes uses the
									// platform default charset, and any value over 1024 bytes is
									// logged as binary without scanning.
									byte[] vBytes = ((String)vValue).getBytes();
									// THIS IS A HACK TO SPEED THINGS UP A LITTLE BIT
									// CHECK IF DATA GREATER THAN 1K - INDICATE THAT IT IS BINARY - NEVER LOG ANYTHING > 1K
									if(vBytes.length > 1024) {
										vIsBinary = true;
									} else {
										for(int vIndex = 0;vIndex < vBytes.length;vIndex++) {
											// NEGATIVE BYTES (OUTSIDE ASCII) DIFFER FROM THEIR CHAR CONVERSION
											if(vBytes[vIndex] != ((char)vBytes[vIndex])) {
												vIsBinary = true;
												break;
											}
										}
									}
								}
								BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
												new StringBuffer().append("Calling [").append(pCommand.getClass()).append("].[").append(vMethod.getName()).append("] with param type [").append(vDesiredParamType.getName()).append("] and value [").append(vIsBinary ? "<<BINARY>>" : vValue).append("]").toString());
							}

							// Setter exceptions arrive wrapped as InvocationTargetException and
							// are rethrown through the outer catch, not recorded in pErrors.
							vMethod.invoke(pCommand,new Object[] { vValue });
						} catch (CoercionException e) {
							// REJECT BAD VALUE BACK TO CALLER VIA ERRORS OBJECT
							BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
												new StringBuffer().append("Rejecting bad bean property [").append(pBaseBeanName).append(vAttributeName).append("] because of [").append(e.getMessage()).append("]").toString());
							// The field name carries the nested prefix. For example, prefix
							// "address." plus "zip" gives "address.zip", always with code "000".
							pErrors.rejectValue(new StringBuffer().append(pBaseBeanName).append(vAttributeName).toString(),"000",new StringBuffer().append("Coercion Exception: ").append(e.getMessage()).toString());
						}
					} else {
						// COULD NOT FIND PARAMETER NAME MATCH - LOOK FOR NESTED BEANS NOW
						BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
										new StringBuffer().append("--> Looking for nested beans for method [").append(vMethod.getName()).append("]...").toString());
						// Reached only when no key equals the attribute, so a direct key always
						// beats nested keys.
						Iterator vKeys = pValues.keySet().iterator();
						
						while(vKeys.hasNext()) {
							String vKeyName = (String)vKeys.next();
							
							// indexOf > 0 ignores keys that begin with a dot.
							if(vKeyName.indexOf('.') > 0 && vKeyName.substring(0,vKeyName.indexOf('.')).equals(vAttributeName)) {
								BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
												new StringBuffer().append("--> Found matching nested bean [").append(vAttributeName).append("]").toString());
								// CREATE HASH OF NESTED OBJECT
									// OUTER ITERATOR FOUND NESTED BEAN
									// FIND GETTER FOR NESTED BEAN
									Method vGetter = pCommand.getClass().getMethod(new StringBuffer().append("get").append(vMethod.getName().substring(3)).toString(),null);
									BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
												new StringBuffer().append("--> Found getter [").append(vGetter.getName()).append("] for matching nested bean [").append(vAttributeName).append("]").toString());
									// The getter must be public and named "get" plus the setter's
									// suffix. Nested beans are never created here, so the command
									// must already hold an instance.
									Object vNestedBean  = vGetter.invoke(pCommand,null);
									
									if(vNestedBean == null) {
										throw new BeanFactoryException(new StringBuffer().append("Nested bean returned by method [").append(vGetter.getName()).append("] on object [").append(pCommand.getClass().getName())
																								 .append("] is null.  Is it instantiated in the ")
																								 .append("constructor of [").append(pCommand.getClass().getName()).append("]?").toString());
									}
									
									// CREATE MAP FOR NESTED BEAN	
									Map    vNestedMap = new HashMap();
									// Collects every key with this prefix and strips it. For
									// example, "filter0.filterConfig.parameters" becomes
									// "filterConfig.parameters" for the nested bean, and the
									// recursion handles the deeper levels.
									Iterator vNestedKeys = pValues.keySet().iterator();
									
									while(vNestedKeys.hasNext()) {
										String vNestedKeyName = (String)vNestedKeys.next();
										// NESTED KEY NAME MUST BE IN FORMAT NESTED_BEAN_NAME.VALUE
										if(vNestedKeyName.indexOf('.') > 0 && vNestedKeyName.substring(0,vNestedKeyName.indexOf('.')).equals(vAttributeName)) {
											// NESTED BEAN KEY NAME FOUND - ADD TO MAP
											String vNestedBeanPropertyName = vNestedKeyName.substring(vNestedKeyName.indexOf('.') + 1);
											// The same array objects are passed down, not copies.
											vNestedMap.put(vNestedBeanPropertyName,pValues.get(vNestedKeyName));
										}
									}
									
									// POPULATE NESTED BEAN FROM NESTED MAP
									BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_JAVACONFIG,
													new StringBuffer().append("--> Populating nested bean [").append(vAttributeName).append("] with Map [").append(vNestedMap.toString()).append("]...").toString());
									// COPE WITH INNER NESTED BEANS ALSO - SUCH AS: filter0.filterConfig.parameters.value
									String vBaseBeanName = (pBaseBeanName != null && pBaseBeanName.equals("") == false ? pBaseBeanName : "");
									// Prefixes accumulate. The top level gives "filter0.", and one
									// level down gives "filter0.filterConfig.".
									vBaseBeanName = new StringBuffer().append(vBaseBeanName).append(vAttributeName).append(".").toString();
									// The sub-map already holds every key for this attribute, so
									// one recursive call suffices and the loop breaks right after
									// it.
									populateBean(vNestedBean,vNestedMap,pErrors,vBaseBeanName);
									// NESTED BEAN POPULATED ONCE WITH ALL OF ITS KEYS
									break;
							}
						}
					}
				}
			}
			
		} catch (BeanFactoryException e) {
			// Rethrown as is, so nested messages such as the null-getter one are not prefixed
			// again.
			throw e;
		} catch (Exception e) {
			throw new BeanFactoryException(new StringBuffer().append("Bean Factory Exception: ").append(e.getMessage()).toString(),e);
		}
	}
	
    /**
     * Collects public no-argument get and is methods, including inherited ones. getClass()
     * therefore also adds a "class" entry. If getFoo and isFoo both exist, which value ends up
     * under "foo" depends on getMethods order.
     */
    public Map convertBeanToMap(Object pCommand) throws BeanFactoryException {
		try {
			Method[] vMethods = pCommand.getClass().getMethods();
			Map vMap = new HashMap();
			
			for(int i = 0;i < vMethods.length;i++) {
				Method vMethod = vMethods[i];
				
				if(((vMethod.getName().startsWith("get") && vMethod.getName().length() > 3) || (vMethod.getName().startsWith("is") && vMethod.getName().length() > 2)) && vMethod.getParameterTypes().length == 0) {
                    String vAttributeName = vMethod.getName().substring(vMethod.getName().startsWith("get") ? 3 : 2);
					vAttributeName = Introspector.decapitalize(vAttributeName);
					
					// Getter exceptions abort the whole conversion instead of skipping that
					// property.
					vMap.put(vAttributeName,vMethod.invoke(pCommand,null));
				}
			}
			return vMap;
		} catch (Exception e) {
			throw new BeanFactoryException(new StringBuffer().append("Bean Factory Exception: ").append(e.getMessage()).toString(),e);
		}
	}
	
    /**
     * Emits one wrapper description per cached bean, in HashMap order, each ending in CRLF.
     */
    public synchronized String getBeanCacheInfo() {
		StringBuffer vBeanInfo = new StringBuffer();
		Iterator        vI        = mBeanCache.keySet().iterator();
		
		while(vI.hasNext()) {
			String vKey = (String)vI.next();
			BeanWrapper vBW = (BeanWrapper)mBeanCache.get(vKey);
			
			vBeanInfo.append(vBW.toString()).append("\r\n");
		}
		return vBeanInfo.toString();
	}
	
    /**
     * Only drops the references and logs. The factory label stays, and mCoercions is left in
     * place.
     */
    public void shutdown() {
		mConfiguration = null;
		mBeanCache     = null;
		
		BasicLogger.getBasicLogger().info(mLogger,LMS.OWNER_JAVACONFIG,
						new StringBuffer().append("BeanFactory [").append(mBeanFactoryName).append("] - Successfully shut down BeanFactory").toString());
	}
}
