package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 汇率差额分录: after the rows of a multi-currency adjustment are converted, the debit and credit
 * of a balance group (group number) in a converted currency may differ although they matched
 * before conversion. For each such group and currency a rate difference row (row type 2) is
 * added that books the difference on the opposite side, on the dimension members of the group's
 * last row in that currency.
 */
public class AdjustRateDiffCreateService {

    private final long modelId;
    private final long scenarioId;

    /**
     * The year and period are those the rows were converted for; the difference is rounded to the
     * currency scale of the scenario.
     */
    public AdjustRateDiffCreateService(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
    }

    /**
     * The rows of one adjustment with fresh rate difference rows.
     *
     * @param entries the converted rows of the adjustment
     * @param isRemoveOld whether rate difference rows already among the rows are dropped first
     */
    public List<DynamicObject> createRateDiffSingleElim(List<DynamicObject> entries, boolean isRemoveOld) {
        List<DynamicObject> result = new ArrayList<>(entries.size() + 4);
        for (DynamicObject entry : entries) {
            // With isRemoveOld false, old rate difference rows stay in the result, but the
            // grouping below still skips them.
            if (isRemoveOld && AdjustmentServiceHelper.ENTRYROWTYPE_RATE_DIFF.equals(entry.getString("entryrowtype"))) {
                continue;
            }
            result.add(entry);
        }
        // currency, group -> rows
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : result) {
            // Default-currency rows and rate difference rows never enter a group, so an old
            // difference row does not offset a new one.
            if (row.getBoolean("isdefaultcurrency") || AdjustmentServiceHelper.ENTRYROWTYPE_RATE_DIFF.equals(row.getString("entryrowtype"))) {
                continue;
            }
            // The key is currency id and group number, e.g. "7|2"; a missing group number becomes
            // "null", so those rows form one group per currency.
            String key = DynUtils.getBaseId(row, "currency") + "|" + String.valueOf(row.getString("groupnum"));
            groups.computeIfAbsent(key, k -> new ArrayList<>(8)).add(row);
        }
        List<DynamicObject> diffRows = new ArrayList<>(4);
        for (List<DynamicObject> group : groups.values()) {
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            for (DynamicObject row : group) {
                debit = debit.add(nvl(row.getBigDecimal("debit")));
                credit = credit.add(nvl(row.getBigDecimal("credit")));
            }
            // The group's last row supplies the dimension members, and its currency and account
            // fix the rounding scale.
            DynamicObject template = group.get(group.size() - 1);
            // Example at scale 2: debit 100.006, credit 100.000 gives 0.01, booked as a credit of
            // 0.01; debit 100.004 rounds to 0.00 and adds no row.
            BigDecimal diff = debit.subtract(credit).setScale(getScale(template), RoundingMode.HALF_UP);
            if (diff.signum() == 0) {
                continue;
            }
            DynamicObject diffRow = AdjustOperationHelper.copyDynamicObject(template, false);
            // A fresh id is set so the new row does not carry the template's id.
            diffRow.set("id", GlobalIdUtil.genGlobalLongId());
            diffRow.set("entryrowtype", AdjustmentServiceHelper.ENTRYROWTYPE_RATE_DIFF);
            diffRow.set("isdefaultcurrency", false);
            diffRow.set("rate", null);
            // The row has no amount before conversion; it exists only in the converted currency.
            diffRow.set("cvtbeforedebit", BigDecimal.ZERO);
            diffRow.set("cvtbeforecredit", BigDecimal.ZERO);
            diffRow.set("cvtbeforesummoney", BigDecimal.ZERO);
            // debit above credit: the difference goes to the credit side, and the reverse
            if (diff.signum() > 0) {
                diffRow.set("debit", BigDecimal.ZERO);
                diffRow.set("credit", diff);
                // summoney is debit minus credit, so both branches set it to -diff: -0.01 for a
                // credit of 0.01, 0.01 for a debit of 0.01.
                diffRow.set("summoney", diff.negate());
            } else {
                diffRow.set("debit", diff.negate());
                diffRow.set("credit", BigDecimal.ZERO);
                diffRow.set("summoney", diff.negate());
            }
            diffRows.add(diffRow);
        }
        // Difference rows go after all kept rows, in group order.
        result.addAll(diffRows);
        return result;
    }

    /**
     * Model, scenario, currency and account numbers are looked up anew on every call, once per
     * group.
     */
    private int getScale(DynamicObject row) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNum = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        String currencyNum = MemberReader.findCurrencyMemberById(modelNum, DynUtils.getBaseId(row, "currency")).getNumber();
        String accountNum = BcmThreadCache.findNodeById(modelNum, "Account", DynUtils.getBaseId(row, "account")).getNumber();
        return CurrencyScaleHandler.getNewCurrencyScale(modelId, sceneNum, currencyNum, accountNum);
    }

    /**
     * Null amounts count as zero in the sums.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
