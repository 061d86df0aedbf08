/*
 * Validates adjustment entries against a quoted scenario. When the context's scenario is not a
 * quote scene, every entry passes without checks. Otherwise an entry must belong to the context's
 * own scenario. It then has to pass the helper's version check, whose Pair carries the result and
 * the error text.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 校验分录和当前场景的情况
 * 引用情况下的分录必须与场景相匹配
 */
public class AdjustSceneVersionValidator extends AbstractValidator {


	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// Both checks below apply only when the model marks the current scenario as a quote scene.
		if (MergeControlHelper.isQuoteScene(getModelId(), getCtx().getScenarioId())) {
			// 校验引用情况下的分录是否和场景匹配
			Long sceneId = DynUtils.getBaseId(adjust, "scenario");
			// An entry whose scenario differs from the context scenario is treated as
			// source-scenario data and rejected before the version check.
			if (sceneId != getCtx().getScenarioId()) {
				addErrorMessage(adjust,
						ResManager.loadKDString("当前分录是源情景的数据，无法操作。", "AdjustmentServiceHelper_28", "fi-bcm-business", new Object[]{}));
				return;
			}

			Pair<Boolean, String> validateResult = AdjustmentServiceHelper.validateSceneVersion(getCtx(), adjust,
					adjustDataList);
			// p1 false means the version check failed, and p2 holds the message to report.
			if (!validateResult.p1) {
				addErrorMessage(adjust, validateResult.p2);
			}
		}

	}

	/**
	 * Builds the unversioned-scenario message from three positional arguments: organization,
	 * fiscal year and period.
	 */
	public static String packErrorMsg(Object orgNum, String fynum, String periodNum) {
		return String.format(
				ResManager.loadKDString(
						"当前情景为版本化情景，%1$s组织在%2$s财年、%3$s期间未执行版本化，不允许操作调整分录数据。",
						"AdjustSceneVersionValidator_3", "fi-bcm-business", new Object[] {}),
				orgNum, fynum, periodNum);
	}

	@Override
	protected String getValidatorKey() {

		return "AdjustSceneVersionValidator";
	}

}
