/*
 * Gathers the adjustment's organisations into an ordered id-to-number map, then checks them with
 * at most two batched lookups. The status check runs first and the period check second. The first
 * organisation that fails adds an error and returns, so an adjustment gets at most one message.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Checks that the data of an adjustment may be written into (audit) or taken out of (send-back)
 * the cube: every organisation the adjustment belongs to (the merge node for relation processes,
 * otherwise the organisation of each default-currency row) must still be "in process" in the
 * smart consolidation and, when model parameter CM012 is on, have its adjustment-entry period
 * open.
 */
public class AdjustCheckDataSysToMDDValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        long scene = DynUtils.getBaseId(adjust, "scenario");
        long year = DynUtils.getBaseId(adjust, "year");
        long period = DynUtils.getBaseId(adjust, "period");
        Map<Long, String> belongOrgs = collectBelongOrgs(adjust, adjustDataList);
        // No organisation could be resolved, so there is nothing to check.
        if (belongOrgs.isEmpty()) {
            return;
        }
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), belongOrgs.keySet(), scene, year, period);
        for (Map.Entry<Long, String> org : belongOrgs.entrySet()) {
            // An organisation with no status, or a null result map, is treated as passing.
            McStatus mcStatus = mcStatusMap == null ? null : mcStatusMap.get(org.getKey());
            // isSubmit() true means the status is no longer in process, which blocks both audit
            // and send-back.
            if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
                addErrorMessage(adjust, String.format(ResManager.loadKDString(
                        "%s在智能合并中对应的状态不是处理中，无法进行审核以及审核后的打回操作。",
                        "AdjustCheckDataSysToMDDValidator_0", "fi-bcm-business", new Object[0]), org.getValue()));
                return;
            }
        }
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            Set<String> openOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(),
                    new HashSet<>(belongOrgs.values()), scene, year, period, "entrystatus");
            // A null result is treated as no organisation being open, so the first organisation
            // then fails.
            Set<String> open = openOrgs == null ? Collections.emptySet() : openOrgs;
            for (String orgNum : belongOrgs.values()) {
                // For example, with organisations A and B and only A open, the error names B.
                if (!open.contains(orgNum)) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString(
                            "当前%s组织调整分录期间已关闭或未开启，无法进行操作。",
                            "AdjustCheckDataSysToMDDValidator_1", "fi-bcm-business", new Object[0]), orgNum));
                    return;
                }
            }
        }
    }

    private Map<Long, String> collectBelongOrgs(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // Insertion order makes the error name the first failing organisation in row order.
        Map<Long, String> orgs = new LinkedHashMap<>(8);
        if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
            addOrg(orgs, DynUtils.getBaseId(adjust, "entity"));
        } else {
            for (DynamicObject row : adjustDataList) {
                if (row.getBoolean("isdefaultcurrency")) {
                    addOrg(orgs, DynUtils.getBaseId(row, "entity"));
                }
            }
        }
        return orgs;
    }

    private void addOrg(Map<Long, String> orgs, Long orgId) {
        // Ids that are null, 0 (unset) or already collected are skipped, so each organisation is
        // looked up once.
        if (orgId == null || orgId == 0L || orgs.containsKey(orgId)) {
            return;
        }
        IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelNum(), orgId);
        // Ids that are not found in the entity tree are left out, so they are never checked.
        if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
            orgs.put(orgId, node.getNumber());
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataSysToMDDValidator";
    }
}
