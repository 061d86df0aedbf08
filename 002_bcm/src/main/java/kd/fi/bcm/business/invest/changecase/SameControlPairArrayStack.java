/*
 * Pairs same-control disposal groups with addition groups for one organisation number. Records of
 * one type that share a change date go into the same list. A different date opens a new list,
 * which is paired at once with the most recently waiting list of the opposite type, or waits
 * itself. Completed pairs are kept in sameControlPairStack. forEach turns each pair into merged
 * organisation paths and reports one disposal id and one addition id under each highest-level
 * common node of the requested csl.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgPathNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

public class SameControlPairArrayStack {

    private final AbstractContext ctx;
    /**
     * The date and list of the group currently being filled. Only a record with an equal date
     * joins it.
     */
    private Pair<Date,List<Long>> curDisposalPair;
    private Pair<Date,List<Long>> curNewlyAddPair;

    /**
     * Used through push and pop, so a new list pairs with the most recently waiting one of the
     * other type.
     */
    private final ArrayDeque<List<Long>> newlyAddQueue = new ArrayDeque<>(2);
    private final ArrayDeque<List<Long>> disposalQueue = new ArrayDeque<>(2);

    private final Stack<Pair<List<Long>,List<Long>>> sameControlPairStack = new Stack<>();

    public SameControlPairArrayStack(AbstractContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns whether the record was stored. Example: a disposal of org 10 on D1 waits as [10]. An
     * addition of org 20 on D2 pairs with it as ([10],[20]). A further addition of org 30 on D2
     * joins that list, giving ([10],[20,30]).
     */
    public boolean push(Long orgBizId,String bizType,Date changeDate,boolean isCurPeriod){
        boolean isNewlyAdd = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(bizType);
        if (!isCurPeriod && isNewlyAdd) {
            //非本期新增对处置而言没有意义
            return false;
        }
        List<Long> orgDayChangeList = getCurChangeDateDeque(isNewlyAdd,changeDate);
        // Null when no group of this type is open yet or the open one has another date.
        if(orgDayChangeList == null){
            //本期整体处于有效期间，无需记录其他期间的变更记录
            if (!isCurPeriod && isCompleted()) {
                return false;
            }
            //非本期也需记录 本期仅有处置没有新增的情况，而本期前后某期有新增 因此也要记录
            //每对变更开始日期都是一次新的同控关系追踪
            orgDayChangeList = Lists.newArrayList();
            if (isNewlyAdd) {
                //每次新增对应前一次不完整的同控处置情况
                curNewlyAddPair = Pair.onePair(changeDate,orgDayChangeList);
                if (disposalQueue.isEmpty()) {
                    //同控处置的前一次是新增
                    newlyAddQueue.push(orgDayChangeList);
                } else {
                    sameControlPairStack.push(Pair.onePair(disposalQueue.pop(),orgDayChangeList));
                }
            }else{
                curDisposalPair = Pair.onePair(changeDate,orgDayChangeList);
                // A disposal without any pending addition waits in the queue for a later addition
                // to close it.
                if (!newlyAddQueue.isEmpty()) {
                    sameControlPairStack.push(Pair.onePair(orgDayChangeList,newlyAddQueue.pop()));
                } else {
                    disposalQueue.push(orgDayChangeList);
                }
            }
        }
        // The list is already referenced by a pair or a queue, so adding to it updates that entry
        // too.
        orgDayChangeList.add(orgBizId);
        return true;
    }

    private List<Long> getCurChangeDateDeque(boolean isNewlyAdd,Date changeDate){
        if(isNewlyAdd){
            // Date.equals is called on the stored date. Only the same instant continues the open
            // group.
            return curNewlyAddPair != null && curNewlyAddPair.p1.equals(changeDate) ? curNewlyAddPair.p2 : null;
        }else {
            return curDisposalPair != null && curDisposalPair.p1.equals(changeDate) ? curDisposalPair.p2 : null;
        }
    }

    /**
     * For each pair, merges the disposal and addition organisations into path nodes and keeps only
     * common paths whose csl equals cslId. For each highest-level node found, it picks the first
     * org in each list whose long number starts with that node's long number plus "!", or 0 when
     * none does.
     */
    public void forEach(long cslId, BiConsumer<Long,Long> action){
        sameControlPairStack.forEach(p->{
            //处置
            OrgPathNode disposalPathNode = new OrgPathNode().mergeAllOrgNode(p.p1.stream().map(orgId -> BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", orgId)).collect(Collectors.toSet()));
            //新增
            OrgPathNode newlyAddPathNode = new OrgPathNode().mergeAllOrgNode(p.p2.stream().map(orgId -> BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", orgId)).collect(Collectors.toSet()));
            disposalPathNode.getCommonPathList(newlyAddPathNode).forEach((csl,pathList)->{
                if(csl == cslId){
                    for (IDNumberTreeNode maxLevelNode : InvDynamicStockRatioHelper.findHighLevel(pathList)) {
                        long disposalId = p.p1.stream().filter(orgId -> BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", orgId).getLongNumber().startsWith(maxLevelNode.getLongNumber() + "!")).findFirst().orElse(0L);
                        long newlyAddId = p.p2.stream().filter(orgId -> BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", orgId).getLongNumber().startsWith(maxLevelNode.getLongNumber() + "!")).findFirst().orElse(0L);
                        action.accept(disposalId,newlyAddId);
                    }
                }
            });
        });
    }

    public boolean isEmpty(){
        return sameControlPairStack.isEmpty();
    }

    /**
     * True when no addition group is waiting for a disposal to pair with.
     */
    public boolean isCompleted(){
        return newlyAddQueue.isEmpty();
    }



}
