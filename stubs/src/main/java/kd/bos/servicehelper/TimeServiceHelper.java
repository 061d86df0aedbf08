// Stand-in for the host platform's time service: the machine's clock.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    /** The time in milliseconds (the program's consumers read it back as a long). */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
