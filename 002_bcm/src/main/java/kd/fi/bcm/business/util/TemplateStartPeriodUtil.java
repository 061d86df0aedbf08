/*
 * Decides whether a business template's effective dates and configured start period fall within a
 * reporting period, and loads the period rows involved. getAllTempStartPeriods builds a
 * template-to-start-period map once per thread and per model, keyed in ThreadCache. Both it and
 * getPeriodForMRpt then fetch period rows through queryPeriods. isRangeForStartPeriod first does a
 * date-window test. When the template's effective date is in the same month as the period's first
 * date, it narrows the answer by comparing the period's dseq and effday with those of the
 * template's start period.
 */
package kd.fi.bcm.business.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板生效期间工具类
 **/
public class TemplateStartPeriodUtil {

    /**
     * 查询 MRpt 场景配置的期间
     * @param modelId 体系
     * @return 期间
     */
    public static List<DynamicObject> getPeriodForMRpt(long modelId) {
        // Only the scene member tree numbered MRpt in the given model is loaded, along with its
        // multi-select sceneperiod field.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", "MRpt");
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", new QFilter[]{qFilter});
        List<DynamicObject> dyos = new ArrayList<>();
        for (DynamicObject dot : col) {
            List<Long> ids = new ArrayList<>(16);
            DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
            // Each sceneperiod entry wraps a period base-data row, so the id is read through
            // fbasedataid.
            sceneperiod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
            if (!ids.isEmpty()) {
                // Periods are queried once per scene row and appended, so each row's periods come
                // out in dseq order, one row after another.
                queryPeriods(ids).forEach(e -> dyos.add(e));
            }
        }
        return dyos;
    }

