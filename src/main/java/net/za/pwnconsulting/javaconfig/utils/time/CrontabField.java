package net.za.pwnconsulting.javaconfig.utils.time;

import java.util.BitSet;
import java.util.StringTokenizer;

import net.za.pwnconsulting.javaconfig.utils.Utils;

/**
 * One field of a crontab entry: '*', numbers, lists (1,5), ranges (1-5)
 * and steps (*&#47;15, 0-30/10).  A null field or '-' is empty and matches nothing.
 */
public class CrontabField
{
    /**
     * The values that the field holds
     */
    private BitSet mElements = new BitSet ();

    /**
     * Constructor - parses the field
     * @param pField The field in ASCII form
     * @param pMin The lowest value the field allows
     * @param pMax The highest value the field allows
     * @throws CrontabException When the field can not be parsed or is out of range
     */
    public CrontabField (String pField, int pMin, int pMax) throws CrontabException
    {
        if ((pField == null) || pField.equals ("-"))
        {
            return;
        }
        StringTokenizer vST = new StringTokenizer (pField, ",");
        while (vST.hasMoreTokens ())
        {
            String vPart = vST.nextToken ();
            int vStep = 1;
            int vSlash = vPart.indexOf ('/');
            if (vSlash >= 0)
            {
                vStep = parseValue (vPart.substring (vSlash + 1), pField);
                vPart = vPart.substring (0, vSlash);
            }
            int vFrom = pMin;
            int vTo = pMax;
            int vDash = vPart.indexOf ('-');
            if (vDash > 0)
            {
                vFrom = parseValue (vPart.substring (0, vDash), pField);
                vTo = parseValue (vPart.substring (vDash + 1), pField);
            } else if (!vPart.equals ("*"))
            {
                vFrom = parseValue (vPart, pField);
                vTo = (vSlash >= 0) ? pMax : vFrom;
            }
            if ((vFrom < pMin) || (vTo > pMax) || (vFrom > vTo) || (vStep < 1))
            {
                throw new CrontabException ("Crontab field [" + pField + "] is out of the range " + pMin + "-" + pMax);
            }
            for (int vX=vFrom; vX<=vTo; vX=vX+vStep)
            {
                mElements.set (vX);
            }
        }
    }

    /**
     * Parse one number of the field
     */
    private static int parseValue (String pValue, String pField) throws CrontabException
    {
        if (!Utils.isValidInteger (pValue))
        {
            throw new CrontabException ("Crontab field [" + pField + "] holds an invalid number [" + pValue + "]");
        }
        return Utils.getInt (pValue);
    }

    /**
     * Does the field hold this value ?
     */
    public boolean isMatch (int pValue)
    {
        return (pValue >= 0) && mElements.get (pValue);
    }

    /**
     * Is the field empty (matching nothing) ?
     */
    public boolean isEmpty ()
    {
        return mElements.isEmpty ();
    }

    /**
     * The smallest value of the field that is not below pValue,
     * else (wrapping around) the smallest value of the field
     */
    public int getNextHighestElement (int pValue)
    {
        int vNext = mElements.nextSetBit (pValue);
        return (vNext >= 0) ? vNext : mElements.nextSetBit (0);
    }
}
