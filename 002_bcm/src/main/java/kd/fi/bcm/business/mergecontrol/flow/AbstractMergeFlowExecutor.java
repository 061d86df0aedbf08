package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/**
 * A stage operation of the merge flow (approve/commit, back) over the organizations chosen, and
 * with "includeson" their descendants. The organizations are handled level by level in the order
 * {@link #sortGroup} gives, so that a level sees what the level before it has done: each group is
 * initialised, checked, and the organizations that passed are submitted.
 */
public abstract class AbstractMergeFlowExecutor implements IMergeExecutor {

    protected MergeControlService mergeService = MergeControlService.getInstance();
    protected McContext ctx;
    /** The organizations of the group at work (bcm_entitymembertree rows). */
    protected List<DynamicObject> sortOrg = new ArrayList<>(10);
    /** The organizations of the group that passed the check. */
    protected List<DynamicObject> checkedList = new ArrayList<>(10);
    protected Map<Long, MergeData> mcDataMap = new HashMap<>(16);
    protected Map<Long, DynamicObject> taskMap = new HashMap<>(16);
    /** Organization and currency keys already handled in this operation. */
    protected Set<String> dealOrgNumber = new HashSet<>(16);
    protected Set<String> periodStatusOpenOrgNumbers = new HashSet<>(16);
    protected boolean OPEN_CM012 = false;
    private List<DynamicObject> allOrg;

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        this.ctx = mcContext;
        this.allOrg = loadOrgs();
        ResultBox result = ResultBox.of();
        TreeMap<Integer, List<DynamicObject>> groups = sortGroup();
        // When no organization qualifies, an empty group is added so the loop still runs once and
        // check() can still report for the operation.
        if (groups.isEmpty()) {
            groups.put(0, new ArrayList<>(0));
        }
        // A TreeMap yields its groups in ascending key order, so the keys sortGroup() picks decide
        // which level goes first.
        for (List<DynamicObject> group : groups.values()) {
            sortOrg = group;
            // State is reset for each group so its check and submit never see an earlier group's
            // passed organizations, data or tasks. dealOrgNumber is not reset, so a key handled by
            // an earlier group stays handled for the rest of the operation.
            checkedList = new ArrayList<>(group.size());
            mcDataMap = new HashMap<>(16);
            taskMap = new HashMap<>(16);
            init();
            ResultBox check = check();
            result.append(check);
            // submit() is skipped for a group where nothing passed, but that group's check result
            // is still kept.
            if (!checkedList.isEmpty()) {
                result.append(submit());
            }
        }
        return result;
    }

    /** The organizations of the operation grouped by their level in the entity tree. */
    protected Map<Integer, List<DynamicObject>> getOrgGroup() {
        // Groups are keyed by the "level" field and sorted ascending; orgs at levels 3, 1 and 3
        // give {1=[..], 3=[.., ..]}.
        return allOrg.stream().collect(Collectors.groupingBy(o -> o.getInt("level"), TreeMap::new, Collectors.toList()));
    }

    /** The groups in the order they are handled. */
    protected abstract TreeMap<Integer, List<DynamicObject>> sortGroup();

    protected abstract void init();

    protected abstract ResultBox check();

    protected abstract ResultBox submit();

    /**
     * The chosen organizations and, with "includeson" = "1", all their descendants; exchange-rate
     * organizations and those outside the period's merge structure are left out.
     */
    private List<DynamicObject> loadOrgs() {
        long modelId = ctx.getModelId();
        // A set, so an organization that is both chosen and a descendant of another chosen one is
        // queried once.
        Set<Long> ids = new HashSet<>(16);
        // String.valueOf lets "includeson" be either the text "1" or the number 1. A missing key
        // becomes "null" and does not count.
        boolean includeChildren = "1".equals(String.valueOf(ctx.getDataMap().get("includeson")))
                || Boolean.TRUE.equals(ctx.getDataMap().get("includeChildren"));
        for (SimpleItem org : ctx.getOrgList()) {
            ids.add(org.getId());
            if (includeChildren) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, org.getId());
                // The not-found node is a shared instance, so it is compared by identity.
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    ids.addAll(node.getAllChildrenIds());
                }
            }
        }
        // With no ids there is no query, and the result is an empty list.
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", ids);
        // A null isexchangerate counts as false, so such rows are kept.
        filter.and(new QFilter("isexchangerate", "=", Boolean.FALSE).or("isexchangerate", "is null", null));
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,name,longnumber,isleaf,level,currency,currency.number as currencynumber,parent,parent.number,dseq,copyfrom,storagetype",
                filter.toArray(), "level,dseq");
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, ctx.getScenarioId(), ctx.getFyNum(), ctx.getPeriodId());
        // The call acts on orgs itself; whatever remains in it is returned.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
        return new ArrayList<>(orgs);
    }
}
