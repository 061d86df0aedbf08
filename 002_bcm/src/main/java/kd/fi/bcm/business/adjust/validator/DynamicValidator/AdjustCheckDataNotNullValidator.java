/*
 * Checks each detail row on its own; rows for which needCheck returns false are skipped. The
 * dimension check comes first, and amounts are checked only when all dimensions are filled, so a
 * row gets at most one of the two errors.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 分录维度成员及金额数据不能为空的校验器
 */
public class AdjustCheckDataNotNullValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        adjustDataList.forEach(rowData -> {
            if (!needCheck(rowData)) {
                return;
            }
            if (checkDimensionMemNotNull(rowData)) {
                checkBigDecimalValNotNull(adjust, rowData);
            }
        });
    }

    /**
     * 检查金额字段的值是否完整，如果开启多币别还需要结合折算前金额和汇率的录入情况校验
     */
    private boolean checkBigDecimalValNotNull(DynamicObject adjust, DynamicObject rowData) {
        // 汇率差额行不校验金额
        if (AdjustEntryRowTypeEnum.RATE_DIFF.getValue().intValue() == rowData.getInt("entryrowtype")) {
            // A rate-difference row is counted as complete without looking at its amounts.
            return true;
        }
        boolean isMutiCurrency = adjust.getBoolean("multiplecurrency");
        boolean isDValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("debit"));
        boolean isCValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("credit"));
        boolean isSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("summoney"));
        // Complete means exactly one of debit and credit is non-zero and the sum is non-zero. For
        // example, debit 100, credit 0, sum 100 is complete.
        boolean isNotEmpty = (isDValueEmpty ^ isCValueEmpty) && !isSumValueEmpty;
        // A row with every amount zero is also accepted.
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        boolean isUse;
        if (isMutiCurrency) {
            boolean isRateValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("rate"));
            boolean isCvtBefDValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforedebit"));
            boolean isCvtBefCValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforecredit"));
            boolean isCvtBefSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforesummoney"));
            boolean cvtBeforeNotEmpty = (isCvtBefCValueEmpty ^ isCvtBefDValueEmpty) && !isCvtBefSumValueEmpty;
            boolean cvtBeforeAllEmpty = isCvtBefCValueEmpty && isCvtBefDValueEmpty && isCvtBefSumValueEmpty;
            // In multi-currency mode a row fails in two cases. First, the converted amounts are
            // complete but all pre-conversion amounts are zero. Second, both sides are complete
            // but the rate is zero, e.g. debit 100, sum 100, pre-conversion debit 50, sum 50, rate
            // 0. In any other combination the row passes.
            isUse = (!cvtBeforeAllEmpty || !isNotEmpty) && (!cvtBeforeNotEmpty || !isNotEmpty || !isRateValueEmpty);
        } else {
            // Without multiple currencies the row must be complete or all zero. Debit 100 with
            // credit 100 fails, because the exclusive-or is false.
            isUse = isNotEmpty || isAllEmpty;
        }
        if (!isUse) {
            addRowErrorMsg(rowData, ResManager.loadKDString("金额数据不完整，请检查。", "AdjustCheckDataNotNullValidator_0", "fi-bcm-business", new Object[0]));
        }
        return isUse;
    }

    /**
     * 检查维度成员是否录入完整: only default-currency rows; a member counts as filled when it is
     * found and is not the dimension root.
     */
    private boolean checkDimensionMemNotNull(DynamicObject rowData) {
        // Rows that are not default-currency pass this check without any dimension being read.
        if (rowData.getBoolean("isdefaultcurrency")) {
            Set<String> emptyDimensionSet = new HashSet<>(16);
            for (Dimension dim : getSctx().getDimensions()) {
                // The member id is read from the row field mapped to the dimension.
                IDNumberTreeNode memNode = BcmThreadCache.findNodeById(getModelNum(), dim.getNumber(), DynUtils.getBaseId(rowData, dim.getFieldmapped()));
                // A member with no parent is the dimension root, so it counts as empty, as does an
                // unset or unknown id.
                if (memNode != null && IDNumberTreeNode.NotFoundTreeNode != memNode && memNode.getParent() != null) {
                    continue;
                }
                emptyDimensionSet.add(dim.getName());
            }
            if (!emptyDimensionSet.isEmpty()) {
                addRowErrorMsg(rowData,
                        String.format(ResManager.loadKDString("以下维度%s成员为空，请检查。", "AdjustCheckDataNotNullValidator_1", "fi-bcm-business", new Object[0]), emptyDimensionSet));
                // Returning false keeps the amount check from running for this row.
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataNotNullValidator";
    }
}
