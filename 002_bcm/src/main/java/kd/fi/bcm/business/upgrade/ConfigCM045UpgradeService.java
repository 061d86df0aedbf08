/*
 * Upgrade step whose upgradeBefore only delegates to inherited behavior.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

public class ConfigCM045UpgradeService extends BcmUpgradeService{
	@Override
	public Map<String, Object> upgradeBefore() {
		return super.upgradeBefore();
	}
}
