package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.scheme.AdjustCvtCurrencyScheme;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 调整折算工具: row ordering, difference rows, multi-currency settings and rate settings used by
 * the adjustment conversion.
 */
public class AdjustConvertUtil {

    /**
     * A null row type is never a difference row. Both constants are parsed on every test, so they
     * must hold integer text or the test throws NumberFormatException.
     */
    private static final Predicate<Integer> DIFF_TEST = rowType -> rowType != null
            && (Integer.parseInt(AdjustmentServiceHelper.ENTRYROWTYPE_CURR_DIFF) == rowType
            || Integer.parseInt(AdjustmentServiceHelper.ENTRYROWTYPE_RATE_DIFF) == rowType);

    private AdjustConvertUtil() {
    }

    /**
     * True for a generated difference row: row type 1 (currency difference) or 2 (rate
     * difference).
     */
    public static Predicate<Integer> getDiffTest() {
        return DIFF_TEST;
    }

    /**
     * compareTo ignores scale, so 0, 0.00 and 0E-8 all count as empty, where equals would treat
     * 0.00 as non-zero.
     */
    public static boolean isBigDecimalEmpty(BigDecimal value) {
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    /**
     * Numbers the display order (showseq) of an adjustment's rows in the order of the sort rule;
     * rows with the same group number and sequence share a number, linked rows keep theirs.
     * Nothing is renumbered unless some unlinked row still has showseq 0.
     */
    public static void setAdjustDataShowSeq(Collection<DynamicObject> adjustdatas, AdjustDataSortRuleEnum sortRuleEnum) {
        List<Integer> linkList = EntrySourceEnum.getLinkList();
        if (adjustdatas == null || adjustdatas.isEmpty()
                || adjustdatas.stream().noneMatch(e -> e.getInt("showseq") == 0 && !linkList.contains(e.getInt("entrysource")))) {
            return;
        }
        // Numbering restarts at 1 on each call, so once one unlinked row has showseq 0, rows that
        // were already numbered get new numbers too.
        int showseq = 1;
        Table<String, String, Integer> table = HashBasedTable.create();
        for (DynamicObject adjustdata : sortRuleEnum.reSort(adjustdatas)) {
            if (linkList.contains(adjustdata.getInt("entrysource"))) {
                continue;
            }
            // String.valueOf makes a null group number or sequence the text "null". The table then
            // gets no null key, which HashBasedTable rejects, and such rows still share a number.
            String currDseq = String.valueOf(adjustdata.getString("dseq"));
            String groupnum = String.valueOf(adjustdata.getString("groupnum"));
            if (table.contains(groupnum, currDseq)) {
                adjustdata.set("showseq", table.get(groupnum, currDseq));
            } else {
                // Rows (g1,1), (g1,1), (g1,2), (g2,1) in sorted order get 1, 1, 2, 3.
                adjustdata.set("showseq", showseq);
                table.put(groupnum, currDseq, showseq++);
            }
        }
    }

    /**
     * setAdjustDataShowSeq for rows of several adjustments, numbering each adjustment's rows
     * apart.
     */
    public static void setAdjustDataShowSeqByMoreAdjust(Collection<DynamicObject> adjustdatas, AdjustDataSortRuleEnum sortRuleEnum) {
        if (adjustdatas == null || adjustdatas.isEmpty()) {
            return;
        }
        // LinkedHashMap keeps the adjustments in first-seen order. Each group is numbered from 1
        // by itself.
        Map<Long, List<DynamicObject>> byAdjust = new LinkedHashMap<>(16);
        for (DynamicObject row : adjustdatas) {
            Object adjust = row.get("adjust");
            // The adjust field may hold the loaded adjustment or only its id.
            long adjustId = adjust instanceof DynamicObject ? ((DynamicObject) adjust).getLong("id") : LongUtil.toLong(adjust);
            byAdjust.computeIfAbsent(adjustId, k -> new ArrayList<>(16)).add(row);
        }
        byAdjust.values().forEach(rows -> setAdjustDataShowSeq(rows, sortRuleEnum));
    }

    /**
     * The extra currencies (besides the organisation's own) that adjustments of the business type
     * on the organisation are kept in, after the model's multi-currency settings.
     */
    public static Set<Long> getMultipleCurrency(long modelId, long orgId, String bussinessType) {
        return withoutOwnCurrency(modelId, orgId, hitCurrencies(AdjustEntryConfig.get().getAdjustCvtCurrencySchemes(modelId), orgId, bussinessType));
    }

    /**
     * As getMultipleCurrency, over the multi-currency settings (bcm_entrycvtcurrency) given.
     */
    public static Set<Long> getMultipleCurrency(long modelId, DynamicObject[] cvtSchemes, long orgId, String bussinessType) {
        List<AdjustCvtCurrencyScheme> schemes = cvtSchemes == null ? Collections.emptyList()
                : Arrays.stream(cvtSchemes).map(AdjustCvtCurrencyScheme::new).collect(Collectors.toList());
        return withoutOwnCurrency(modelId, orgId, hitCurrencies(schemes, orgId, bussinessType));
    }

    /**
     * Union of the currency ids of every scheme that hits the organisation and business type. A
     * currency listed twice appears once.
     */
    private static Set<Long> hitCurrencies(List<AdjustCvtCurrencyScheme> schemes, long orgId, String bussinessType) {
        Set<Long> result = new HashSet<>(4);
        for (AdjustCvtCurrencyScheme scheme : schemes) {
            if (scheme.ishit(orgId, bussinessType)) {
                result.addAll(scheme.getCurIds());
            }
        }
        return result;
    }

    /**
     * Changes and returns the given set. The own currency is removed only when both the
     * organisation and its currency member are found.
     */
    private static Set<Long> withoutOwnCurrency(long modelId, long orgId, Set<Long> currencies) {
        // An empty set skips the member lookups.
        if (currencies.isEmpty()) {
            return currencies;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, orgId);
        if (org != null && org != IDNumberTreeNode.NotFoundTreeNode && org.getCurrency() != null) {
            IDNumberTreeNode own = MemberReader.findCurrencyMemberByNum(modelNum, org.getCurrency());
            if (own != null && own != IDNumberTreeNode.NotFoundTreeNode) {
                currencies.remove(own.getId());
            }
        }
        return currencies;
    }

    /**
     * The rate account number of an account's entry rate (分录用汇率): closing, average or
     * user-defined rate for the preset kinds, otherwise the value itself, which names a
     * user-defined rate.
     */
    public static String getRateNumberByEnumValue(Object entryrate) {
        if (entryrate == null) {
            return null;
        }
        String value = entryrate.toString();
        ExchangeEnum exchange = ExchangeEnum.getExchangeEnumByIndex(value);
        if (exchange == null) {
            return value;
        }
        // The preset kinds map to positions 3, 4 and 5 of ACCOUNT_MEMS, so that list's order must
        // not change.
        switch (exchange) {
            case TERMINAL:
                return PresetConstant.ACCOUNT_MEMS.get(3);
            case AVERAGE:
                return PresetConstant.ACCOUNT_MEMS.get(4);
            case CUSTOM:
                return PresetConstant.ACCOUNT_MEMS.get(5);
            default:
                return value;
        }
    }

    /**
     * The model's rate conversion settings of the type, in execution order.
     */
    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(long modelId, int type) {
        QFilter[] filters = new QFilter("model", "=", modelId).and("type", "=", type).toArray();
        Object[] ids = QueryServiceHelper.queryPrimaryKeys("bcm_ratecvtset", filters, "seq", -1).toArray();
        if (ids.length == 0) {
            return Collections.emptyList();
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load(ids,
                BusinessDataServiceHelper.newDynamicObject("bcm_ratecvtset").getDynamicObjectType());
        // Sorted again by seq so the result does not depend on the order in which load returns the
        // rows.
        return Arrays.stream(dys).map(RateCvtSetScheme::new)
                .sorted(Comparator.comparingInt(RateCvtSetScheme::getSeq)).collect(Collectors.toList());
    }

    /**
     * The model's user-defined conversion rules (bcm_cvtuserdefined) that apply to the year and
     * period: those of the model with no year or period, or with the given ones.
     */
    public static List<DynamicObject> getUserDefindedList(long modelId, long fyId, long scenarioId, long periodId) {
        // A 0 scenario, year or period makes the rule apply to every one. Scenario is filtered the
        // same way as year and period.
        QFilter qf = new QFilter("model", "=", modelId)
                .and(new QFilter("scenario", "=", 0L).or("scenario", "=", scenarioId))
                .and(new QFilter("year", "=", 0L).or("year", "=", fyId))
                .and(new QFilter("period", "=", 0L).or("period", "=", periodId));
        Object[] ids = QueryServiceHelper.queryPrimaryKeys("bcm_cvtuserdefined", qf.toArray(), "seq", -1).toArray();
        if (ids.length == 0) {
            return Collections.emptyList();
        }
        // Returned as an ArrayList so callers can add or remove rules.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ids,
                BusinessDataServiceHelper.newDynamicObject("bcm_cvtuserdefined").getDynamicObjectType())));
    }

    /**
     * Groups the user-defined rules by execution order (seq), lowest first. With isUseNew each rule
     * forms its own group, numbered in seq order, so rules sharing a seq no longer compete.
     */
    public static Map<Integer, List<DynamicObject>> createSeqGroup(List<DynamicObject> userDefinedList, boolean isUseNew) {
        Map<Integer, List<DynamicObject>> result = new TreeMap<>();
        if (userDefinedList == null) {
            return result;
        }
        // Sorting a copy leaves the caller's list in its query order.
        List<DynamicObject> sorted = new ArrayList<>(userDefinedList);
        // List.sort is stable, so rules with the same seq keep their query order.
        sorted.sort(Comparator.comparingInt(dy -> dy.getInt("seq")));
        int index = 0;
        for (DynamicObject dy : sorted) {
            // For seqs 5, 5, 7 (a, b, c) the old grouping gives {5:[a,b], 7:[c]} and the new one
            // gives {0:[a], 1:[b], 2:[c]}.
            int key = isUseNew ? index++ : dy.getInt("seq");
            result.computeIfAbsent(key, k -> new ArrayList<>(4)).add(dy);
        }
        return result;
    }
}
