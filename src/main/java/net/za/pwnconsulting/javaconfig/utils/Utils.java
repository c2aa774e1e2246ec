package net.za.pwnconsulting.javaconfig.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.javaconfig.exceptions.InternalConsistencyException;

/**
  * Some generated utilities methods
  * to assist in checking of things and conversions (there aren't enough already provided).
  */
public class Utils {

	//**********************************************************************************************
	// Constructor
	//**********************************************************************************************

	private Utils() {}

	//**********************************************************************************************
	// public
	//**********************************************************************************************

	/** Perform some primitive type validation methods */
	public static boolean isValidLong(String pLong) {
		try {
			if (isEmptyString(pLong))						return false;
			Long.parseLong(pLong);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	/** Perform some primitive type validation methods */
	public static boolean isValidInteger(String pInteger) {
		try {
			if (isEmptyString(pInteger))					return false;
			Integer.parseInt(pInteger);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	/** Perform some primitive type validation methods */
	public static boolean isValidInteger(String pInteger, int pRadix) {
		try {
			if (isEmptyString(pInteger))					return false;
			Integer.parseInt(pInteger, pRadix);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	/** Perform some primitive type validation methods */
	public static boolean isValidDouble(String pDouble) {
		try {
			if (isEmptyString(pDouble))					return false;
			Double.parseDouble(pDouble);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	public static boolean isValidBigDecimal(String pBigDecimal) {
		try {
			if (isEmptyString(pBigDecimal))					return false;
			new java.math.BigDecimal(pBigDecimal);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	/** Perform some primitive type validation methods */
	public static boolean isValidBigInteger(String pBigInteger) {
		try {
			if (isEmptyString(pBigInteger))		return false;
			new java.math.BigInteger(pBigInteger);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	/** Perform some primitive type validation methods */
	public static boolean isValidBoolean(String pBoolean) {
		if (pBoolean != null && (pBoolean.equalsIgnoreCase("true") || pBoolean.equalsIgnoreCase("false"))) {
			return true;
		} else {
			return false;
		}
	}
	/** Perform some primitive type conversion methods */
	public static int getInt(String pInteger) throws NumberFormatException {
		return Integer.parseInt(pInteger);
	}
	/** Perform some primitive type conversion methods */
	public static Integer getIntNullAsOption(String pInteger) throws NumberFormatException {
		return ((isEmptyString(pInteger)) ? null : new Integer(pInteger));
	}
	/** Perform some primitive type conversion methods */
	public static long getLong(String pLong) throws NumberFormatException {
		return Long.parseLong(pLong);
	}
	/** Perform some primitive type conversion methods */
	public static short getShort(String pShort) throws NumberFormatException {
		return Short.parseShort(pShort);
	}
	/** Perform some primitive type conversion methods */
	public static double getDouble(String pDouble) throws NumberFormatException {
		return Double.parseDouble(pDouble);
	}
	/** Perform some primitive type conversion methods */
	public static float getFloat(String pFloat) throws NumberFormatException {
		return Float.parseFloat(pFloat);
	}

	/**
	 Unbox an Integer converting it to its primitive type.

	 This method performs the same operation as Integer.intValue(), however it also checks if the
	 specified pInteger parameter with a null value, and sets the result to -1

	 @return  <code>-1</code> if pInteger is <code>null</code>, <br/>
	          pInteger.intValue() otherwise
	 */
	public static int getInt(Integer pInteger) {
		return (pInteger == null ? -1: pInteger.intValue());
	}
	/**
	 Unbox a Short converting it to its primitive type.

	 This method performs the same operation as Short.shortValue(), however it also checks if the
	 specified pShort parameter with a null value, and sets the result to -1

	 @return  <code>-1</code> if pShort is <code>null</code>, <br/>
	          pShort.shortValue() otherwise
	 */
	public static int getShort(Short pShort) {
		return (pShort == null ? -1: pShort.shortValue());
	}
	/**
	 Unbox an Long converting it to its primitive type.

	 This method performs the same operation as Long.longValue(), however it also checks if the
	 specified pLong parameter with a null value, and sets the result to -1

	 @return  <code>-1</code> if pLong is <code>null</code>, <br/>
	          pLong.longValue() otherwise
	 */
	public static long getLong(Long pLong) {
		return (pLong == null ? -1: pLong.longValue());
	}

	/**
	 Unbox an Integer, and ensure that the result is positive

	 This method performs the same purpose as Integer.intValue(), however it only accepts positive numbers, and
	 it also checks if the specified pInteger parameter with a null value, and sets the result to -1

	 @return  <code>-1</code> if pInteger is <code>null</code>, <br/>
	          pInteger.intValue() otherwise
	 @throws  NumberFormatException if intValue is less than -1
	 */
	public static int getPositiveInt(Integer pInteger) {
		if (pInteger == null)		return -1;
		if (pInteger.intValue() < -1)
			throw new NumberFormatException("The integer passed is negative, this method only accepts positive numbers");
		return pInteger.intValue();
	}
	/**
	 Unbox a Short, and ensure that the result is positive

	 This method performs the same purpose as Short.shortValue(), however it only accepts positive numbers, and
	 it also checks if the specified pShort parameter with a null value, and sets the result to -1

	 @return  <code>-1</code> if pShort is <code>null</code>, <br/>
	          pShort.shortValue() otherwise
	 @throws  NumberFormatException if shortValue is less than -1
	 */
	public static int getPositiveShort(Short pShort) {
		if (pShort == null)		return -1;
		if (pShort.shortValue() < -1)
			throw new NumberFormatException("The short passed is negative, this method only accepts positive numbers");
		return pShort.shortValue();
	}
	/**
	 Unbox a Long, and ensure that the result is positive

	 This method performs the same purpose as Long.longValue(), however it only accepts positive numbers, and
	 it also checks if the specified pLong parameter with a null value, and sets the result to -1

	 @return  <code>-1</code> if pLong is <code>null</code>, <br/>
	          pLong.longValue() otherwise
	 @throws  NumberFormatException if longValue is less than -1
	 */
	public static long getPositiveLong(Long pLong) {
		if (pLong == null)		return -1;
		if (pLong < -1)
			throw new NumberFormatException("The long passed is negative, this method only accepts positive numbers");
		return pLong.longValue();
	}
	/**
	 Unbox a Double, and ensure that the result is positive

	 This method performs the same purpose as Double.doubleValue(), however it only accepts positive numbers, and
	 it also checks if the specified pDouble parameter with a null value, and sets the result to -1

	 @return  <code>-1</code> if pDouble is <code>null</code>, <br/>
	          pDouble.doubleValue() otherwise
	 @throws  NumberFormatException if doubleValue is negative and not -1
	 */
	public static double getPositiveDouble(Double pDouble) {
		if (pDouble == null)		return -1;
		if (pDouble < 0 && pDouble.doubleValue() != -1)
			throw new NumberFormatException("The double passed is negative, this method only accepts positive numbers");
		return pDouble.doubleValue();
	}
	/**
	 Unbox a Float, and ensure that the result is positive

	 This method performs the same purpose as Float.floatValue(), however it only accepts positive numbers, and
	 it also checks if the specified pFloat parameter with a null value, and sets the result to -1

	 @return  <code>-1</code> if pFloat is <code>null</code>, <br/>
	          pFloat.floatValue() otherwise
	 @throws  NumberFormatException if floatValue is negative and not -1
	 */
	public static float getPositiveFloat(Float pFloat) {
		if (pFloat == null)		return -1;
		if (pFloat < 0 && pFloat.floatValue() != -1)
			throw new NumberFormatException("The float passed is negative, this method only accepts positive numbers");
		return pFloat.floatValue();
	}
	/**
	 Convert a string into a boolean

	 @throws  NumberFormatException if pBool is not "true" or "false" (case insensitive)
	 */
	public static boolean getBool(String pBool) throws NumberFormatException {
		if (!isValidBoolean(pBool))
			throw new NumberFormatException("Can't convert string ["+pBool+"] into type boolean");
		return Boolean.valueOf(pBool).booleanValue();
	}
	/**
	 Convenience method to translate a string in a boolean

	 This method is intended to be used with legacy systems where a boolean would be specified as "T"/"F" or "Y"/"N"

	 The "T"/"F" comparison is tried first, if that does not match, the "Y"/"N" comparison is tried.
	 If all else fails, the default value is used.

	 @param pBool         The string to compare against
	 @param pDefaultValue The value to return as a default should all comparisons fail
	 */
	public static Boolean getBoolFromChar(String pBool, Boolean pDefaultValue) throws NumberFormatException {
		Boolean vTrueFalse;
		Boolean vYesNo;

		vTrueFalse = getBoolFromChar(pBool, "T", "F", null);
		vYesNo = getBoolFromChar(pBool, "Y", "N", null);
		if (vTrueFalse != null)			return vTrueFalse;
		if (vYesNo != null)			return vYesNo;
		return pDefaultValue;
	}
	/**
	 Convenience method to translate a string in a boolean

	 This method is intended to be used with legacy systems where a boolean would be specified as a character

	 pTrue would ideally be "T" or "Y", pFalse should "F" or "N".

	 The comparison is case insensitive.

	 @param pBool         The string to compare against
	 @param pTrue         The value that will equate to true
	 @param pFalse        The value that will equate to false
	 @param pDefaultValue The value to return as a default should all comparisons fail, or if any of pBool, pTrue or pFalse is <code>null</code>
	 */
	public static Boolean getBoolFromChar(String pBool, String pTrue, String pFalse, Boolean pDefaultValue) throws NumberFormatException {
		if (pBool == null || pTrue == null || pFalse == null)		return pDefaultValue;
		if (pBool.toUpperCase().equals(pTrue.toUpperCase()))		return new Boolean(true);
		if (pBool.toUpperCase().equals(pFalse.toUpperCase()))		return new Boolean(false);
		return pDefaultValue;
	}
	/**
	 Convenience method to translate a boolean in a string

	 This method is intended to be used with legacy systems where a boolean would be specified as a character

	 "T" is used for true, "F" for false, and pDefaultValue for null

	 @param pBool  The boolean value to return as a string
	 */
	public static String getCharFromBool(Boolean pBool, String pDefaultValue) {
		return getCharFromBool(pBool, "T", "F", pDefaultValue);
	}
	/**
	 Convenience method to translate a boolean in a string

	 This method is intended to be used with legacy systems where a boolean would be specified as a character

	 @param pBool  The boolean value to return as a string
	 */
	public static String getCharFromBool(Boolean pBool, String pTrue, String pFalse, String pDefaultValue) {
		if (pBool == null || pTrue == null || pFalse == null)		return pDefaultValue;
		return ((pBool.booleanValue()) ? pTrue : pFalse);
	}
	/**
	 Check if the specified string is an empty string

	 This method returns <code>true</code> if:<br>
	 pValue is <code>null</code><br>
	 pValue is an empty string<br>
	 pValue consists of nothing but whitespace
	 */
	public static boolean isEmptyString(String pValue) {
		return pValue == null || pValue.trim().equals("");
	}
	/**
	 Check if two strings are equals

	 This method returns <code>true</code> if:<br>
	 &nbsp;- both strings are <code>null</code><br>
	 &nbsp;- pString1.trim().equals(pString2.trim()); // and if pString1 is not <code>null</code>
	 */
	public static boolean isEquals(String pString1, String pString2) {
		if (pString1 == null && pString2 == null)		return true;
		if (pString1 == null)							return false;
		if (pString2 == null)							return false;
		return makeProperString(pString1).equals(makeProperString(pString2));
	}
	/**
	 Check if two Integers are equals

	 This method returns <code>true</code> if:<br>
	 &nbsp;- both pInteger1 and pInteger2 are <code>null</code><br>
	 &nbsp;- pInteger1.equals(pInteger2); // and if pInteger1 is not <code>null</code>
	  This method is intented for use with option boxes where a value may represent null
   */
	public static boolean isEquals(Integer pInteger1, Integer pInteger2) {
		if (pInteger1 == null && pInteger2 == null)		return true;
		if (pInteger1 == null)										return false;
		if (pInteger2 == null)										return false;
		return pInteger1.equals(pInteger2);
	}
	/**
	 We treat an empty string as a non existent value
	 To make things easier, you will get a null back if pValue is "" or null
	 */
	public static String emptyAsNull(String pValue) {
		if (pValue != null && !pValue.trim().equals("")) {
			return pValue.trim();
		} else {
			return null;
		}
	}
	/**
	  Trim strings, and turn null values into empty strings
	 */
	public static String makeProperString(String pValue) {
		if (pValue == null)		return "";
		return pValue.trim();
	}
	/**
	  Trim strings, and turn null values into empty strings
	 */
	public static String makeProperString(Object pValue) {
		if (pValue == null)		return "";
		return pValue.toString().trim();
	}
	/**
	 Make an SQL Date object out of a generic java.util.Date object
	 @return <code>null</code> or new java.sql.Date(date.getTime())
	 */
	public static java.sql.Date makeSQLDate(java.util.Date pDate) {
		if (pDate == null)		return null;
		return new java.sql.Date(pDate.getTime());
	}
	/**
	 Make a generic java.util.Date object out of an SQL Date object
	 @return <code>null</code> or new Date(pDate.getTime())
	 */
	public static java.util.Date makeDateFromSQLDate(java.sql.Date pDate) {
		if (pDate == null)		return null;
		return new java.util.Date(pDate.getTime());
	}
	/**
	 Make a generic java.util.Date object out of an java.sql.Timestamp object
	 @return <code>null</code> or new java.util.Date(pDate.getTime())
	 */
	public static java.util.Date makeDateFromSQLDate(java.sql.Timestamp pDate) {
		if (pDate == null)		return null;
		return new java.util.Date(pDate.getTime());
	}
	/**
	 Change an Object array to an Integer array
	 */
	public static Integer[] toIntegerArray(Object[] pArray) {
		if (pArray == null)		return null;
		Integer[] vArray = new Integer[pArray.length];
		for (int vIndex=0; vIndex<pArray.length; vIndex++) {
			vArray[vIndex] = (Integer)pArray[vIndex];
		}
		return vArray;
	}
	/**
	 Change an int array to an Integer array
	 */
	public static Integer[] toIntegerArray(int[] pArray) {
		if (pArray == null)		return null;
		Integer[] vArray = new Integer[pArray.length];
		for (int vIndex=0; vIndex<pArray.length; vIndex++) {
			vArray[vIndex] = new Integer(pArray[vIndex]);
		}
		return vArray;
	}
	/**
	 Change an Object array to an String array
	 */
	public static String[] toStringArray(Object[] pArray) {
		if (pArray == null)		return null;
		String[] vArray = new String[pArray.length];
		for (int vIndex=0; vIndex<pArray.length; vIndex++) {
			vArray[vIndex] = (String)pArray[vIndex];
		}
		return vArray;
	}
	/**
	 Convert an object array to a Pair array
	 */
	public static Pair[] toPairArray(Object[] pArray) {
		if (pArray == null)		return null;
		Pair[] vArray = new Pair[pArray.length];
		for (int vIndex=0; vIndex<pArray.length; vIndex++) {
			vArray[vIndex] = (Pair)pArray[vIndex];
		}
		return vArray;
	}
	/**
	 Convert an Object array to a List
	 */
	public static List arrayToArrayList(Object[] pArray) {
		if (pArray == null)		return null;
		return(java.util.Arrays.asList(pArray));
	}
	/**
	 Convert an object to an array of bytes
	 */
	public static byte[] serializeObject(Object pObject) throws IOException {
		if (pObject == null)		return null;
		ByteArrayOutputStream vBOS = new ByteArrayOutputStream();
		ObjectOutputStream vOOS = new ObjectOutputStream(vBOS);
		vOOS.writeObject(pObject);
		return vBOS.toByteArray();
	}
	/**
	 Deserialize an array of bytes back into an object
	 */
	public static Object deserializeObject(byte[] pObject) throws IOException, ClassNotFoundException {
		if (pObject == null)		return null;
		return (new ObjectInputStream(new ByteArrayInputStream(pObject)).readObject());
	}
	/**
	 Convert a list of bit values to an integer

	 The List should be a List of Integer (or, for bits 32 to 64, Long) objects, there should be no bit combination fields, just pure values.
	 <code>null</code> elements are ignored.

	 i.e.<br>
	 Option 1             = -&gt; Bit 1, or just 1<br>
	 Option 2             = -&gt; Bit 2, or just 2<br>
	 Option 2 | Option 1  = -&gt; Bit 1+2, or just 3<br>
	 */
	public static long convertListOfBitValuesToInteger(List pBitList) {
		long vRes = 0;

		if (pBitList == null)
			throw new InternalConsistencyException("The bit list was not specified");
		if (pBitList.size() > 0 && pBitList.get(0) != null && !(pBitList.get(0) instanceof java.lang.Integer) && !(pBitList.get(0) instanceof java.lang.Long))
			throw new ClassCastException("The elements of pBitList should be of type Integer or Long, not ["+pBitList.get(0).getClass().getName()+"]");

		for (int i = 0; i < pBitList.size(); i++) {
			Number vValue = (Number)pBitList.get(i);
			if (vValue != null) {
				vRes |= vValue.longValue();
			}
		}
		return vRes;
	}
	/**
	 Convert an integer to a List of bit values

	 This is the opposite of convertListOfBitValuesToInteger(List pBitList).
	 The elements will be a List of Integer (or, for bits 32 to 64, Long) objects, there will be no bit combination fields, just pure values
	 */
	public static List convertIntegerToListOfBitValues(long pValue) {
		List vRes = new ArrayList();
		long vTmp = pValue;
		long vTest = 0000000000000000000000000000000000000000000000000000000000000001;
		int vBit = 1;

		while (vTmp != 0) {
			if ((vTmp & vTest) == vTest) {
				vRes.add((vBit < 32) ? (Object)new Integer(1 << (vBit-1)) : new Long(1L << (vBit-1)));
			}
			vBit++;
			vTmp >>>= 1;
		}
		return vRes;
	}
	/**
	 Modify pString so that the first letter of each word uses initial caps
	 */
	public static String makeInitialCaps(String pString) {
		if (isEmptyString(pString))		return pString;
		StringBuffer vRes = new StringBuffer(pString.toLowerCase());
		for (int i=0; i<vRes.length(); i++) {
			if (i == 0 || ((Character.isWhitespace(vRes.charAt(i-1)) && !Character.isWhitespace(vRes.charAt(i))))) {
				vRes.setCharAt(i, Character.toTitleCase(vRes.charAt(i)));
			}
		}
		return vRes.toString();
	}
}
