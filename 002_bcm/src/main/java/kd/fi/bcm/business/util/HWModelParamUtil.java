package kd.fi.bcm.business.util;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * HW 模型参数
 */
public class HWModelParamUtil {

    private HWModelParamUtil() {
    }

    /** Whether the model runs its business rules after ledger integration (HW application only). */
    public static boolean getIsExecuteRule(Long modelId) {
        // The model parameter is read only in the HW application, because of short-circuit
        // evaluation.
        return ConfigServiceHelper.isHwApp() && ConfigServiceHelper.getBoolParam(modelId, "isExecuteRule");
    }
}
