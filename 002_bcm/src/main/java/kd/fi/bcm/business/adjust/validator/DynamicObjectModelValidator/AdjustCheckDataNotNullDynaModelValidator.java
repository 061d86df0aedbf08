/*
 * Checks each entry row of each adjustment that needCheck accepts for two things: that the row's
 * dimension members resolve to non-root members, and that its amount fields are filled
 * consistently. Problems are added as row messages, which the base validator joins into one error
 * per adjustment. Rows rejected by needCheck get neither check.
 */
package kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;

/**
 * 分录维度成员及金额数据不能为空的校验器
 */
public class AdjustCheckDataNotNullDynaModelValidator extends AbstractDynamicModelValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
        adjustDataList.forEach(rowData -> {
            if (!needCheck(rowData)) {
                return;
            }
            boolean isNormal = checkDimensionMemNotNull(rowData);
            // Because of the short-circuit, the amount check runs only when the dimension check
            // passed, so a row gets at most one message.
            isNormal = isNormal && checkBigDecimalValNotNull(adjust, rowData);
        });
    }


    /**
     * 检查金额字段的值是否完整，如果开启多币别
     * 还需要结合折算前金额和汇率的录入情况校验
     *
     * @param adjust
     * @param rowData
     * @return
     */
    private boolean checkBigDecimalValNotNull(IDynamicObjectModel adjust, IDynamicObjectModel rowData) {
        // Rate-difference rows are exempt from the amount check.
        if (AdjustEntryRowTypeEnum.RATE_DIFF.getValue().intValue() == rowData.getInt("entryrowtype")) {
            return true;
        }
        boolean isMutiCurrency = adjust.getBoolean("multiplecurrency");
        boolean isDValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("debit"));
        boolean isCValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("credit"));
        boolean isSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("summoney"));
        // Amounts count as complete when exactly one of debit and credit is non-zero and the sum
        // is non-zero. For example, debit 100, credit 0, sum 100 is complete, but debit 100,
        // credit 50 is not.
        boolean isNotEmpty = (isDValueEmpty ^ isCValueEmpty) && !isSumValueEmpty;
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        boolean isUse = Boolean.TRUE;
        if (isMutiCurrency) {
            boolean isRateValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("rate"));
            boolean isCvtBefDValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforedebit"));
            boolean isCvtBefCValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforecredit"));
            boolean isCvtBefSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforesummoney"));
            boolean cvtBeforeNotEmpty = (isCvtBefCValueEmpty ^ isCvtBefDValueEmpty) && !isCvtBefSumValueEmpty;
            boolean cvtBeforeAllEmpty = isCvtBefCValueEmpty && isCvtBefDValueEmpty && isCvtBefSumValueEmpty;
            // A row fails if its amounts are complete but all pre-conversion amounts are zero. It
            // also fails if both amount sets are complete and the rate is zero. For example, debit
            // 100, sum 100, pre-conversion debit 80, sum 80, rate 0 fails. Incomplete converted
            // amounts pass here.
            isUse = (!cvtBeforeAllEmpty || !isNotEmpty) && (!cvtBeforeNotEmpty || !isNotEmpty || !isRateValueEmpty);
        } else {
            // With a single currency the amounts must be complete or all zero. For example, debit
            // 0, credit 0, sum 50 fails.
            isUse = isNotEmpty || isAllEmpty;
        }
        if (!isUse) {
            addRowErrorMsg(rowData, ResManager.loadKDString("金额数据不完整，请检查。", "AdjustCheckDataNotNullValidator_0", "fi-bcm-business", new Object[0]));
        }
        return isUse;
    }

    /**
     * 检查维度成员是否录入完整
     *
     * @param rowData
     * @return
     */
    private boolean checkDimensionMemNotNull(IDynamicObjectModel rowData) {
        // Only rows flagged isdefaultcurrency get the dimension check.
        if (rowData.getBoolean("isdefaultcurrency")) {
            Set<String> emptyDimensionSet = new HashSet<>(16);
            for (Dimension dim : _ctx().getSctx().getDimensions()) {
                IDNumberTreeNode memNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), dim.getNumber(), rowData.getBaseDataId(dim.getFieldmapped()));
                // A dimension counts as empty when its member id is not found in the model's
                // cached tree or resolves to the root, which has no parent.
                if (IDNumberTreeNode.NotFoundTreeNode != memNode && memNode.getParent() != null) {
                    // 成员存在且不是根节点
                    continue;
                }
                emptyDimensionSet.add(dim.getName());
            }
            if (!emptyDimensionSet.isEmpty()) {
                // All missing dimension names go into one message, in the unspecified order of the
                // HashSet.
                addRowErrorMsg(rowData,
                        String.format(ResManager.loadKDString("以下维度%s成员为空，请检查。", "AdjustCheckDataNotNullValidator_1", "fi-bcm-business", new Object[0]), emptyDimensionSet));
                return false;
            }
        }
        return true;
    }


}
