/*
 * Investment sheet templates come from InvSheetTemplateUpgradeService.loadInvSheetTemplates with
 * their model and process. Those without a process get the EJE member of their model's process
 * dimension. All changed templates are saved in one call.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;

/**
 * 投资底稿模板过程升级: investment sheet templates saved before they had a process generate their
 * entries in the equity elimination process (EJE) of their model.
 */
public class InvSheetTemplateProcessUpgradeService extends BcmUpgradeService {

    private static final String DEFAULT_PROCESS = "EJE";

    @Override
    public Map<String, Object> upgrade() {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject template : InvSheetTemplateUpgradeService.loadInvSheetTemplates("id,model,process")) {
            // A template counts as having a process only when the reference is set and its id is
            // not 0.
            if (template.get(InvSheetTemplateConstant.PROCESS) != null && template.getLong(InvSheetTemplateConstant.PROCESS + ".id") != 0L) {
                continue;
            }
            // The model number is found from the template's model id, and EJE is looked up in that
            // model.
            IDNumberTreeNode process = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(template.getLong("model.id")), DEFAULT_PROCESS);
            // When a model has no EJE member, its templates stay without a process and the step
            // still reports success.
            if (process != IDNumberTreeNode.NotFoundTreeNode) {
                template.set(InvSheetTemplateConstant.PROCESS, process.getId());
                changed.add(template);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return success();
    }
}
