package net.za.pwnconsulting.javaconfig.utils.time;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Information across cron & crontabs
 *
 *           ┌───────────── minute (0 - 59)
 *           │ ┌───────────── hour (0 - 23)
 *           │ │ ┌───────────── day of month (1 - 31)
 *           │ │ │ ┌───────────── month (1 - 12)
 *           │ │ │ │ ┌───────────── day of week (0 - 6) (Sunday to Saturday)
 *           │ │ │ │ │
 *           │ │ │ │ │
 *           • • • • •
 */
public class CrontabEntry
{
    private CrontabField mMinute;
    private CrontabField mHour;
    private CrontabField mDayOfMonth;
    private CrontabField mMonth;
    private CrontabField mDayOfWeek;
    private String mRawCrontabEntry;

    /**
     * Constructor - initialises a CrontabEntry
     * @param pCrontabEntry The crontab entry in ASCII form
     * @throws CrontabException If we don't have anything to go by
     */
    public CrontabEntry (String pCrontabEntry) throws CrontabException
    {
        mRawCrontabEntry = pCrontabEntry;
        StringTokenizer vST = new StringTokenizer (pCrontabEntry, " ");
        String vMinute = null;
        String vHour = null;
        String vDayOfMonth = null;
        String vMonth = null;
        String vDayOfWeek = null;
        if (vST.hasMoreTokens ()) vMinute = vST.nextToken ();
        if (vST.hasMoreTokens ()) vHour = vST.nextToken ();
        if (vST.hasMoreTokens ()) vDayOfMonth = vST.nextToken ();
        if (vST.hasMoreTokens ()) vMonth = vST.nextToken ();
        if (vST.hasMoreTokens ()) vDayOfWeek = vST.nextToken ();
        mMinute = new CrontabField (vMinute, 0, 59);
        mHour = new CrontabField (vHour, 0, 23);
        // If we have a day of the week and the day of the month contains a '*' then we
        // slap in an empty marker eg. '-' to prevent incorrect matches occurring
        if ((vDayOfWeek != null) &&
            (!vDayOfWeek.equals ("*")) &&
            (vDayOfMonth != null) &&
            (vDayOfMonth.equals ("*")))
        {
            mDayOfMonth = new CrontabField ("-", 0, 0);
        } else
        {
            mDayOfMonth = new CrontabField (vDayOfMonth, 1, 31);
        }
        mMonth = new CrontabField (vMonth, 1, 12);
        // If we have a day of the month and the day of the week contains a '*' then we
        // slap in an empty marker eg. '-' to prevent incorrect matches occurring
        if ((vDayOfWeek != null) &&
            (vDayOfWeek.equals ("*")) &&
            (vDayOfMonth != null) &&
            (!vDayOfMonth.equals ("*")))
        {
            mDayOfWeek = new CrontabField ("-", 0, 0);
        } else
        {
            mDayOfWeek = new CrontabField (vDayOfWeek, 0, 6);
        }
    }

