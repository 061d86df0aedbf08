/*
 * Recalculates dynamic stock ratio rows for a set of merge nodes and replaces the stored rows of
 * those nodes. calculate first collects the numbers of the merge nodes and, for type 2, loads the
 * stored summary rows. Then, for each non-leaf node, it sets the share case, merge organisation
 * and effective organisations on the shared context, and only after that runs calculateMerge and,
 * when the model has same-control change types, the common-parent calculation; both read that
 * context. calculateMerge groups the period's shareholding records by shareholder and investee
 * into DynamicStockNode objects and fills in the keys of the rows they generate. save then deletes
 * the old rows of all the given nodes and adds the new ones.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 动态股比计算: the shareholding changes of a period, per merge node. For every merge node, each
 * shareholding record of the share case dated in the period whose invested company is effective
 * under the node gives the node's dynamic stock ratio rows (bcm_dynamicstockratio) of its
 * shareholder, invested company and change type; the same-control common parents add their rows
 * (CommonParentDynamicStockCalculate). A recalculation replaces the rows of the merge nodes; with
 * calculation type 2 the ratios confirmed by hand are kept.
 */
public class InvDynamicStockService {

    /** The organisations a recalculation covers. */
    public enum CalcRangeEnum {
        /** the selected organisation only */
        onlySelf(1),
        /** the selected organisation and its subordinate merge nodes */
        includeSub(2);

        private final int code;

        CalcRangeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Shared, mutable state: calculate rewrites its share case, merge organisation and effective
     * organisations for each merge node before the per-node calculations read them.
     */
    private final InvStructureContext ctx;
    /**
     * Here only the value 2 changes behaviour, by loading stored rows to keep; the value is also
     * passed on to the common-parent calculation.
     */
    private final int calType;
    private final Integer scale;

    /**
     * @param calType 1 calculates anew, 2 keeps the ratios confirmed by hand
     * @param scale   decimals the ratios are rounded to; null leaves them as computed
     */
    public InvDynamicStockService(InvStructureContext ctx, int calType, Integer scale) {
        this.ctx = ctx;
        this.calType = calType;
        this.scale = scale;
    }

    /**
     * Calculates and saves the dynamic stock ratios of the merge nodes; gives the rows saved.
     */
    public List<DynamicObject> calculate(Collection<Long> mergeIds, Map<Long, Long> orgToCaseMap) {
        // Collects the rows of every node, from both the node's own calculation and the
        // common-parent calculation.
        List<DynamicObject> result = new ArrayList<>(16);
        // The first pass collects the numbers of every merge node found, leaves included; ids that
        // are not found are skipped. The set is handed to each common-parent calculation.
        Set<String> mergeNums = new HashSet<>(mergeIds.size());
        for (Long mergeId : mergeIds) {
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(ctx.getModelNum(), mergeId);
            if (mergeNode == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            mergeNums.add(mergeNode.getNumber());
        }
        // Loaded once for all nodes before the loop and shared with the common-parent calculation.
        // keepModified removes each entry it matches, so a stored row is reused at most once.
        Map<String, DynamicObject> modified = calType == 2 ? loadModified(mergeIds) : null;
        for (Long mergeId : mergeIds) {
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(ctx.getModelNum(), mergeId);
            // Leaves and unknown ids give no rows, but their stored rows are still deleted by
            // save, because it deletes by the whole mergeIds collection.
            if (mergeNode == IDNumberTreeNode.NotFoundTreeNode || mergeNode.isLeaf()) {
                continue;
            }
            // The share case is found by the id of the node's base tree node, not the merge id; a
            // missing mapping gives null.
            Long shareCaseId = orgToCaseMap.get(mergeNode.getBaseTreeNode().getId());
            ctx.setShareCaseId(shareCaseId);
            ctx.setMergeOrgId(mergeId);
            // The effective organisations are the node's descendants that are effective in the
            // context's scenario, year and period under the merge structure.
            ctx.setEffectiveOrg(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                    new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId()),
                    mergeNode.getAllChildrenIds()).keySet());
            result.addAll(calculateMerge(mergeNode, modified));

            if (!hasSameControlChangeTypes()) {
                continue;
            }
            InvDynamicStockParam param = new InvDynamicStockParam();
            param.setMergeId(mergeId);
            param.setCalType(calType);
            param.setShareCaseId(shareCaseId);
            param.setOrgUnitNumLists(mergeNums);
            param.setOrgToCaseMap(orgToCaseMap);
            CommonParentDynamicStockCalculate commonParent = new CommonParentDynamicStockCalculate(ctx, param);
            commonParent.setScale(scale);
            commonParent.setModifyDynamicStockMap(modified);
            result.addAll(commonParent.calculateResult());
        }
        // Saving happens once, after all nodes are calculated.
        save(mergeIds, result);
        return result;
    }

