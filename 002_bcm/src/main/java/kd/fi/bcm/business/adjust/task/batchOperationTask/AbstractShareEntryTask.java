package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 共享分录任务基类: shares audited source adjustments of relation processes to other merge nodes.
 * A share adjustment is a copy of (part of) a source booked on the merge node that is the common
 * parent of its rows' organisations; the source keeps the relation in its shareentry rows
 * (shareadjust, shareorg) and lists the share organisations' names in allshareorg.
 */
abstract class AbstractShareEntryTask extends AbstractBatchOperationTask {

    /** the relations to add to the sources: source id to its new share adjustments */
    private final Map<Long, List<DynamicObject>> newShareRelations = new LinkedHashMap<>(16);

    /** the sources' current relations: source id to (share organisation number to share id) */
    private final Map<Long, Map<String, Long>> oldRelations = new HashMap<>(16);

    /**
     * Adds the checks the new share adjustments must pass before they are saved.
     */
    protected abstract void onTarAddValidators(AdjustValidatorExecute e);

    /**
     * A fresh executor of the target checks, sharing this task's context and record.
     */
    protected AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> getTarValidator() {
        // A new executor on each call, so validators from earlier calls never pile up. Failures go
        // to this task's record.
        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> executor = new AdjustValidatorExecute<>(_ctx());
        executor.setAdjLog(getRecordLog());
        onTarAddValidators(executor);
        return executor;
    }

    /**
     * The rows of the source grouped by balance group (group number), each group filed under the
     * merge node that is the common parent of its rows' organisations below the given merge node.
     */
    protected Map<IDNumberTreeNode, List<DynamicObject>> resolveCommonParentNode(DynamicObject adjust, List<DynamicObject> entryList,
                                                                                  IDNumberTreeNode mergeOrgNode) {
        Map<String, List<DynamicObject>> byGroup = new LinkedHashMap<>(8);
        for (DynamicObject entry : entryList) {
            // A null group number becomes "null", so all such rows form one group.
            byGroup.computeIfAbsent(String.valueOf(entry.getString("groupnum")), k -> new ArrayList<>(8)).add(entry);
        }
        Map<IDNumberTreeNode, List<DynamicObject>> result = new LinkedHashMap<>(8);
        // Groups that resolve to the same node are merged under it, in the order they were first
        // seen.
        byGroup.values().forEach(group -> result.computeIfAbsent(
                AdjustOperationHelper.resolveCommonParentNode(_ctx(), group, mergeOrgNode), k -> new ArrayList<>(16)).addAll(group));
        return result;
    }

    /**
     * A new share adjustment of the rows on the merge node: a copy of the source header and rows
     * with new ids, booked on the node, marked as a share (a share-linkage for linkage sources)
     * and audited. Null when the node is not found.
     */
    protected Pair<DynamicObject, List<DynamicObject>> shareEntry(DynamicObject adjust, List<DynamicObject> entrys, IDNumberTreeNode cpNode) {
        // Callers must handle null: a missing or not-found node gives no share.
        if (cpNode == null || cpNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        String modelNum = _ctx().getModelNum();
        DynamicObject entity = AdjustQueryServiceHelper.loadSingle(modelNum, "bcm_entitymembertree", cpNode.getId());
        DynamicObject share = AdjustOperationHelper.copyDynamicObject(adjust, true);
        share.set("id", getIdDistributor().getLongId());
        // The copy must not carry the source's share relations or share names of its own.
        share.getDynamicObjectCollection("shareentry").clear();
        share.set("allshareorg", null);
        share.set("entity", entity);
        // A linkage source gives a share-linkage; every other source gives a plain share.
        share.set("entrysource", ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(adjust.getString("entrysource"))
                ? ElimHeaderSourceEnum.SHARE_LINKAGE.getValue() : ElimHeaderSourceEnum.SHARE.getValue());
        share.set("sourcetype", ElimRptAdjSourceTypeEnum.SHARE.getValue());
        share.set("status", RptAdjustStatusEnum.AUDIT.status());
        // extend and extendfrom point back to the source's id and number.
        share.set("extend", adjust.getLong("id"));
        share.set("extendfrom", adjust.getString("number"));
        share.set("linkagelinksource", 0L);
        share.set("creator", AdjustQueryServiceHelper.loadSingle(modelNum, "bos_user", RequestContext.get().getCurrUserId()));
        share.set("createtime", TimeServiceHelper.now());
        share.getDynamicObjectCollection("commembentry").forEach(row -> {
            // Sub-row ids are cleared so the copies do not carry the source's row ids.
            row.set("id", null);
            // The common Entity member is moved to the node the share is booked on.
            if ("Entity".equals(row.getString("comdimension.number"))) {
                row.set("commembid", cpNode.getId());
            }
        });
        share.getDynamicObjectCollection("spreadmembentry").forEach(row -> row.set("id", null));
        List<DynamicObject> rows = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            DynamicObject row = AdjustOperationHelper.copyDynamicObject(entry, true);
            row.set("id", getIdDistributor().getLongId());
            // Rows point at the in-memory header; header and rows are saved separately by the
            // caller.
            row.set("adjust", share);
            row.set("merge", entity);
            // The display order is reset here; the caller sets it.
            row.set("showseq", 0);
            AdjustOperationHelper.fillAdjustDataOfOlapOrg(modelNum, row, true);
            rows.add(row);
        }
        return Pair.onePair(share, rows);
    }

