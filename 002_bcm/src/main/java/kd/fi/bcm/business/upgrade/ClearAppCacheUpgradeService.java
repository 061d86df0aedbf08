/*
 * Upgrade step that only clears the application cache through AppCacheServiceHelper, then reports
 * success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/**
 * @description 清理应用的缓存数据
 * 
 */

public class ClearAppCacheUpgradeService extends BcmUpgradeService {
	
	@Override
	public Map<String, Object> upgrade() {
		AppCacheServiceHelper.clear();
		return success();
	}

}
