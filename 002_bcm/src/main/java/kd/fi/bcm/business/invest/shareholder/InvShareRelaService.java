package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 股权关系 (bcm_invsharerela): the shareholdings of a model, kept apart per share case, and the checks
 * every set of shareholdings of an invested company must pass: at each investment date at most one
 * shareholder controls it and the holdings add up to at most 100%.
 */
public class InvShareRelaService {

    /**
     * Static helpers only. There are no instances.
     */
    private InvShareRelaService() {
    }

    /**
     * Sums the holdings in force at a checking date (one latest record a shareholder).
     */
    public static class CalculateUtil {

        /** The number of shareholders that control the company. */
        public int controlSum(Map<String, DynamicObject> shareholderConfigMap) {
            int sum = 0;
            for (DynamicObject d : shareholderConfigMap.values()) {
                // Only a positive holding can count as control. A controlling shareholder whose
                // latest record is 0 is not counted.
                if (isHolding(d) && isControl(d.get("iscontrol"))) {
                    sum++;
                }
            }
            return sum;
        }

        /** The holdings (percent) added up. */
        public BigDecimal shareScaleSum(Map<String, DynamicObject> shareholderConfigMap) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject d : shareholderConfigMap.values()) {
                if (isHolding(d)) {
                    sum = sum.add(d.getBigDecimal("sharescale"));
                }
            }
            return sum;
        }

        private static boolean isHolding(DynamicObject d) {
            // Null, zero and negative holdings are left out of both the control count and the sum.
            return d.getBigDecimal("sharescale") != null && d.getBigDecimal("sharescale").signum() > 0;
        }

        private static boolean isControl(Object v) {
            // iscontrol may come as a Boolean or as text "1" or "true" in any case. Anything else,
            // null included, is not control.
            return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
        }
    }

    /**
     * The filter of the shareholdings of the model kept under the share case.
     */
    public static QFBuilder getIsolationQFilter(long modelId, long shareCaseId) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("sharecase", "=", shareCaseId);
        return qf;
    }

    /**
     * The shareholdings the filter finds, loaded whole.
     */
    public static DynamicObject[] loadInvShareRela(String selectProperties, QFBuilder qfBuilder) {
        return BusinessDataServiceHelper.load("bcm_invsharerela", selectProperties, qfBuilder.toArray());
    }

    /**
     * The number of the shareholder (intercompany member) of a shareholding.
     */
    public static String getShareholderNumber(DynamicObject shareRela) {
        return shareRela.getString("shareholder.number");
    }

    /**
     * Groups the shareholdings by share case and invested company and, for each investment date of
     * a group (in date order), hands the checker the holdings in force at that date (the latest
     * record of each shareholder up to it, by shareholder number) and the calculator of their sums.
     */
    public static void groupCollectBeforeCheckControlAndSumShareScale(List<DynamicObject> relations,
            BiConsumer<Map<String, DynamicObject>, CalculateUtil> checker) {
        CalculateUtil calculateUtil = new CalculateUtil();
        Map<String, List<DynamicObject>> groups = relations.stream().collect(Collectors.groupingBy(
                d -> d.getLong("sharecase") + "|" + d.getLong("investeecompany.id"), LinkedHashMap::new, Collectors.toList()));
        for (List<DynamicObject> group : groups.values()) {
            List<DynamicObject> sorted = new ArrayList<>(group);
            // List.sort is stable, so records of the same day keep their input order. The last of
            // them wins for its shareholder.
            sorted.sort(Comparator.comparing(InvShareRelaService::day, Comparator.nullsFirst(Comparator.naturalOrder())));
            // Records of the same day give one check date. Records without a date give none and
            // are never in force.
            TreeSet<Date> dates = sorted.stream().map(InvShareRelaService::day).filter(Objects::nonNull).collect(Collectors.toCollection(TreeSet::new));
            for (Date date : dates) {
                Map<String, DynamicObject> inForce = new LinkedHashMap<>(8);
                for (DynamicObject d : sorted) {
                    Date day = day(d);
                    // Example: A 30 on 1 Jan, then A 0 and B 40 on 1 Mar. This gives {A:30} (sum
                    // 30) on 1 Jan and {A:0, B:40} (sum 40, no control from A) on 1 Mar.
                    if (day != null && !day.after(date)) {
                        inForce.put(getShareholderNumber(d), d);
                    }
                }
                checker.accept(inForce, calculateUtil);
            }
        }
    }

    /**
     * Hands the checks the number of controlling shareholders and the sum of the holdings in force.
     */
    public static void buildControlSumAndShareScaleSumThenCheck(Map<String, DynamicObject> shareholderConfigMap, CalculateUtil calculateUtil,
            IntConsumer controlCheck, Consumer<BigDecimal> shareScaleCheck) {
        controlCheck.accept(calculateUtil.controlSum(shareholderConfigMap));
        shareScaleCheck.accept(calculateUtil.shareScaleSum(shareholderConfigMap));
    }

    /**
     * The date the holdings were checked at: the latest investment date among them, as yyyy-MM-dd.
     */
    public static String getCheckingDate(Map<String, DynamicObject> shareholderConfigMap) {
        Date latest = shareholderConfigMap.values().stream().map(InvShareRelaService::day).filter(Objects::nonNull)
                .max(Comparator.naturalOrder()).orElse(null);
        // Empty when no holding has a date. A new formatter per call, since SimpleDateFormat is
        // not thread-safe.
        return latest == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(latest);
    }

    private static Date day(DynamicObject d) {
        // Truncated to the day so that records of one day with different times share a check date.
        return DateTimeUtils.truncateDate(d.getDate("investdate"));
    }
}