    /**
     * The share adjustment the source currently has on the organisation, or null.
     */
    protected Long searchOldRelationId(long srcId, String orgNumber) {
        // Relations are loaded once per source and then served from the cache until
        // batchDeleteOldShareRelation drops them.
        return oldRelations.computeIfAbsent(srcId, this::loadRelations).get(orgNumber);
    }

    private Map<String, Long> loadRelations(long srcId) {
        Map<String, Long> relations = new HashMap<>(4);
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, "bcm_rptadjust");
        if (src != null) {
            for (DynamicObject row : src.getDynamicObjectCollection("shareentry")) {
                DynamicObject shareOrg = row.getDynamicObject("shareorg");
                long shareId = DynUtils.getBaseId(row, "shareadjust");
                // Rows without an organisation or a share id are skipped. A later row for the same
                // organisation number replaces an earlier one.
                if (shareOrg != null && shareId != 0L) {
                    relations.put(shareOrg.getString("number"), shareId);
                }
            }
        }
        return relations;
    }

    /**
     * Notes the relation of a new share adjustment; it is written by batchUpdateNewShareRelation.
     */
    protected void prepareInsertShareRelation(DynamicObject oldAdjust, DynamicObject newShare) {
        // Only noted here. Nothing reaches the sources until batchUpdateNewShareRelation runs.
        newShareRelations.computeIfAbsent(oldAdjust.getLong("id"), k -> new ArrayList<>(4)).add(newShare);
    }

    /**
     * Takes back the sources' share adjustments on the organisations of the scope, which the new
     * shares replace: out of the cube, deleted, and off the sources' share entries.
     */
    protected void batchDeleteOldShareRelation(Set<Long> srcPkIds, Collection<IDNumberTreeNode> orgScope) {
        if (srcPkIds == null || srcPkIds.isEmpty()) {
            return;
        }
        // Old shares are matched to the scope by organisation number, not by id.
        Set<String> scopeNums = orgScope.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        Set<Long> oldShareIds = new HashSet<>(16);
        for (Long srcId : srcPkIds) {
            oldRelations.computeIfAbsent(srcId, this::loadRelations).forEach((orgNum, shareId) -> {
                if (scopeNums.contains(orgNum)) {
                    oldShareIds.add(shareId);
                }
            });
        }
        CslSchemeAdjustShareHelper.deleteShareAdjusts(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(),
                _ctx().getPeriodId(), oldShareIds, srcPkIds);
        // The cached relations of these sources are dropped because they change here; the next
        // search reloads them.
        oldRelations.keySet().removeAll(srcPkIds);
    }

    /**
     * Writes the noted relations into the sources' share entries (shareadjust, shareorg).
     */
    protected void batchUpdateNewShareRelation() {
        if (newShareRelations.isEmpty()) {
            return;
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_rptadjust", "id,allshareorg,shareentry.shareadjust,shareentry.shareorg",
                new QFilter("id", "in", new ArrayList<>(newShareRelations.keySet())).toArray());
        for (DynamicObject source : sources) {
            // A loaded source with no noted relations gets no new rows.
            for (DynamicObject share : newShareRelations.getOrDefault(source.getLong("id"), new ArrayList<>())) {
                DynamicObject row = source.getDynamicObjectCollection("shareentry").addNew();
                row.set("shareadjust", share.getLong("id"));
                // The share organisation is the node the share is booked on, taken from its
                // entity.
                row.set("shareorg", DynUtils.getBaseId(share, "entity"));
            }
        }
        SaveServiceHelper.save(sources);
        // Cleared after saving, so a second call does not add the same rows again.
        newShareRelations.clear();
    }

    /**
     * Rebuilds each source's allshareorg from its share entries: the names of the share
     * organisations, comma-joined.
     */
    protected void updateAllShareOrg(List<DynamicObject> adjustDys) {
        List<Long> ids = adjustDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_rptadjust", "id,allshareorg,shareentry.shareadjust,shareentry.shareorg",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject source : sources) {
            // A set, so a name shared by several rows appears once and the joined order is not
            // fixed. A source with no share rows gets "".
            Set<String> names = new HashSet<>(4);
            for (DynamicObject row : source.getDynamicObjectCollection("shareentry")) {
                DynamicObject shareOrg = row.getDynamicObject("shareorg");
                // Rows without a share adjustment or organisation add no name.
                if (row.get("shareadjust") != null && shareOrg != null) {
                    names.add(shareOrg.getString("name"));
                }
            }
            source.set("allshareorg", String.join(",", names));
        }
        SaveServiceHelper.save(sources);
    }
}
