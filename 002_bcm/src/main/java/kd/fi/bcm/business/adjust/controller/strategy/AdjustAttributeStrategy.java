/*
 * Applies attribute rules to an adjustment form: button rules depend on the journal type and on
 * whether a check record id is set, and text rules depend on the process, the spread dimensions
 * and whether the page was opened as a link page. Both methods read the adjustment from the
 * context and act only through the inherited hideControl and disableControl helpers.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.JournalTypeEnum;

/**
 * @Description: 调整表属性控制策略
 */
public class AdjustAttributeStrategy extends AbstractAdjustStrategy {

    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel = context.getAdjust();

        // The numeric journal type becomes a string key for the enum lookup. PERIOD or YEAR drops
        // the two normal-to buttons, NORMAL drops only continue-to-normal, and any other result
        // drops all three.
        JournalTypeEnum journalType = JournalTypeEnum.getEumByKey(Integer.toString(adjustModel.getJournaltype()));
        if (journalType == JournalTypeEnum.PERIOD || journalType == JournalTypeEnum.YEAR){
            hideControl("btn_normal_to_period");
            hideControl("btn_normal_to_year");
        } else {
            if(journalType == JournalTypeEnum.NORMAL){
                hideControl("btn_continue_to_normal");
            } else {
                hideControl("btn_normal_to_period");
                hideControl("btn_normal_to_year");
                hideControl("btn_continue_to_normal");
            }
        }

        // A null id and an id of 0 both count as having no check record.
        if(adjustModel.getCheckrecordId() == null || adjustModel.getCheckrecordId().longValue() == 0){
            hideControl("btn_viewcheckrecord");
        }
    }

    @Override
    public void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel = context.getAdjust();
        // The entity field goes when the process is not a relating process, or when any spread
        // dimension entry has number bcm_mergenode.
        if (!OrgRelaProcessMembPool.isRelaProcess(adjustModel.getProcess())
                || adjustModel.getSpreadDimensionEntries().stream().anyMatch(p->p.getNumber().equals("bcm_mergenode"))) {
            hideControl("entity");
        }

        // Outside a link page, processes CADJ and ADJ lose the business type text; every other
        // case disables and hides bussnesstype instead.
        if(!context.isLinkPage()
                && ("CADJ".equals(adjustModel.getProcess()) || "ADJ".equals(adjustModel.getProcess()))){
            hideControl("businesstypetext");
        } else {
            disableControl("bussnesstype");
            hideControl("bussnesstype");
        }

        if(context.isLinkPage()){
            disableControl("balancetype");
        }
    }

}
