/*
 * Makes two UpgradeServiceHelper.doUpgrade calls. Each pairs a new permission item on
 * bcm_isrptschemelist with an old permission item on bcm_report_search, following the (new id, new
 * page, old id, old page) order used by the other services. It then returns success() without
 * calling super.upgrade().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 升级 报表方案列表 权限
 */
public class RpaStartAndLogPermUpgradeService extends BcmUpgradeService{

    @Override
    public Map<String, Object> upgrade(){
   
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,this.getClass());
        
          // 批量分配权限  报表方案列表  权限
        UpgradeServiceHelper.doUpgrade(logger,"1//K7E3YE3D6","bcm_isrptschemelist",
                "2R61+N3U6TJO","bcm_report_search");
        //单表数据权限分配   报表方案列表 单表权限
        UpgradeServiceHelper.doUpgrade(logger,"19VS4B4PNQ9Y","bcm_isrptschemelist",
                "2R613RSOI=8E","bcm_report_search");
        return success();
    }

  
}
