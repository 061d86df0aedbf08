/*
 * Runs the investment data upgrades after a model is imported. It first sets up template and
 * process parameters, then upgrades relation types and MC/IC settings for the new model, and
 * finally clears dirty investment data for it.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.Lists;

import kd.fi.bcm.business.upgrade.InvChangeCaseScenarioUpgradeService;
import kd.fi.bcm.business.upgrade.InvChangeTypeResetUpgradeService;
import kd.fi.bcm.business.upgrade.InvRltEffectTempUpgradeService;
import kd.fi.bcm.business.upgrade.InvSheetTemplateProcessUpgradeService;
import kd.fi.bcm.business.upgrade.InvSheetTemplateUpgradeService;
import kd.fi.bcm.business.upgrade.InvTemplateMcAndIcUpgradeService;
import kd.fi.bcm.business.upgrade.InvTemplateRelationTypeUpgradeService;

/**
 * 导入模型后的投资数据升级
 */
public class InvUpgradeHelper {

    public static void upgradeAfterImportModel(long newModelId) {
        // 投资升级信息参数设置
        new InvSheetTemplateUpgradeService().upgrade();
        new InvSheetTemplateProcessUpgradeService().upgrade();

        // 投资升级模板参数设置
        new InvTemplateRelationTypeUpgradeService().upgradeByModel(newModelId);
        new InvTemplateMcAndIcUpgradeService().upgradeByModel(newModelId);

        // 投资脏数据修复
        new InvChangeTypeResetUpgradeService().deleteDirtyDataOfInv(newModelId);
        new InvChangeCaseScenarioUpgradeService().updateByModelId(newModelId);
        new InvRltEffectTempUpgradeService().doUpgrade(Lists.newArrayList(newModelId));
    }
}
