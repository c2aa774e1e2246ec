package net.za.pwnconsulting.javaconfig.utils.time;

/**
 * Receives the bad news of a CronTimer
 */
public interface CronTimerEventHook
{
    /**
     * The background monitor thread of the timer has died
     * @param pException The exception that killed the monitor thread
     * @param pMessage The message it died with
     */
    public void onMonitorThreadDeath (Exception pException, String pMessage);
}
