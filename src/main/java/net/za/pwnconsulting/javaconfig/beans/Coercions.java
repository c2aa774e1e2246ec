package net.za.pwnconsulting.javaconfig.beans;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.apache.log4j.Logger;

/**
 * Utility class to convert a string into another datatype represented by an object
 */
@SuppressWarnings("unchecked")
public class Coercions
{
    private static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";
    private final String mDateFormat;
    protected final Logger mLogger = Logger.getLogger(getClass().getName());
    private final boolean mDateFormatNotSpecified;
        
    public Coercions()
    {
        this(null);
    }

    /**
     * Constructor for coercions class
     * Accepts a date format to use for converting dates represented as strings into actual date objects
     * If the date format is not specified, the constructor will fall back to the default format of "yyyy/MM/dd"
     * If the date format is specified, any date strings that do not match the specified format will cause an exception
     * @param pDateFormat date format String to use for coercion 
     */
    public Coercions(String pDateFormat)
    {
        if (Utils.isEmptyString(pDateFormat))
        {
            mDateFormat = DEFAULT_DATE_FORMAT;
            mDateFormatNotSpecified = true;
        }
        else
        {
            mDateFormat = pDateFormat;
            mDateFormatNotSpecified = false;
        }
    }

    /**
     * Method that takes a string and an object type (wrapped in a Class) and attempts to coerce the string into the 
     * objects value.
     * @param pValue - String representation of the value
     * @param pDesiredType  - Object type (wrapped in Class) that the value must be coerced into
     * @return Object containing the coerced value
     * @throws CoercionException if the object could not be coerced into the specified type
     */
    public Object coerceString(String pValue, Class pDesiredType) throws CoercionException
    {
        try
        {
            Object vRes = null;

            // Check arguments
            if (pDesiredType == null)
                throw new RuntimeNestedException("The desired type class has not been specified");

            if (pDesiredType.isPrimitive() && (pValue == null || pValue.equals("")))
                throw new CoercionException("Cannot convert a null or empty value into a primitive type - field requires a value");

            if (pValue == null)
                return null;

            // If the value is an empty string and it is NOT a string value that what we are supposed to coerce it to,
            // then return null.
            if (pValue.equals("") && !pDesiredType.isAssignableFrom(String.class))
            {
                return null;
            }

            // Do the correct casting
            if (pDesiredType.isAssignableFrom(Integer.class) || pDesiredType.isAssignableFrom(int.class))
            {
                vRes = new Integer(pValue) ;
            }
            else if (pDesiredType.isAssignableFrom(Short.class) || pDesiredType.isAssignableFrom(short.class))
            {
                vRes = new Short(pValue) ;
            }
            else if (pDesiredType.isAssignableFrom(Long.class) || pDesiredType.isAssignableFrom(long.class))
            {
                vRes = new Long(pValue) ;
            }
            else if (pDesiredType.isAssignableFrom(Double.class) || pDesiredType.isAssignableFrom(double.class))
            {
                vRes = new Double(pValue) ;
            }
            else if (pDesiredType.isAssignableFrom(Float.class) || pDesiredType.isAssignableFrom(float.class))
            {
                vRes = new Float(pValue) ;
            }
            else if (pDesiredType.isAssignableFrom(Boolean.class) || pDesiredType.isAssignableFrom(boolean.class))
            {
                if (pValue.equalsIgnoreCase("yes") || pValue.equalsIgnoreCase("1") || pValue.equalsIgnoreCase("true"))
                    vRes = new Boolean(true) ;
                else
                    vRes = new Boolean(false) ;
            }
            else if (pDesiredType.isAssignableFrom(Character.class) || pDesiredType.isAssignableFrom(char.class))
            {
                if (pValue.length() > 1)
                    throw new CoercionException("A string with length > 1 cannot be coerced into a character.");
                vRes = new Character(pValue.charAt(0));
            }
            else if (pDesiredType.isAssignableFrom(Byte.class) || pDesiredType.isAssignableFrom(byte.class))
            {
                vRes = new Byte(pValue);
            }
            else if (pDesiredType.isAssignableFrom(BigDecimal.class))
            {
                vRes = new BigDecimal(pValue) ;
            }
            else if (pDesiredType.isAssignableFrom(BigInteger.class))
            {
                vRes = new BigInteger(pValue) ;
            }
            else if (pDesiredType.isAssignableFrom(String.class))
                vRes = pValue;
            else if (pDesiredType.isAssignableFrom(Date.class))
            {
                if (mDateFormat == null || mDateFormat.equals(""))
                    throw new CoercionException("Coercion class was not initialized properly as the DateFormat was not specified");

                if (mDateFormatNotSpecified)
                {
                    BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_JAVACONFIG, "No custom DateTimeFormat was specified in the configuration file - will fall back to default value [yyyy/MM/dd]");
                }
                SimpleDateFormat vSimpleDateFormat = new SimpleDateFormat(mDateFormat) ;
                // We need to set setLenient to false, otherwise dates like 5000/31/03 are allowable with "yyyy/MM/dd" which does not make sense
                vSimpleDateFormat.setLenient(false);
                vRes = vSimpleDateFormat.parse(pValue) ;
            }
            else {
                // general case
                PropertyEditor vPE = PropertyEditorManager.findEditor(pDesiredType) ;
                if (vPE == null)
                {
                    throw new CoercionException("Could not find a property editor for the type [" + pDesiredType + "]");
                }
                vPE.setAsText(pValue);
                vRes = vPE.getValue();
            }

            return vRes;
        }
        catch(NumberFormatException e)
        {
            if (pValue.equals(""))
                throw new CoercionException("No value was specified for conversion to type [" + pDesiredType.getName() + "]: " + e.getMessage(), e);
            else
                throw new CoercionException("Error in converting string value [" + pValue + "] to type [" + pDesiredType.getName() + "]: " + e.getMessage(), e);
        }
        catch(ParseException e)
        {
            if (pValue.equals(""))
                throw new CoercionException("No value was specified for conversion to type [" + pDesiredType.getName() + "]: " + e.getMessage(), e);
            else
            {
                String vExtra = "";
                if (pDesiredType.isAssignableFrom(Date.class))
                    vExtra = " - Require date in format [" + mDateFormat + "]";
                throw new CoercionException("Error in converting string value [" + pValue + "] to type [" + pDesiredType.getName() + "] " + vExtra + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Takes an array of strings and an object type. All strings are coerced into the specified object type.
     * @param pValue - String representation of the value
     * @param pDesiredType  - Object type (wrapped in Class) that the value must be coerced into
     * @return List containing all the coerced objects 
     * @throws CoercionException if any of the objects could not be coerced into the specified type
     */
    public List coerceStrings(String[] pValue, Class pDesiredType) throws CoercionException
    {
        List vRes = new ArrayList();
        if (pValue == null)
            vRes = null;
        else
        {
            for (int i=0; i<pValue.length; ++i)
            {
                vRes.add(coerceString(pValue[i], pDesiredType));
            }
        }
        return vRes;
    }
}