    /**
     * Whether the model has change types of same-control additions or disposals; without them no
     * same-control common parent can be paired.
     */
    private boolean hasSameControlChangeTypes() {
        // The model's scope for these two same-control values is resolved by the helper; an empty
        // scope means false.
        Set<String> sameControl = new HashSet<>(2);
        sameControl.add(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue());
        sameControl.add(OrgBizChangeTypeEnum.sameControlDisposal.getValue());
        return !InvDynamicStockRatioHelper.resolveBizTypeScope(ctx.getModelId(), sameControl).isEmpty();
    }

    private List<DynamicObject> calculateMerge(IDNumberTreeNode mergeNode, Map<String, DynamicObject> modified) {
        // Effective organisation ids become member numbers, and ids not found are dropped. An
        // empty result returns before any query.
        Set<String> investees = ctx.getEffectiveOrg().stream()
                .map(id -> MemberReader.findEntityMemberById(ctx.getModelNum(), id))
                .filter(n -> n != IDNumberTreeNode.NotFoundTreeNode).map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        List<DynamicObject> rows = new ArrayList<>(16);
        if (investees.isEmpty()) {
            return rows;
        }
        // Matches records of the model and the current share case for the given investees, with
        // investdate from the start date to the end date inclusive, ordered by investdate.
        QFBuilder qf = new QFBuilder("model", "=", ctx.getModelId());
        qf.add("sharecase", "=", ctx.getShareCaseId());
        qf.add("investeecompany.number", "in", investees);
        qf.add("investdate", ">=", ctx.getStartDate());
        qf.add("investdate", "<=", ctx.getEndDate());
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_invsharerela",
                String.join(",", InvDynamicStockRatioHelper.getInvShareRelaSelectField()), qf.toArray(), "investdate");
        Map<String, DynamicStockNode> nodes = new HashMap<>(16);
        for (DynamicObject record : records) {
            // The key joins shareholder and investee numbers, for example "A01|B02". Each record
            // goes into the child node for its change-type number.
            String key = record.getString("shareholder.number") + "|" + record.getString("investeecompany.number");
            nodes.computeIfAbsent(key, k -> new DynamicStockNode(ctx, scale))
                    .addChildDynamicStockInfo(record, record.getString("invchangetype.number"));
        }
        // Sorting by key makes the row order repeatable: "A|X" comes before "B|X". Splitting with
        // limit 2 keeps everything after the first "|" as the investee number.
        nodes.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            String[] pair = e.getKey().split("\\|", 2);
            // The shareholder is looked up in the InternalCompany dimension and the investee in
            // Entity, both by number.
            IDNumberTreeNode shareholder = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "InternalCompany", pair[0]);
            IDNumberTreeNode investee = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "Entity", pair[1]);
            InvDynamicStockRatioHelper.iteratorDynamicStockNode(e.getValue(), (changeType, row) -> {
                row.set("model", ctx.getModelId());
                row.set("scenario", ctx.getScenarioId());
                row.set("year", ctx.getFyId());
                row.set("period", ctx.getPeriodId());
                row.set("status", InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode());
                row.set("modifytime", ctx.curDate());
                row.set("modifierid", RequestContext.getOrCreate().getCurrUserId());
                row.set("sharecase", ctx.getShareCaseId());
                row.set("shareholder", shareholder.getId());
                row.set("investeecompany", investee.getId());
                row.set("merge", mergeNode.getId());
                // Only summary rows, and only when stored rows were loaded (type 2), take over
                // stored values; detail rows always keep their computed values.
                if (modified != null && row.getInt("level") == InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode()) {
                    keepModified(modified, mergeNode.getNumber(), pair[0], pair[1], changeType, row);
                }
                rows.add(row);
            });
        });
        return rows;
    }

    /**
     * The stored summary rows of the merge nodes by InvDynamicStockRatioHelper.packKey.
     */
    private Map<String, DynamicObject> loadModified(Collection<Long> mergeIds) {
        Map<String, DynamicObject> modified = new HashMap<>(16);
        DynamicObjectCollection stored = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(ctx.getScenarioId(), ctx.getFyId(),
                ctx.getPeriodId(), new ArrayList<>(0), mergeIds, InvDynamicStockRatioConstant.getSelectFields());
        // Rows are put in ascending id order, so when two rows share a key the higher id wins. For
        // example, ids 7 and 9 with the same key keep row 9.
        stored.stream().sorted(Comparator.comparing(d -> d.getLong("id"))).forEach(d -> modified.put(InvDynamicStockRatioHelper.packKey(
                d.getString("merge.number"), d.getString("shareholder.number"), d.getString("investeecompany.number"),
                d.getString("invchangetype.number")), d));
        return modified;
    }

    private static void keepModified(Map<String, DynamicObject> modified, String merge, String holder, String invest, String changeType,
            DynamicObject row) {
        // Removing the entry makes each stored row match at most once. With no stored row, the
        // computed values stay.
        DynamicObject old = modified.remove(InvDynamicStockRatioHelper.packKey(merge, holder, invest, changeType));
        if (old == null) {
            return;
        }
        // A row counts as changed by hand when its status is "1" or its confirmed opening or
        // change ratio differs from the computed one. For example, openscale 0.30 against
        // confirmopenscale 0.25 counts. compareTo ignores scale, so 0.30 and 0.3 are equal.
        boolean byHand = "1".equals(old.getString("status")) || old.getBigDecimal("openscale").compareTo(old.getBigDecimal("confirmopenscale")) != 0
                || old.getBigDecimal("changescale").compareTo(old.getBigDecimal("confirmchangescale")) != 0;
        if (byHand) {
            row.set("confirmopenscale", old.get("confirmopenscale"));
            row.set("confirmchangescale", old.get("confirmchangescale"));
            row.set("confirmsharescale", old.get("confirmsharescale"));
            row.set("status", old.get("status"));
        }
        // seqnum is copied whether or not the row was changed by hand, so the stored order is
        // kept.
        row.set("seqnum", old.get("seqnum"));
    }

    private void save(Collection<Long> mergeIds, List<DynamicObject> rows) {
        // The delete runs before the insert inside the lambda given to executeWithTX, so the new
        // rows are not caught by the delete filter.
        PlatUtil.executeWithTX(tx -> {
            // The filter covers every given merge id for the context's model, scenario, year and
            // period, including nodes that produced no rows.
            QFBuilder del = new QFBuilder("model", "=", ctx.getModelId());
            del.add("scenario", "=", ctx.getScenarioId());
            del.add("year", "=", ctx.getFyId());
            del.add("period", "=", ctx.getPeriodId());
            del.add("merge", "in", mergeIds);
            DeleteServiceHelper.delete(InvDynamicStockRatioConstant.ENTITY_TYPE, del.toArray());
            InvDynamicStockRatioHelper.newAddSave(rows);
        });
    }
}