    /**
     * If the date specified matches whatever the CrontabEntry says
     * then return true otherwise return false
     * @param pDate The date that has to be checked against whatever was specified
     * @return TRUE or FALSE depending on whether we match the crontab entry or not
     * @throws CrontabException If no date was specified
     */
    public boolean isMatch (Calendar pDate) throws CrontabException
    {
        if (pDate == null)
        {
            throw new CrontabException ("Date was not specified");
        }
        int vMinute = pDate.get (Calendar.MINUTE);
        int vHour = pDate.get (Calendar.HOUR_OF_DAY);
        int vDayOfMonth = pDate.get (Calendar.DAY_OF_MONTH);
        int vMonth = pDate.get (Calendar.MONTH) + 1; // Calendar months are zero based
        int vDayOfWeek = pDate.get (Calendar.DAY_OF_WEEK) - 1;

        // Match when the minute, hour and month match and either the day of the
        // month matches (a 31 also matching the last day of a shorter month)
        // or the day of the week matches
        if (mMinute.isMatch (vMinute) &&
            mHour.isMatch (vHour) &&
            mMonth.isMatch (vMonth) &&
            (mDayOfMonth.isMatch (31) && 
             (pDate.getActualMaximum (Calendar.DAY_OF_MONTH) == vDayOfMonth) ||
             mDayOfMonth.isMatch (vDayOfMonth) ||
             mDayOfWeek.isMatch (vDayOfWeek))
           )
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Given a certain date determine what the next scheduled date will be.
     * 
     * The algorithm works as follows:
     *   - Get the next "best" minute and hour, at or after the ones specified
     *   - If that hour is not the hour specified, or no minute is left in it, take
     *     the next "best" hour after the hour specified (wrapping around to the
     *     first one) and the first "best" minute
     *   - If the next "best" hour is less than the hour specified or it is the same
     *     but the minute is less than the minute specified then add one day
     *   - Set the seconds to zero
     *   - Set the next "best" minute
     *   - Set the next "best" hour
     *   - Start a loop that according to isMatch check whether everything matches
     *     if it doesn't then move on to the first "best" hour and minute of the
     *     next day.
     *   - Perform the loop for up to eight years of days (the longest gap between
     *     two 29ths of February) and if nothing is found then throw a
     *     CrontabException because something is wrong with
     *     our algorithm
     *
     * @param pNow The date that we like to determine our next scheduled date from
     * @return The next date that matches whatever the CrontabEntry says
     * @throws CrontabException If no matching date could be determined
     */
    public Calendar getNextScheduledDate (Calendar pNow) throws CrontabException
    {
        Calendar vNextScheduledDate;
        Calendar vDate = pNow;
        // If everything is empty then don't bother, just return Long.MAX_VALUE - 1
        if (mMinute.isEmpty () && mHour.isEmpty () && mDayOfMonth.isEmpty () &&
            mMonth.isEmpty () && mDayOfWeek.isEmpty ())
        {
            Calendar vC = new GregorianCalendar ();
            vC.setTime (new Date (Long.MAX_VALUE - 1));
            return vC;
        }

        int vMinute = vDate.get (Calendar.MINUTE);
        int vHour = vDate.get (Calendar.HOUR_OF_DAY);
        int vNextMinute = mMinute.getNextHighestElement (vMinute);
        int vNextHour = mHour.getNextHighestElement (vHour);
        if ((vNextHour != vHour) || (vNextMinute < vMinute))
        {
            vNextHour = mHour.getNextHighestElement (vHour + 1);
            vNextMinute = mMinute.getNextHighestElement (0);
        }
        
        // Work on a copy of the supplied date
        vNextScheduledDate  = (Calendar)pNow.clone ();
        // If the next time is earlier than the current time, move on to the next day
        if ((vNextHour < vHour) ||
            ((vNextHour == vHour) && (vNextMinute < vMinute)))
        {
            vNextScheduledDate.add (Calendar.DAY_OF_YEAR, 1);
        }
        vNextScheduledDate.set (Calendar.MILLISECOND, 0);
        vNextScheduledDate.set (Calendar.SECOND, 0);
        vNextScheduledDate.set (Calendar.MINUTE, vNextMinute);
        vNextScheduledDate.set (Calendar.HOUR_OF_DAY, vNextHour);

        // Our algorithm is that we loop up to eight years of days gradually
        // incrementing the date until we find something
        int vLoopCheck = 0;
        do
        {
            if (isMatch (vNextScheduledDate))
            {
                return vNextScheduledDate;
            }
            vNextScheduledDate.add (Calendar.DAY_OF_YEAR, 1);
            vNextScheduledDate.set (Calendar.HOUR_OF_DAY, mHour.getNextHighestElement (0));
            vNextScheduledDate.set (Calendar.MINUTE, mMinute.getNextHighestElement (0));
            vLoopCheck = vLoopCheck + 1;
        } while (vLoopCheck <= 366 * 8);
        throw new CrontabException ("Internal Error: Could not determine next scheduled date");
    }

    /**
     * Accessor - retrieve the Raw Crontab enry
     */
    public String getRawCrontabEntry ()
    {
        return mRawCrontabEntry;
    }
}
