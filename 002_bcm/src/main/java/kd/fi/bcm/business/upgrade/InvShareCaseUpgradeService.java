package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;

/**
 * 权益方案升级: shareholdings are kept per share case; a model gets its default case
 * ("defaultInvest", open to all users) and the shareholdings without a case are put under it.
 */
public class InvShareCaseUpgradeService extends BcmUpgradeService {

    private static final String DEFAULT_NUMBER = "defaultInvest";

    /**
     * @param model2ExistCase the models whose default case exists already, with its id
     * @param model2NewCase   the models to create the default case for, with the id to give it
     */
    public void upgradeStockData(Map<Long, Long> model2ExistCase, Map<Long, Long> model2NewCase) {
        // The new case is saved with the given id before the shareholdings are pointed at that id.
        model2NewCase.forEach((modelId, caseId) -> {
            DynamicObject shareCase = BusinessDataServiceHelper.newDynamicObject("bcm_invsharecase");
            shareCase.set("id", caseId);
            shareCase.set("model", modelId);
            shareCase.set("number", DEFAULT_NUMBER);
            shareCase.set("name", ResManager.loadKDString("默认方案", "InvShareCaseUpgradeService_0", "fi-bcm-business", new Object[0]));
            shareCase.set("scope", "1");
            SaveServiceHelper.save(new DynamicObject[] {shareCase});
            assignStockData(modelId, caseId);
        });
        // Existing cases receive only the shareholdings that still lack a case.
        model2ExistCase.forEach(InvShareCaseUpgradeService::assignStockData);
    }

    private static void assignStockData(Long modelId, Long caseId) {
        // Only rows with case id 0 or null are moved. Rows already in a case keep it, so a second
        // run changes nothing.
        DB.execute(BCMConstant.DBROUTE, "update t_bcm_invsharerela set fsharecaseid = ? where fmodelid = ? and (fsharecaseid = 0 or fsharecaseid is null)",
                new Object[] {caseId, modelId});
    }
}
