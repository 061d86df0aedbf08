/*
 * Carries one permission item from an old id to a new id on the bcm_dimensionmanager page through
 * a single UpgradeServiceHelper.doUpgrade call. It then returns success() without calling
 * super.upgrade().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 维度管理新增菜单权限
 */
public class MemReferReportUpgradeService extends BcmUpgradeService {

	private static String newPerId ="3LAVRDIIQVD/";
	private static String oldPerId = "4715a0df000000ac";
	private static String pageNum="bcm_dimensionmanager";

	@Override
	public Map<String, Object> upgrade() {

		WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,this.getClass());
        UpgradeServiceHelper.doUpgrade(logger,newPerId,pageNum,
				oldPerId,pageNum);
		return success();
	}

}
