package kd.fi.bcm.business.invest.invratio;

import java.util.Collection;
import java.util.Set;

import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * 投资关系查询: which organisations of a model the current user may work on in the ownership
 * settings, and which are effective or open in a period.
 */
public class InvRelationSearchService {

    private InvRelationSearchService() {
    }

    /**
     * Removes from orgIds the organisations the current user has no write permission on (an
     * administrator of the model keeps all); the same set is returned.
     */
    public static Set<Long> dealNoPermOrg(Set<Long> orgIds, long modelId) {
        // A null or empty set comes back as it is, with no permission lookup.
        if (CollectionUtil.isEmpty(orgIds)) {
            return orgIds;
        }
        PermissionServiceImpl permission = PermissionServiceImpl.getInstance(modelId);
        // An administrator skips the write-permission match.
        if (permission.isAdmin()) {
            return orgIds;
        }
        long dimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
        Set<Long> writable = permission.matchWritePermMembers(dimensionId, "bcm_entitymembertree", orgIds);
        // Changes the caller's set, which must be modifiable.
        orgIds.removeIf(id -> !writable.contains(id));
        return orgIds;
    }

    /**
     * Keeps in orgIds only the organisations effective in the merge structure of the scenario, year
     * and period; the same set is returned.
     */
    public static Set<Long> getEffectiveEntity(Set<Long> orgIds, long modelId, Long scenarioId, Long yearId, Long periodId) {
        if (CollectionUtil.isEmpty(orgIds)) {
            return orgIds;
        }
        // Only the keys of the returned map are used.
        Set<Long> effective = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                new FilterOrgStructParam(modelId, scenarioId, yearId, periodId), orgIds).keySet();
        // Changes the caller's set, which must be modifiable.
        orgIds.removeIf(id -> !effective.contains(id));
        return orgIds;
    }

    /**
     * The organisation numbers among the given ones whose period status (statusField of the period
     * settings, e.g. "datastatus") is open in the scenario, year and period.
     */
    public static Set<String> batchSelectPeriodStatusOpen(long modelId, Collection<String> orgNumbers, long scenarioId,
            long yearId, long periodId, String statusField) {
        // Only a pass-through to PeriodSettingHelper, with the same arguments.
        return PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, statusField);
    }
}
