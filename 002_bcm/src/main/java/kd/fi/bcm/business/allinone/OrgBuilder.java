package kd.fi.bcm.business.allinone;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;

/**
 * Builds the {@link OrgNode}s of one model, scenario, year and period from the entity tree: an
 * organization with its currencies and merge settings, and on request its direct children that the
 * merge structure of that period keeps.
 */
public class OrgBuilder {

    private static final String ENTITY_FIELDS = "id,number,name,parent,longnumber,isleaf,level,currency,storagetype,copyfrom";

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    /**
     * Built on first use and reused for every node this builder makes, so one builder sees a
     * single read of the period's merge structure.
     */
    private Table<String, String, Boolean> mergeStruct;

    private OrgBuilder(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    public static OrgBuilder build(Long modelId, Long scenarioId, Long fyId, Long periodId) {
        return new OrgBuilder(modelId, scenarioId, fyId, periodId);
    }

    /**
     * The node of one organization; its children are not read yet (see
     * {@link #extendDirectChildren}), so it is a leaf exactly when the entity tree says so.
     */
    public OrgNode genOrgNode(long orgId) {
        IDNumberTreeNode member = MemberReader.findEntityMemberById(modelId, orgId);
        // A null and the not-found marker both count as missing. The error names the id.
        if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织[%s]不存在。", "OrgBuilder_0",
                    "fi-bcm-business", new Object[0]), orgId));
        }
        return toOrgNode(member);
    }

    /**
     * Puts the direct children that take part in this period's merge structure under the node;
     * a node left without any becomes a leaf.
     */
    public void extendDirectChildren(OrgNode node) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("parent", "=", node.getId());
        // The dseq order does not decide the child order, which follows the member tree below.
        // This query only decides which children stay.
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_entitymembertree", ENTITY_FIELDS, filter.toArray(), "dseq");
        // With no children, the year lookup and the merge-structure filter are skipped.
        if (!rows.isEmpty()) {
            String fyNumber = MemberReader.findFyMemberById(modelId, fyId).getNumber();
            FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenarioId, fyNumber, periodId);
            // The rows left after this call are the children kept for this period.
            EntityVersioningUtil.filterOrgsByMergeStruct(param, rows);
        }
        Set<Long> effective = rows.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        List<OrgNode> children = new ArrayList<>(effective.size());
        // Children come from the cached member tree in its order. A row that has no matching child
        // there is dropped.
        IDNumberTreeNode member = MemberReader.findEntityMemberById(modelId, node.getId());
        for (IDNumberTreeNode child : member.getChildren()) {
            if (effective.contains(child.getId())) {
                children.add(toOrgNode(child));
            }
        }
        node.setChildren(children);
        // This replaces the tree's leaf flag set in toOrgNode, so a parent whose children are all
        // filtered out becomes a leaf.
        node.setLeaf(children.isEmpty());
    }

    private OrgNode toOrgNode(IDNumberTreeNode member) {
        OrgNode node = new OrgNode(member.getId(), member.getNumber());
        node.setName(member.getName());
        node.setLevel(member.getLevel());
        node.setLeaf(member.isLeaf());
        node.setEC(member.getCurrency());
        IDNumberTreeNode parent = member.getParent();
        // A top organization gets no parent number, PC or skip-merge flag, so it consolidates in
        // its own currency.
        if (parent != null && parent != IDNumberTreeNode.NotFoundTreeNode) {
            node.setParentNumber(parent.getNumber());
            node.setPC(parent.getCurrency());
            Boolean isMerge = getMergeStruct().get(parent.getNumber(), member.getNumber());
            // Only an explicit false skips the merge. A pair missing from the table reads as null
            // and is merged.
            node.setSkipMerge(Boolean.FALSE.equals(isMerge));
        }
        String aggOprt = member.getAggOprt();
        // The operator may be stored as either the sign or the name of SKIP; both mean skip.
        node.setSkipAggOprt(AggOprtEnum.SKIP.getSign().equals(aggOprt) || AggOprtEnum.SKIP.getName().equals(aggOprt));
        node.setMergeType(MergeControlHelper.getMergeSource(modelId, scenarioId, fyId, periodId, member.getId()));
        return node;
    }

    /**
     * Which child is merged into which parent in this period: row parent number, column child
     * number.
     */
    private Table<String, String, Boolean> getMergeStruct() {
        if (mergeStruct == null) {
            mergeStruct = HashBasedTable.create();
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("scenario", "=", scenarioId);
            filter.and("year", "=", fyId);
            filter.and("period", "=", periodId);
            for (DynamicObject row : QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", filter.toArray())) {
                // A later row for the same parent and child overwrites an earlier one.
                mergeStruct.put(row.getString("orgpnumber"), row.getString("orgnumber"), row.getBoolean("ismerge"));
            }
        }
        return mergeStruct;
    }
}
