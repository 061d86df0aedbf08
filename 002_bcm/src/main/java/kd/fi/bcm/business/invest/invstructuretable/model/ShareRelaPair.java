/*
 * Pairs equity-change records the same way and turns each pair into the merge organisations that
 * should receive it. addShareRelaDy keeps only the records the shared stack accepts, and
 * addOrgBizTypePair collects business-type pair models. forEach then pops every record pair and
 * finds the common parent path of the two shareholders. It keeps only nodes also shared by the
 * business-type pairs of the same scheme and calls the action once per selected merge organisation
 * number. Because forEach pops the stack, a second call does nothing until new records are paired.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * 影响系数 - 同控制配对规则
 */
public class ShareRelaPair {
    private final InvStructureContext ctx;
    private final Map<Long, DynamicObject> recordMap = new HashMap<>(5);
    private final SameControlPairArrayStack shareRelaStack = new SameControlPairArrayStack();

    private final List<OrgBizTypeSameControlPairModel> orgBizTypePairList = new ArrayList<>(1);

    public ShareRelaPair(InvStructureContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 【权益变更记录】添加配对明细
     * @param isCurPeriod 是否当期新建的【权益变更记录】
     */
    public void addShareRelaDy(DynamicObject shareRela, String bizType, boolean isCurPeriod) {
        Long shareRelaId = shareRela.getLong("id");
        if (shareRelaStack.push(shareRelaId, bizType, isCurPeriod)) {
            // Only accepted records are stored, so every id later popped from the stack has an
            // entry here.
            recordMap.put(shareRelaId, shareRela);
            ctx.addTag(ResManager.loadKDString("权益变更记录对 - 配对成功", "ShareRelaPair_1", "fi-bcm-business"), () -> shareRelaId);
        }
    }

    /**
     * 添加投资组织三要素完成的配对
     */
    public void addOrgBizTypePair(OrgBizTypeSameControlPairModel orgBizTypePair) {
        // A null model is ignored, so callers can pass one that was never built.
        if (orgBizTypePair == null) {
            return;
        }
        orgBizTypePairList.add(orgBizTypePair);
    }

    /**
     * 同控制配对规则聚合影响系数
     * action.accept(Pair<DynamicObject, DynamicObject>, String), param0: 处置与新增的权益变更记录对，param1: 最小共同合并层次的org.number
     */
    public void forEach(BiConsumer<Pair<DynamicObject, DynamicObject>, String> action) {
        if (shareRelaStack.isEmpty()) {
            return;
        }
        // 循环内复用
        Set<String> mergeNumSet = new HashSet<>(3);
        Map<Long, List<IDNumberTreeNode>> commonPathMap = new HashMap<>(3);
        for (OrgBizTypeSameControlPairModel orgBizTypePair : orgBizTypePairList) {
            // Common paths of all business-type pair models are pooled per scheme before the loop,
            // so each record pair is checked against all of them.
            orgBizTypePair.getCommonPathList().forEach((cslId, commonPathList) -> commonPathMap.computeIfAbsent(cslId, a -> Lists.newArrayList()).addAll(commonPathList));
        }
        while (!shareRelaStack.isEmpty()) {
            Pair<Long, Long> sharePair = shareRelaStack.pop();
            DynamicObject disposalDy = recordMap.get(sharePair.p1);
            DynamicObject newlyAddDy = recordMap.get(sharePair.p2);
            // Both path nodes come from the thread cache, already filtered by the context's
            // effective organisations.
            OrgPathNode disposalOrgPathNode = ctx.queryOrgPathNode(disposalDy.getString("shareholder.number"));
            OrgPathNode newlyAddOrgPathNode = ctx.queryOrgPathNode(newlyAddDy.getString("shareholder.number"));
            // 获取【业务类型配对】的组织共同关联父级路径，与【权益变更记录变更配对】的组织共同关联父级路径求交集，达到两重配对的结果。
            disposalOrgPathNode.getCommonPathList(newlyAddOrgPathNode).forEach((cslId, pathList) -> {
                List<IDNumberTreeNode> pathCslList = commonPathMap.get(cslId);
                // A scheme without any business-type common path contributes nothing, so a record
                // pair with no match in any scheme triggers no action.
                if (CollectionUtil.isEmpty(pathCslList)) {
                    return;
                }
                // The list is built fresh by getCommonPathList, so narrowing it here leaves the
                // cached path nodes unchanged.
                pathList.retainAll(pathCslList);
                for (IDNumberTreeNode mergeNode : InvDynamicStockRatioHelper.findHighLevel(pathList)) {
                    mergeNumSet.add(mergeNode.getNumber());
                }
            });
            ctx.addTag(ResManager.loadKDString("遍历投资对和最小共同父级", "ShareRelaPair_2", "fi-bcm-business"), () -> mergeNumSet);
            Pair<DynamicObject, DynamicObject> shareDyPair = Pair.onePair(disposalDy, newlyAddDy);
            for (String mergeNum : mergeNumSet) {
                action.accept(shareDyPair, mergeNum);
            }
            // The set is reused across pairs, so it is emptied after each one to keep numbers from
            // carrying into the next.
            mergeNumSet.clear();
        }
    }
}
