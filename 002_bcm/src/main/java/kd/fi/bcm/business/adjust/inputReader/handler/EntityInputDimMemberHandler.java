/*
 * Resolves Entity input, always with fuzzy matching and within the merge node named by the
 * bcm_mergenode context property. In a relation process, numbers are searched in the merge node's
 * subtree, or through InvestServiceHelper once year, period and scenario are all set. Otherwise a
 * number matches only the merge node itself, or any entity when there is no merge node. The name
 * dictionary comes from the merge node, the consolidation scheme's orgs or the whole entity tree,
 * filtered to time-valid orgs when possible.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.tuple.Pair;

public class EntityInputDimMemberHandler extends AbstractInputDimMemberHandler {

    /**
     * Loaded lazily from bcm_mergenode; while the lookup gives null, each access looks it up
     * again.
     */
    private IDNumberTreeNode mergeNode;

    public EntityInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, "Entity");
    }

    /**
     * The isNeedFuzzyQuery context property has no effect for entities.
     */
    @Override
    protected boolean isNeedFuzzyQuery() {
        // 组织模糊匹配
        return true;
    }

    /**
     * 查询合并范围内的组织
     * 过程为关联过程的话特殊处理（会去查询一定时间内的有效维度）
     */
    @Override
    protected Set<Long> searchDimMemberByNum(String number) {
        String realnNumber = number.trim();
        String process = (String) getCtx().getProperty("process");

        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            // If year, period or scenario is 0, the time-based query cannot run, so the search
            // falls back to the merge node's subtree.
            if (ctx.getFyId() == 0 || ctx.getPeriodId() == 0 || ctx.getScenarioId() == 0) {
                // 年、期间、场景未全部确定时，在合并节点范围内按编号查找
                String prefix = getMergeNode().getLongNumber() + "!";
                return MemberReader.findEntityMemberByPredicate(getCtx().getModelNum(), realnNumber, child ->
                        child.getNumber().equals(getMergeNode().getNumber()) || child.getLongNumber().startsWith(prefix)
                ).stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
            }
            return Sets.newHashSet(InvestServiceHelper.queryEffectiveOrg(getCtx().getModelId(),
                    getCtx().getScenarioId(),
                    getCtx().getFyId(),
                    getCtx().getPeriodId()
                    , getMergeNode().getId()
                    , realnNumber));
        } else {
            // Outside a relation process, a merge node limits matches to itself, and any other
            // number gives an empty set.
            if (getMergeNode() != null) {
                if (realnNumber.equals(getMergeNode().getNumber())) {
                    return Sets.newHashSet(getMergeNode().getId());
                } else {
                    return new HashSet<>(16);
                }
            } else {
                // The found node's ID is not checked here; the base resolver removes ID 0
                // afterwards.
                return Sets.newHashSet(BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "Entity", realnNumber).getId());
            }
        }
    }

    /**
     * 按名称查询组织，关联过程时取有效期内的组织
     */
    @Override
    protected Set<Long> searchDimMemberByName(String name) {
        Set<Long> resIds = new HashSet<>(2);
        // Dictionary matches are returned directly unless this is a relation process with year,
        // period and scenario all set.
        if (ctx.getFyId() == 0 || ctx.getPeriodId() == 0 || ctx.getScenarioId() == 0
                || !OrgRelaProcessMembPool.isRelaProcess((String) getCtx().getProperty("process"))
        ) {
            resIds.addAll(searchDictionaryByName(name.trim()));
            return resIds;
        }
        // 从名称字典中查询出
        for (Long resId : searchDictionaryByName(name.trim())) {
            IDNumberTreeNode node = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", resId);
            resIds.add(InvestServiceHelper.queryEffectiveOrg(getCtx().getModelId(), getCtx().getScenarioId()
                    , getCtx().getFyId(), getCtx().getPeriodId(), getMergeNode().getId(), node.getNumber()));
        }
        return resIds;
    }

    @Override
    public void initInputHandler() {
        if (!isInit()) {
            final boolean hasCslId = LongUtil.isvalidLong(getCtx().getCslId());
            // NotFoundTreeNode counts the same as having no merge node.
            final boolean hasMergeId = getMergeNode() != null && IDNumberTreeNode.NotFoundTreeNode != getMergeNode();
            final Object isRADJParam = getCtx().getProperty("isRADJ");
            // isRADJ is true only when the property is set to true.
            final boolean isRADJ = isRADJParam != null && ((Boolean) isRADJParam);
            Map<Long, IDNumberTreeNode> orgNodesFromCache;
            if (isRADJ && hasMergeId) {
                // RADJ 只取合并节点
                orgNodesFromCache = new HashMap<>(16);
                orgNodesFromCache.put(getMergeNode().getId(), getMergeNode());
            } else if (hasCslId || hasMergeId) {
                if (hasMergeId) {
                    // The merge node's scheme ID replaces the context's scheme ID, so the query
                    // below uses the merge node's scheme.
                    getCtx().setCslId((Long) getMergeNode().getProperty("cslscheme.id"));
                }
                CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", ctx.getModelId());
                param.setNeedSchemeFilter(true);
                param.setNeedSchemeModelFilter(true);
                param.setCslScheme(Pair.of(getCtx().getCslId(), ""));
                param.setSceneId(Long.toString(getCtx().getScenarioId()));
                param.setYearNum(getCtx().getFyNum());
                param.setPeriodId(Long.toString(getCtx().getPeriodId()));
                // Keeps the merge node itself and its descendants by long-number prefix; with no
                // merge node, every org passes.
                param.setFilterCondition(orgNode ->
                        // 过滤合并节点
                        (getMergeNode() == null || IDNumberTreeNode.NotFoundTreeNode == getMergeNode()
                                || orgNode == getMergeNode()
                                || orgNode.getLongNumber().startsWith(getMergeNode().getLongNumber() + "!"))
                );
                orgNodesFromCache = CslSchemeServiceHelper.getOrgNodesFromCache(param);
            } else {
                // With no scheme and no merge node, the model's whole entity member tree feeds the
                // dictionary.
                orgNodesFromCache = MemberReader.getAllNodeFromCache("bcm_entitymembertree", getCtx().getModelNum());
            }
            // 根据模型、场景、合并结构、时间 查找对应的年、期间获取有效节点

            if (getCtx().getFyId() != 0 && getCtx().getPeriodId() != 0 && getCtx().getScenarioId() != 0) {
                FilterOrgStructParam structParam = new FilterOrgStructParam(ctx.getModelId(),
                        ctx.getScenarioId(),
                        ctx.getFyNum(),
                        ctx.getPeriodId());
                // 得到合并范围内时效有效的节点
                EntityVersioningUtil.filterEffectiveOrgByMergeStruct(structParam, orgNodesFromCache.keySet())
                        .entrySet()
                        .parallelStream()
                        .forEach(p -> addNameDictionary(p.getKey(), orgNodesFromCache.get(p.getKey()).getName()));
            } else {
                orgNodesFromCache.forEach((id, node) -> addNameDictionary(id, node.getName()));
            }
            setInit(true);
        }
    }


    @Override
    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
        // cvtcurrency is the parent's currency, except under a parent numbered Entity, where the
        // member's own currency is used.
        if (memNode.getParent() != null) {
            node.addProperty("parentnumber", memNode.getParent().getNumber());
            node.addProperty("cvtcurrency", "Entity".equals(memNode.getParent().getNumber())
                    ? resolveOrgCurrency(memNode)
                    : resolveOrgCurrency(memNode.getParent()));
        }
        node.addProperty("longnumber", memNode.getLongNumber());
        // The Currency dimension key always holds the member's own currency.
        node.addProperty(DimTypesEnum.CURRENCY.getNumber(), resolveOrgCurrency(memNode));
    }

    private String resolveOrgCurrency(IDNumberTreeNode memNode) {
        return memNode.getCurrency();
    }

    private IDNumberTreeNode getMergeNode() {
        if (mergeNode == null) {
            mergeNode = MemberReader.findEntityMemberById(getCtx().getModelNum(), (Long) getCtx().getProperty("bcm_mergenode"));
        }
        return mergeNode;
    }
}
