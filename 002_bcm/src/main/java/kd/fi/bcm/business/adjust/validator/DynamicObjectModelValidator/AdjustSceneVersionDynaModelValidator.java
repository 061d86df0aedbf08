/*
 * Applies only when the context scenario is a quote scene. An adjustment whose own scenario
 * differs from the context's is rejected. Otherwise the scene version rules in
 * AdjustOperationHelper decide, and their failure message is recorded on the adjustment.
 */
package kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

public class AdjustSceneVersionDynaModelValidator extends AbstractDynamicModelValidator {
  @Override
  protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
    if (MergeControlHelper.isQuoteScene(_ctx().getModelId(), _ctx().getScenarioId())) {

      long sceneId = adjust.getBaseDataId("scenario");
      if (sceneId != _ctx().getScenarioId()) {
        addErrorMessage(adjust, ResManager.loadKDString("当前分录是源情景的数据，无法操作。", "AdjustmentServiceHelper_28", "fi-bcm-business"));
        // Returning here keeps the version check from running, so the adjustment gets at most one
        // error from this validator.
        return;
      }

      Pair<Boolean, String> validateResult = AdjustOperationHelper.validateSceneVersion(_ctx(), adjust, adjustDataList);
      if (!validateResult.p1) {
        addErrorMessage(adjust, validateResult.p2);
      }

    }
  }
}
