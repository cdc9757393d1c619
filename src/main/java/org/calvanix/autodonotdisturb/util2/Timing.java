package org.calvanix.autodonotdisturb.util2;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for timing iterative processes in the app
 *
 */
public class Timing {
    public static String startupLabel = "STARTUP";
    /**
     * While this is false, every method returns at once and getElapsed reports 0.
     */
    private static boolean timingEnabled = false;
    /**
     * Keyed by task name; starting the same name again overwrites its earlier start time.
     */
    private static Map<String, Long> startTimes = new HashMap<>();

    /**
     * See how much time has elapsed since the last startTiming call
     *
     * @param taskName name of task to time
     * @return how many milliseconds have elapsed since last startTiming call
     */
    public static long getElapsed(String taskName) {
        if(!timingEnabled) { //If timing is not enabled, just return 0.
            return 0;
        }
        //Get last time; if none found, set to 0
        Long startTime = startTimes.get(taskName);
        if(startTime == null) {
            // With no start recorded, the result is the whole time since boot, for example 3600000
            // ms one hour after boot.
            startTime = 0l;
        }

        // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes.
        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * Starts measuring the time taken for a task to run
     *
     * @param taskName name of the task to time
     */
    public static void startTiming(String taskName) {
        if(!timingEnabled) { //If timing is not enabled, don't put it into the list
            return;
        }
        //Add to the map of startTimes the start time
        startTimes.put(taskName, SystemClock.elapsedRealtime());
    }

    /**
     * Times a task and logs the time taken in LogCat
     *
     * @param taskName name of task
     * @see #startTiming(String)
     */
    public static void logTiming(String taskName) {
        if(!timingEnabled) { //If timing is not enabled, don't get the elapsed amount, and certainly don't log it
            return;
        }
        //Get elapsed time
        long elapsed = getElapsed(taskName);
        //Delete this start time, it is no longer needed
        startTimes.remove(taskName);
        //Log how long it took
        Log.i("AutoDoNotDisturb", "[Timing] " + taskName + " took " + elapsed + "MS");
    }
}
