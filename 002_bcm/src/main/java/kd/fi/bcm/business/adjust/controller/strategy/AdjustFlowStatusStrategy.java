/*
 * Sets the adjustment form's buttons, text fields and base data fields from the adjustment's
 * workflow status, which each method looks up again from the model. TEMPSAVE, SAVE and BACK count
 * as editable: text fields get data permission and are enabled, and base data fields are left as
 * they are. In any other status, text and base data fields are disabled. COMMIT, RATIFY and AUDIT
 * each hide their own set of action buttons.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * @Description: 调整表状态控制策略
 */
public class AdjustFlowStatusStrategy extends AbstractAdjustStrategy {
    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel = context.getAdjust();
        RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjustModel.getStatus());
        // For AUDIT, COMMIT or RATIFY, the control being checked is itself hidden when its type is
        // 1. This happens before the per-status button rules below.
        if(
            (status == RptAdjustStatusEnum.AUDIT || status == RptAdjustStatusEnum.COMMIT || status == RptAdjustStatusEnum.RATIFY)
            && controlModel.getType() == 1
        ){
            hideControl(controlModel.getKey());
        }
        switch (status){
            // Example: a TEMPSAVE adjustment loses btn_submit here and then every button in the
            // SAVE/BACK block, so that block needs no copy for TEMPSAVE.
            case TEMPSAVE:
                hideControl("btn_submit");
                // falls through to the SAVE/BACK handling
            case SAVE:
            case BACK:
                hideControl("btn_ratify");
                // In editable states the audit button stays only when model parameter CM046 is
                // true.
                if(!ConfigServiceHelper.getBoolParam(context.getModelId(), "CM046")){
                    hideControl("btn_audit");
                }
                hideControl("btn_cancel_submit");
                hideControl("btn_cancel_ratify");
                hideControl("btn_back");
                hideControl("btn_elim");
                hideControl("btn_continue");
                hideControl("btn_entrysearch");
                hideControl("btn_shareentrysearch");
                hideControl("btn_sharesetting");
                break;
            // COMMIT keeps btn_back but hides btn_cancel_ratify, and it disables save rather than
            // hiding it.
            case COMMIT:
                hideControl("btn_spiltscrean");
                hideControl("btn_tempsave");
                hideControl("btn_submit");
                hideControl("btn_cancel_ratify");
                hideControl("btn_ratify");
                hideControl("btn_cancel_submit");
                disableControl("btn_save");
                hideControl("btn_elim");
                hideControl("btn_continue");
                hideControl("btn_createlinkage");
                hideControl("btn_addentry");
                hideControl("btn_adddiffentry");
                hideControl("btn_layout");
                hideControl("btn_entrysearch");
                hideControl("btn_shareentrysearch");
                hideControl("btn_sharesetting");
                break;
            // RATIFY does the reverse for those two buttons: btn_cancel_ratify stays and btn_back
            // is hidden.
            case RATIFY:
                hideControl("btn_spiltscrean");
                hideControl("btn_tempsave");
                hideControl("btn_submit");
                hideControl("btn_cancel_submit");
                hideControl("btn_ratify");
                hideControl("btn_back");
                disableControl("btn_save");
                hideControl("btn_elim");
                hideControl("btn_continue");
                hideControl("btn_createlinkage");
                hideControl("btn_addentry");
                hideControl("btn_adddiffentry");
                hideControl("btn_layout");
                hideControl("btn_entrysearch");
                hideControl("btn_shareentrysearch");
                hideControl("btn_sharesetting");
                break;
            // AUDIT keeps btn_back, btn_elim, btn_continue and the entry search and share buttons,
            // but hides btn_audit itself.
            case AUDIT:
                hideControl("btn_spiltscrean");
                hideControl("btn_tempsave");
                hideControl("btn_submit");
                hideControl("btn_cancel_submit");
                hideControl("btn_ratify");
                hideControl("btn_cancel_ratify");
                hideControl("btn_audit");
                disableControl("btn_save");
                hideControl("btn_createlinkage");
                hideControl("btn_addentry");
                hideControl("btn_adddiffentry");
                hideControl("btn_layout");
                break;
            default:
                break;
        }
    }

    @Override
    public void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel = context.getAdjust();
        RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjustModel.getStatus());
        // Both flags are written with the same value: true in the three editable states and false
        // otherwise.
        switch (status){
            case TEMPSAVE:
            case SAVE:
            case BACK:
                controlModel.setDataPerm(true);
                controlModel.setEnable(true);
                break;
            default:
                controlModel.setDataPerm(false);
                controlModel.setEnable(false);
                break;
        }
        // balancetext is hidden whatever the status is.
        hideControl("balancetext");
    }

    @Override
    protected void checkBaseDataControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel = context.getAdjust();
        RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjustModel.getStatus());
        switch (status){
            case TEMPSAVE:
            case SAVE:
            case BACK:
                break;
            default:
                disableControl(controlModel.getKey());
                break;
        }
    }
}
