package net.za.pwnconsulting.javaconfig.utils.time;

/**
 * A crontab entry, a timer or a timer task is not in a state to do what was asked
 */
public class CrontabException extends Exception
{
    public CrontabException (String pMessage)
    {
        super (pMessage);
    }

    public CrontabException (String pMessage, Throwable pCause)
    {
        super (pMessage, pCause);
    }
}
