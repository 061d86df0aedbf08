/*
 * Checks whether an adjustment entry can be continued. An entry passes only if its journal type is
 * YEAR or PERIOD, its status is audited and it is not a linked entry. The checks run in that order
 * and stop at the first failure, so each entry gets at most one message.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * @description:校验是否符合延续的条件
 * @title: AdjustContinueCheckValidator
 */
public class AdjustContinueCheckValidator extends AbstractValidator {

	@Override
	protected void beforeValidate() {
		super.beforeValidate();
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// Any journal type other than YEAR or PERIOD, including null, fails the first check.
		if (!JournalTypeEnum.YEAR.getKey().equals(adjust.getString("journaltype")) && !JournalTypeEnum.PERIOD.getKey().equals(adjust.getString("journaltype"))) {
			addErrorMessage(adjust, ResManager.loadKDString("该分录不是延续类分录，无法进行操作。", "AdjustContinueOperation_0",
					"fi-bcm-business", new Object[] {}));
			return;
		}
		// Draft and other non-audited statuses are rejected before the link check runs.
		if(!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
			addErrorMessage(adjust, ResManager.loadKDString("只允许对已审核的调整抵销分录进行延续操作。", "AdjustContinueCheckValidator_1",
					"fi-bcm-business", new Object[] {}));
			return;
		}
		// Linked entries are rejected even when they are audited continuation entries.
		if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype")) {
			addErrorMessage(adjust,
					ResManager.loadKDString("分录为联动分录，操作失败。", "AdjustCreateLinkageOperation_2", "fi-bcm-business", new Object[] {}));
			return;
		}
	}

	@Override
	protected String getValidatorKey() {

		return "AdjustContinueCheckValidator";
	}

}
