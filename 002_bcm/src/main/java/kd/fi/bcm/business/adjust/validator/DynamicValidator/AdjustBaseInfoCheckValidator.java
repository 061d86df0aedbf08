/*
 * Runs the checks in a fixed order and stops at the first group that fails: missing header fields,
 * then a blank number, then a duplicate number. After those come the per-row amount range and,
 * last, the balance check. Row range errors are attached to the rows and do not stop the balance
 * check. The set of numbers already seen is kept on the instance, so every adjustment passed to
 * this validator shares it.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Checks the base information of adjustments about to be saved: a number that no other
 * adjustment of the same model, scenario, year and period uses; scenario, year, period and
 * process filled; a merge node for relation processes; amounts within 15 integer and 20 decimal
 * digits. Adjustments that will be written to the cube (sysToMDD) must also balance by their
 * balance type.
 */
public class AdjustBaseInfoCheckValidator extends AbstractValidator {

    /**
     * Every field is read from each detail row. A null value is skipped and does not count as out
     * of range.
     */
    private static final String[] AMOUNT_FIELDS = {"debit", "credit", "summoney", "cvtbeforedebit", "cvtbeforecredit", "cvtbeforesummoney"};

    /**
     * Fixed at construction. When false, the debit/credit balance check at the end of
     * validateSingle is skipped.
     */
    private final boolean isSysToMDD;

    /**
     * Holds keys of the form model|scenario|year|period|number for adjustments that passed the
     * stored-number check. Entries stay for the lifetime of the instance.
     */
    private final Set<String> checkedNumbers = new HashSet<>();

    public AdjustBaseInfoCheckValidator(boolean isSysToMDD) {
        this.isSysToMDD = isSysToMDD;
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // Collects every missing header field, so the user gets one message naming all of them.
        // For example, a missing scenario and period give a single error listing both.
        List<String> emptyFields = new ArrayList<>(4);
        long scene = DynUtils.getBaseId(adjust, "scenario");
        long year = DynUtils.getBaseId(adjust, "year");
        long period = DynUtils.getBaseId(adjust, "period");
        // A base id of 0 means the reference is not filled.
        if (scene == 0L) {
            emptyFields.add(ResManager.loadKDString("情景", "AdjustBaseInfoCheckValidator_0", "fi-bcm-business", new Object[0]));
        }
        if (year == 0L) {
            emptyFields.add(ResManager.loadKDString("财年", "AdjustBaseInfoCheckValidator_1", "fi-bcm-business", new Object[0]));
        }
        if (period == 0L) {
            emptyFields.add(ResManager.loadKDString("期间", "AdjustBaseInfoCheckValidator_2", "fi-bcm-business", new Object[0]));
        }
        String process = adjust.getString("process");
        if (process == null || process.trim().isEmpty()) {
            emptyFields.add(ResManager.loadKDString("过程", "AdjustBaseInfoCheckValidator_3", "fi-bcm-business", new Object[0]));
        } else if (OrgRelaProcessMembPool.isRelaProcess(process) && DynUtils.getBaseId(adjust, "entity") == 0L) {
            emptyFields.add(ResManager.loadKDString("合并节点", "AdjustBaseInfoCheckValidator_4", "fi-bcm-business", new Object[0]));
        }
        if (!emptyFields.isEmpty()) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("%s不能为空。", "AdjustBaseInfoCheckValidator_5",
                    "fi-bcm-business", new Object[0]), emptyFields));
            // Returning here matters: the number lookup and the balance check need a complete
            // scenario, year and period.
            return;
        }
        String number = adjust.getString("number");
        if (number == null || number.trim().isEmpty()) {
            addErrorMessage(adjust, ResManager.loadKDString("分录编码不能为空。", "AdjustBaseInfoCheckValidator_6", "fi-bcm-business", new Object[0]));
            return;
        }
        // The stored-data lookup runs first. If it finds the number, the || short-circuits and the
        // key is not recorded. Otherwise add() returns false when an earlier adjustment in this
        // run used the same key. For example, two new adjustments numbered X in the same period:
        // the first passes and is recorded, the second fails.
        if (AdjustmentServiceHelper.adjustNumberIsExist(adjust.getLong("id"), getModelId(), year, scene, period, number)
                || !checkedNumbers.add(getModelId() + "|" + scene + "|" + year + "|" + period + "|" + number)) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("分录编码%s已存在。", "AdjustBaseInfoCheckValidator_7",
                    "fi-bcm-business", new Object[0]), number));
            return;
        }
        for (DynamicObject row : adjustDataList) {
            for (String field : AMOUNT_FIELDS) {
                BigDecimal amount = row.getBigDecimal(field);
                if (amount != null && !AdjustmentServiceHelper.checkAmountOutOfRange(amount)) {
                    addRowErrorMsg(row, ResManager.loadKDString("金额超出范围（整数最多15位，小数最多20位）。",
                            "AdjustBaseInfoCheckValidator_8", "fi-bcm-business", new Object[0]));
                    // Each row gets at most one range error, even if several of its amount fields
                    // are out of range.
                    break;
                }
            }
        }
        // Balance is judged by the helper from the balance type, the rows, the pre-conversion
        // currency and the multi-currency flag.
        if (isSysToMDD && !AdjustmentServiceHelper.checkAdjustDataBalance(getModelId(), adjust.getString("balancetype"),
                adjustDataList, DynUtils.getBaseId(adjust, "cvtbeforecurrency"), adjust.getBoolean("multiplecurrency"))) {
            addErrorMessage(adjust, ResManager.loadKDString("分录借贷不平衡。", "AdjustBaseInfoCheckValidator_9", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustBaseInfoCheckValidator";
    }
}
