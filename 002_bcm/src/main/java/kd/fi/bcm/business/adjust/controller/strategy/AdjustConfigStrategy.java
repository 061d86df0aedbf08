/*
 * Hides a fixed set of buttons on the configuration form, plus a few more buttons and text fields
 * depending on a model parameter and the application type.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

public class AdjustConfigStrategy extends AbstractAdjustStrategy {

    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        hideControl("btn_check");
        hideControl("btn_changeliststyle");
        hideControl("btn_changeorgstyle");
        hideControl("btn_compute");
        hideControl("btn_cancel_submit");
        hideControl("btn_cancel_ratify");
        hideControl("btn_ratify");

        // The same-column button stays only when parameter CM051 of the current model is true.
        if (!ConfigServiceHelper.getBoolParam(context.getModelId(), "CM051")) {
            hideControl("btn_showsamecolmun");
        }
    }

    @Override
    public void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        // The three text controls are hidden only when the current control model is visible and
        // isHwApp returns true.
        if (controlModel.isVisible() && ConfigServiceHelper.isHwApp()) {
            hideControl("linkcreatetype");
            hideControl("multiplecurrencytext");
            hideControl("foreigncurrencytext");
        }
    }

}
