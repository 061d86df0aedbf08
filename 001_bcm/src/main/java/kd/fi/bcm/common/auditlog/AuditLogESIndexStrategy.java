/*
 * Builds Elasticsearch index names that split audit logs by model, log kind and month: prefix
 * joins the kind and the lower-cased model number, and month gives yyyyMM in the JVM's default
 * time zone.
 */
package kd.fi.bcm.common.auditlog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 审计日志在 ES 中的索引：按模型、日志类别与月份分索引，如 bcm_auditlog_summary_m1_202405；操作日志为 bcm_oplog_m1_202405
 */
public class AuditLogESIndexStrategy {

    /** 查询跨越的月份超过此数时按模型与类别的通配名查询 */
    private static final int MAX_MONTHS = 24;

    private AuditLogESIndexStrategy() {
    }

    /**
     * 审计日志类别：汇总（一次操作）与明细（单元格改动）
     */
    public enum AuditLogIndexType {
        summary, data
    }

    /**
     * A new SimpleDateFormat per call, since that class keeps mutable state and is not safe to
     * share between threads.
     */
    private static String month(Date date) {
        return new SimpleDateFormat("yyyyMM").format(date);
    }

    private static String prefix(String modelNumber, AuditLogIndexType type) {
        return "bcm_auditlog_" + type.name() + "_" + modelNumber.toLowerCase(Locale.ENGLISH) + "_";
    }

    /**
     * 操作日志的索引名（当月）
     */
    public static String buildOpLogIndexName(String modelNumber) {
        return "bcm_oplog_" + modelNumber.toLowerCase(Locale.ENGLISH) + "_" + month(new Date());
    }

    /**
     * 查询时间段所涉各月的索引名，以逗号相连；未给起止时间或跨度过大时为该模型该类别的通配名
     */
    public static String decideSearchIndexName(String modelNumber, AuditLogIndexType type, Date start, Date end) {
        if (start == null || end == null || start.after(end)) {
            return prefix(modelNumber, type) + "*";
        }
        List<String> names = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.set(Calendar.DAY_OF_MONTH, 1);
        String last = month(end);
        // The loop admits sizes 0 to 24, so at most 25 names are listed; a mid-November to
        // early-January range yields three names, November, December and January, joined by
        // commas.
        while (names.size() <= MAX_MONTHS) {
            String m = month(c.getTime());
            names.add(prefix(modelNumber, type) + m);
            if (m.equals(last)) {
                return String.join(",", names);
            }
            c.add(Calendar.MONTH, 1);
        }
        return prefix(modelNumber, type) + "*";
    }
}
