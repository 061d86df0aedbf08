/*
 * Upgrade step that passes newPerId and oldPerId, each paired with the same page number, to
 * UpgradeServiceHelper.doUpgrade along with a watch logger, then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class EaDataPushUpgradeService extends BcmUpgradeService {
	private static String newPerId = "3TP3S5M+NPWB";
	private static String oldPerId = "47150e89000000ac";
	private static String pageNum = "bcm_ea_datapush_form";

	@Override
	public Map<String, Object> upgrade() {
		WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
		UpgradeServiceHelper.doUpgrade(logger, newPerId, pageNum, oldPerId, pageNum);
		return success();
	}

}
