package kd.fi.bcm.business.upgrade;

import java.util.Collections;
import java.util.Map;

/**
 * 投资模板股比类型升级: the templates of a model name their relation types as base data, so the
 * model gets the relation types it lacks.
 */
public class InvTemplateRelationTypeUpgradeService extends BcmUpgradeService {

    public Map<String, Object> upgradeByModel(long modelId) {
        // The base-data init runs for this one model only, not for every model.
        new InvRelationTypeCombo2BaseDataUpgradeService().doInit(Collections.singleton(modelId));
        return success();
    }
}
