/*
 * Makes two UpgradeServiceHelper.doUpgrade calls that share one old permission item id but take it
 * from different pages. The first is bcm_adjusttemplatelist itself and the second is
 * bcm_rptadjust_list. Each maps it to a different new item on bcm_adjusttemplatelist. The method
 * returns success() afterwards.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 *<pre>
 *   “表间样式模板”列表权限数据迁移
 *1.旧的“bcm_rptadjust_list”权限迁移到新的“bcm_adjusttemplatelist”
 *2.旧的id：bcm_adjusttemplatelist插件和本身菜单权限迁移到自身id “bcm_adjusttemplatelist”
 *3.权限点单独分配，需要跟环境的取得新旧id关系一一对应，分别做迁移。
 *</pre>
 */
public class RptCommonTemplateListEditUpgradeService extends BcmUpgradeService{

    
    @Override
    public Map<String, Object> upgrade(){

        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,this.getClass());
        
        UpgradeServiceHelper.doUpgrade(logger,"4715a0df000000ac","bcm_adjusttemplatelist",
                "47150e89000000ac","bcm_adjusttemplatelist");
        
        // Only the old page differs from the call above, so both source pages get their own
        // mapping onto bcm_adjusttemplatelist.
        UpgradeServiceHelper.doUpgrade(logger,"47156aff000000ac","bcm_adjusttemplatelist",
                "47150e89000000ac","bcm_rptadjust_list");       
        
        return success();
    }

}
