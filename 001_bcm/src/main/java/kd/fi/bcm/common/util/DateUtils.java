/*
 * Date helpers for preset records and the current time.
 */
package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 预置数据的创建时间：2000-01-01 00:00:00
     */
    public static Date getPresetTime() {
        Calendar c = Calendar.getInstance();
        // Clears the time of day left by getInstance, so the result is midnight in the default
        // time zone.
        c.clear();
        c.set(2000, Calendar.JANUARY, 1);
        return c.getTime();
    }

    /**
     * 当前时间的日历
     */
    public static Calendar getCurrentData() {
        // A new Calendar on each call.
        return Calendar.getInstance();
    }
}
