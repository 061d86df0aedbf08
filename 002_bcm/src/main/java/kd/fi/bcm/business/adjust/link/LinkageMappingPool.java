package kd.fi.bcm.business.adjust.link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 联动映射池: the enabled linkage mappings (bcm_linkagemapping) of a model that apply to the
 * scenario, with their organisation scopes, used to find the mappings a source detail row takes
 * part in.
 */
public class LinkageMappingPool {

    private final long modelId;
    private final long scenarioId;
    private final String modelNum;
    private final List<DynamicObject> mappings = new ArrayList<>(16);
    /** mapping id to its organisation scope; no key when the mapping applies to every organisation */
    private final Map<Long, DimensionScope> applyEntityScopes = new HashMap<>(16);

    /**
     * @param yearId   the year of the source data
     * @param periodId the period of the source data
     */
    public LinkageMappingPool(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.modelNum = MemberReader.findModelNumberById(modelId);
    }

    /**
     * Loads the mappings that apply to the scenario and are enabled. Nothing is loaded when there
     * is no source data to link.
     */
    public void initAdjustLinkageConfig(DynamicObjectCollection sourceDatas) {
        // Clearing first means a call with no source data or no matching mapping leaves the pool
        // empty instead of keeping an earlier load.
        mappings.clear();
        applyEntityScopes.clear();
        if (sourceDatas == null || sourceDatas.isEmpty()) {
            return;
        }
        // Copied into a new list because retainAll changes it; only ids that apply to the scenario
        // and are enabled remain.
        List<Long> ids = new ArrayList<>(LinkageMappingServiceHelper.queryIds(modelId, scenarioId));
        ids.retainAll(LinkageMappingServiceHelper.queryEnableIdsByModelid(modelId));
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load(ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping").getDynamicObjectType());
        mappings.addAll(Arrays.asList(dys));
        for (DynamicObject mapping : mappings) {
            DimensionScope scope = LinkageMappingServiceHelper.getApplyEntityScope(modelId, mapping);
            // A null scope leaves no key, which applyEntity reads as every organisation.
            if (scope != null) {
                applyEntityScopes.put(mapping.getLong("id"), scope);
            }
        }
    }

    /**
     * True when no mapping applies.
     */
    public boolean nonLinkageConfig() {
        // Also true before initAdjustLinkageConfig is called.
        return mappings.isEmpty();
    }

    /**
     * The mappings the row may start: those with a source row (any row not of the target type)
     * whose account range holds the row's account.
     */
    public List<DynamicObject> getNeedLinkageConfig(DynamicObject sourcedata) {
        if (mappings.isEmpty()) {
            return Collections.emptyList();
        }
        // The row's account is looked up once and matched against the account range of each source
        // entry.
        IDNumberTreeNode account = BcmThreadCache.findNodeById(modelNum, "Account", DynUtils.getBaseId(sourcedata, "account"));
        List<DynamicObject> result = new ArrayList<>(4);
        for (DynamicObject mapping : mappings) {
            for (DynamicObject entry : mapping.getDynamicObjectCollection("entryentity")) {
                // Target-type entries are skipped; an entry of any other type counts as a source.
                if (LinkageTypeEnum.TARGET.getIndex().equals(entry.getString("linkagetype"))) {
                    continue;
                }
                IDNumberTreeNode linkAccount = BcmThreadCache.findNodeById(modelNum, "Account", DynUtils.getBaseId(entry, "account"));
                if (LinkageMappingServiceHelper.checkIsMatch(linkAccount, account, false)) {
                    result.add(mapping);
                    // One matching entry is enough; the break keeps a mapping from being added
                    // twice.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Whether the mapping applies to the organisation of the row: its merge node for relation
     * processes, otherwise its own organisation. A mapping with no organisation scope applies to
     * all.
     */
    public boolean applyEntity(DynamicObject linkageData, DynamicObject sourcedata) {
        DimensionScope scope = applyEntityScopes.get(linkageData.getLong("id"));
        if (scope == null) {
            return true;
        }
        boolean rela = OrgRelaProcessMembPool.isRelaProcess(sourcedata.getString("process.number"));
        String orgNum = sourcedata.getString(rela ? "merge.number" : "entity.number");
        // A row without an organisation number matches no scoped mapping.
        return orgNum != null && scope.contains(orgNum);
    }
}
