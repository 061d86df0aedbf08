/*
 * Maps an old permission item on bcm_usertasklist to a new permission item on the same form
 * through one UpgradeServiceHelper.doUpgrade call, then returns success().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class PermissionClassAddUserTaskExportUpgradeService extends BcmUpgradeService{

    /**
     * DATAPERMFORM and oldPageNum hold the same form number but fill separate arguments of
     * doUpgrade: the target form and the source page.
     */
    private static String oldPerId = "47150e89000000ac";
    private static String newPerId = "1G2FW/G3YIL8";
    private static String DATAPERMFORM = "bcm_usertasklist";
    private static String oldPageNum="bcm_usertasklist";

    @Override
    public Map<String, Object> upgrade(){

        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,this.getClass());
        UpgradeServiceHelper.doUpgrade(logger,newPerId,DATAPERMFORM, oldPerId,oldPageNum);
        return success();
    }

}