    /**
     * 判断某个期间是否在模板的生效期范围内
     *
     * @param modelId 体系
     * @param firstDate 开始时间
     * @param lastDate 结束时间
     * @param tempDyo 业务模板
     * @param periodDyo 期间
     * @param periodTempMap 业务模板生效期间缓存
     * @return 是否在生效期范围内
     */
    public static boolean isRangeForStartPeriod(long modelId, Date firstDate, Date lastDate, DynamicObject tempDyo, DynamicObject periodDyo, Map<Long, DynamicObject> periodTempMap) {
        // 生效起止日期
        Date effectivedate = tempDyo.getDate("effectivedate");
        // A template with no effective date counts as in range for every period.
        if (effectivedate == null) {
            return true;
        }
        Date expiringdate = tempDyo.getDate("expiringdate");
        DateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting and re-parsing as yyyy-MM-dd drops the time of day, so a template
            // effective late on a day still counts from that day's midnight.
            effectivedate = sdf2.parse(sdf2.format(effectivedate));
            if (expiringdate != null) {
                expiringdate = sdf2.parse(sdf2.format(expiringdate));
            }
        } catch (ParseException e) {
        }
        boolean flag = false;
        // The template is in range if it is already effective on the first date and has not
        // expired by then, or if it becomes effective inside the first-to-last window. For
        // example, an effective date on the 15th of a month whose period runs from the 1st to the
        // 31st fails the first test but passes the second.
        if (effectivedate.getTime() <= firstDate.getTime() && (expiringdate == null || expiringdate.getTime() >= firstDate.getTime())) {
            flag = true;
        } else if (effectivedate.getTime() >= firstDate.getTime() && effectivedate.getTime() <= lastDate.getTime()) {
            flag = true;
        }
        if (flag) {
            LocalDateTime localEffectivedate = dateToLocalDateTime(effectivedate);
            LocalDateTime localFirstDate = dateToLocalDateTime(firstDate);
            // The start-period check only applies when the template starts in the same year and
            // month as the period's first date.
            if (localEffectivedate.getYear() == localFirstDate.getYear() && localEffectivedate.getMonthValue() == localFirstDate.getMonthValue()) {
                if (periodTempMap == null) {
                    // Only the local variable is filled, so a caller that passed null does not
                    // receive the loaded map.
                    periodTempMap = getAllTempStartPeriods(modelId);
                }
                DynamicObject startPeriodDyo = periodTempMap.get(tempDyo.getLong("id"));
                if (startPeriodDyo instanceof DynamicObject) {
                    // If the template's start period sorts after this period, the result depends
                    // only on whether this period's effday is later than the start period's.
                    if (startPeriodDyo.getInt("dseq") > periodDyo.getInt("dseq")) {
                        return periodDyo.getInt("effday") > startPeriodDyo.getInt("effday");
                    } else if (localEffectivedate.getMonthValue() == 12 && "M_M13".equals(startPeriodDyo.getString("number"))) {
                        // 兼容 12月份有分期间的情况
                        return "M_M13".equals(periodDyo.getString("number"));
                    }
                }
            }
        }
        // With no configured start period, or when the months differ, the date-window result
        // stands.
        return flag;
    }

    /**
     * 判断某个时间是否在期间有效天范围内
     * @param effectDate 生效日期
     * @param expiringdate 失效日期
     * @param object 期间信息
     * @return 是否在有效天范围内
     */
    public static boolean isEffectStartPeriod(LocalDateTime effectDate, LocalDateTime expiringdate, DynamicObject object) {
        // Only month and day are compared, never the year.
        int day = effectDate.getDayOfMonth();
        int month = effectDate.getMonthValue();
        int effMonth = object.getInt("effmonth");
        int effDay = object.getInt("effday");
        int expMonth = object.getInt("expmonth");
        int expDay = object.getInt("expday");
        // The effective date must fall in a period whose effmonth and expmonth are both its own
        // month, with the day between effday and expday inclusive. For example, a period with
        // month 3 and days 1 to 15 accepts March 10.
        if (month == effMonth && month == expMonth && day >= effDay && day <= expDay) {
            if (expiringdate != null) {
                // 到期日期
                int expirMonth = expiringdate.getMonthValue();
                if (month != expirMonth) {
                    // An expiring date in a different month does not restrict the result. In the
                    // example above, an expiry in April still returns true.
                    return true;
                }
                int expirDay = expiringdate.getDayOfMonth();
                // An expiry in the same month must also lie within the period's days. An expiry on
                // March 20 in the example above returns false.
                if (expirMonth == effMonth && expirMonth == expMonth && expirDay >= effDay && expirDay <= expDay) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * java中Date(java.util.Date)转LocalDateTime(java.time.LocalDateTime)
     * @param date 日期
     * @return 系统默认时区下的LocalDateTime
     */
    public static LocalDateTime dateToLocalDateTime(Date date) {
        // 获取时区ZoneId,获取系统默认时区
        ZoneId zoneId = ZoneId.systemDefault();
        // date对象转换成Instant对象
        Instant instant = date.toInstant();
        // 通过给定的时区将Instant对象转换成ZonedDateTime对象
        ZonedDateTime zonedDateTime = instant.atZone(zoneId);
        // 将ZonedDateTime对象转换成LocalDateTime对象返回
        return zonedDateTime.toLocalDateTime();
    }

    /**
     * 获取业务模板配置的生效期间
     * @param templateId 业务模板
     * @return 生效期间
     */
    public static long getTempStartPeriod(long templateId) {
        DynamicObject object = QueryServiceHelper.queryOne("bcm_temp_startperiod", "startperiod.id", new QFilter("template", "=", templateId).toArray());
        // 0 is returned when no start period is configured for the template.
        long id = 0L;
        if (object != null) {
            id = object.getLong("startperiod.id");
        }
        return id;
    }

    /**
     * 查询该体系所有业务模板配置生效期间
     * @param modelId 体系
     * @return 业务模板id到生效期间的映射
     */
    private static Map<Long, DynamicObject> getAllTempStartPeriods(long modelId) {
        // The cache key is "getAllTempStartPeriods|" plus the model id, so repeated calls on the
        // same thread reuse the first result.
        return (Map<Long, DynamicObject>) ThreadCache.get(String.join("|", "getAllTempStartPeriods", modelId + ""),
                () -> {
                    Map<Long, Long> periodTempMap = new HashMap<>(16);
                    Map<Long, DynamicObject> periodDyoTempMap = new HashMap<>(16);
                    List<Long> ids = new ArrayList<>(16);
                    QueryServiceHelper.query("bcm_temp_startperiod", "template.id,startperiod.id", new QFilter[]{
                            new QFilter("model", "=", modelId)}).stream().forEach(c -> {
                        // If a template has more than one row, the later row overwrites the
                        // earlier one.
                        periodTempMap.put(c.getLong("template.id"), c.getLong("startperiod.id"));
                        ids.add(c.getLong("startperiod.id"));
                    });
                    if (!ids.isEmpty()) {
                        final Map<Long, DynamicObject> map = queryPeriods(ids).stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                        periodTempMap.forEach((k, v) -> {
                            final DynamicObject object = map.get(v);
                            // Templates whose start period id has no matching period row are left
                            // out of the result.
                            if (object instanceof DynamicObject) {
                                periodDyoTempMap.put(k, object);
                            }
                        });
                    }
                    return periodDyoTempMap;
                });
    }

    /**
     * 根据期间id查询期间
     * @param periods 期间id
     * @return 期间
     */
    public static DynamicObjectCollection queryPeriods(List<Long> periods) {
        // Only the fields read by the comparison methods are fetched, with rows sorted by dseq.
        return QueryServiceHelper.query("bcm_periodmembertree", "id,number,effmonth,effday,expmonth,expday,dseq",
                new QFilter[]{new QFilter("id", "in", periods)}, "dseq");
    }
}
