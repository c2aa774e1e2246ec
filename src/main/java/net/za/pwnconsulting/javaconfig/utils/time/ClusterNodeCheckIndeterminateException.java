package net.za.pwnconsulting.javaconfig.utils.time;

/**
 * It could not be determined whether a task is running on another cluster node
 */
public class ClusterNodeCheckIndeterminateException extends CrontabException
{
    public ClusterNodeCheckIndeterminateException (String pMessage)
    {
        super (pMessage);
    }
}
