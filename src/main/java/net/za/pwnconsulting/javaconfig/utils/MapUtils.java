package net.za.pwnconsulting.javaconfig.utils;

import java.sql.Timestamp;
import java.util.Map;

import net.za.pwnconsulting.javaconfig.exceptions.InternalConsistencyException;

/**
 * Typed reads of map values, such as the rows that the DBLayer returns
 */
public class MapUtils {

	private MapUtils() {}

	/**
	 Return the value of pKey as pType

	 @throws InternalConsistencyException if pMandatory is set and there is no value,
	         or if the value is not of pType
	 */
	public static Object getMapValue(Map pMap, String pKey, Class pType, boolean pMandatory) {
		Object vValue = pMap.get(pKey);
		if (vValue == null) {
			if (pMandatory)
				throw new InternalConsistencyException("The mandatory value ["+pKey+"] is missing");
			return null;
		}
		if (!pType.isInstance(vValue))
			throw new InternalConsistencyException("The value ["+pKey+"] is of type ["+vValue.getClass().getName()+"], not ["+pType.getName()+"]");
		return vValue;
	}

	/** Return the value of pKey as a String (null when there is no value and it is not mandatory) */
	public static String getMapValueAsString(Map pMap, String pKey, boolean pMandatory) {
		Object vValue = getMapValue(pMap, pKey, Object.class, pMandatory);
		return (vValue == null) ? null : vValue.toString();
	}

	/** Return the numeric value of pKey as an Integer */
	public static Integer getMapValueAsInteger(Map pMap, String pKey) {
		Number vValue = (Number)getMapValue(pMap, pKey, Number.class, true);
		return new Integer(vValue.intValue());
	}

	/** Return the value of pKey as a java.sql.Timestamp (null when there is no value) */
	public static Timestamp getMapValueAsSQLTimestamp(Map pMap, String pKey) {
		return (Timestamp)getMapValue(pMap, pKey, Timestamp.class, false);
	}
}
