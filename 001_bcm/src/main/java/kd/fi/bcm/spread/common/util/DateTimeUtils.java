/*
 * Converts cube date text and sheet date text to and from java.util.Date. OLE automation dates
 * ("/OADate(days)/") become UTC text, and date text is parsed by trying the UTC form first and
 * then several fixed patterns. Business-rule filter values are turned into dates from dates, epoch
 * millis or text. Each call makes its own SimpleDateFormat.
 */
package kd.fi.bcm.spread.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date conversions of cube and sheet values.
 */
public class DateTimeUtils {

    /**
     * The UTC text form of dates: 2024-05-31T00:00:00.000Z.
     */
    public static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Matches the whole trimmed text, e.g. "/OADate(45443)/" or "/OADate(-1.5)"; group 1 is the
     * day count.
     */
    private static final Pattern OA_DATE = Pattern.compile("/OADate\\(([-0-9.]+)\\)/?");
    /** Days from the OLE automation date origin (1899-12-30) to 1970-01-01. */
    private static final double OA_EPOCH_DAYS = 25569d;
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY_MILLIS = 86400000L;

    private DateTimeUtils() {
    }

    /**
     * A new formatter per call, since SimpleDateFormat keeps mutable state and is not thread-safe;
     * the UTC zone makes the literal 'Z' true.
     */
    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat(UTC_PATTERN);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /**
     * A cube date "/OADate(days)/" (days since 1899-12-30) as UTC text; other text is returned as
     * it is.
     */
    public static String formatDateToUTC(String oaDate) {
        if (oaDate == null) {
            return null;
        }
        Matcher m = OA_DATE.matcher(oaDate.trim());
        // Text that is not an OADate, such as already formatted UTC text, passes through
        // unchanged.
        if (!m.matches()) {
            return oaDate;
        }
        double days = Double.parseDouble(m.group(1));
        // For example, 25570.5 days gives (25570.5 − 25569) × 86400000 = 129600000 ms, formatted
        // as 1970-01-02T12:00:00.000Z.
        long millis = Math.round((days - OA_EPOCH_DAYS) * DAY_MILLIS);
        return utc().format(new Date(millis));
    }

    /**
     * UTC text as a date.
     */
    public static Date parseUTC(String text) throws ParseException {
        return utc().parse(text);
    }

    /**
     * A date text in UTC form, or yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, yyyy/MM/dd or yyyyMMdd.
     */
    public static Date parseStrDate(String text) throws ParseException {
        String s = text.trim();
        try {
            return parseUTC(s);
        } catch (ParseException notUtc) {
            for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"}) {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them into the next year.
                f.setLenient(false);
                try {
                    return f.parse(s);
                } catch (ParseException next) {
                    // next pattern
                }
            }
        }
        // Reached only after every pattern failed; the message holds the untrimmed input.
        throw new ParseException(text, 0);
    }

    /**
     * 日期文本（yyyy-MM-dd 及 parseStrDate 接受的形式）转为日期
     */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            // A null input is reported as a ParseException rather than failing on trim.
            throw new ParseException("null", 0);
        }
        return parseStrDate(text);
    }

    /**
     * 日期写成 yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 当日零点；null 为 null
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar uses the default time zone, so the result is local midnight.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 前后若干天的同一时刻（days 为负即往前）
     */
    public static Date getDayAround(Date date, int days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        // Adding to DAY_OF_MONTH carries over month and year, e.g. −1 from 1 March gives the last
        // day of February.
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /**
     * 业务规则中日期字段的过滤值：日期照旧，日期文本转为日期，数值为毫秒时间；空值为 null（不过滤）
     */
    public static Object trans2DateFilter4BizRule(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            // A number is read as epoch milliseconds; longValue drops any fraction.
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return parseStrDate(text);
        } catch (ParseException e) {
            // Text that fits no pattern is rethrown unchecked, with the ParseException as its
            // cause.
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
