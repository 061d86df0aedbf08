/*
 * Converts between Date and the UTC text stored in audit-log documents, building a fresh formatter
 * per call because SimpleDateFormat is not thread-safe. Null formats to null, and null or empty
 * text parses to null.
 */
package kd.fi.bcm.common.auditlog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 审计日志在 ES 中的时间：UTC，yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
 */
public class ESDateUtils {

    private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private ESDateUtils() {
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatUTCDateFormat(Date date) {
        return date == null ? null : utcFormat().format(date);
    }

    /**
     * 读 UTC 时间；也接受不带毫秒的 yyyy-MM-dd'T'HH:mm:ss'Z'
     */
    public static Date parseUTCDate(String text) throws ParseException {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Text without a dot has no milliseconds and takes the seconds-only pattern; the trailing
        // Z is a literal, the zone coming from setTimeZone.
        if (!text.contains(".")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(text);
        }
        return utcFormat().parse(text);
    }
}
