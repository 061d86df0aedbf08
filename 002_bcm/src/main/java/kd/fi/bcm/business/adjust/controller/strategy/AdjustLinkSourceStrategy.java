/*
 * Adjusts buttons and text fields according to whether the adjustment form was opened as a link
 * page and how the adjustment was created.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

/**
 * @Description: 调整表联查控制策略
 */
public class AdjustLinkSourceStrategy extends AbstractAdjustStrategy {
    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        if(context.isLinkPage()){
            hideControl("btn_viewlinkage");
            hideControl("btn_adddiffentry");
        } else {
            hideControl("btn_viewadjust");
        }
        // The create-linkage button is hidden on any link page, and for adjustments whose link
        // create type equals the status of COMMONADJUST.
        if(AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(context.getAdjust().getLinkCreateType())
                || context.isLinkPage()){
            hideControl("btn_createlinkage");
        }
    }

    @Override
    public void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        // On a link page, the create type and journal type fields are disabled; elsewhere the link
        // info field is hidden.
        if(context.isLinkPage()){
            disableControl("linkcreatetype");
            disableControl("journaltype");
        } else {
            hideControl("linkinfo");
        }
    }
}
