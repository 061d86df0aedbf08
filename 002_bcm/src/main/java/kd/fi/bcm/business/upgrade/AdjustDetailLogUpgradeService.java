/*
 * Upgrade step that passes fixed identifiers for bcm_rptadjust_list and a watch logger to
 * UpgradeServiceHelper.doUpgrade, then reports success; helper exceptions propagate.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @description 升级调整明细记录 bcm_rptadjust_list
 * 
 */

public class AdjustDetailLogUpgradeService extends BcmUpgradeService {
	@Override
	public Map<String, Object> upgrade() {
		WatchLogger  watch = BcmLogFactory.getWatchLogInstance(true,this.getClass());
		UpgradeServiceHelper.doUpgrade(watch,"3Y+12=EOVIL+", "bcm_rptadjust_list","47150e89000000ac","bcm_rptadjust_list");
		return success();
	}

}
