/*
 * A SimpleDateFormat preset to the millisecond UTC pattern.
 */
package kd.fi.bcm.common.auditlog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日志 JSON 的日期格式：写为 UTC 的 yyyy-MM-dd'T'HH:mm:ss.SSS'Z'（ES 的日期），读时按同一格式
 */
public class LocalDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 1L;

    public LocalDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Clones come from the constructor, so they keep the pattern and UTC zone and share no parsing
     * state.
     */
    @Override
    public Object clone() {
        return new LocalDateFormat();
    }
}
