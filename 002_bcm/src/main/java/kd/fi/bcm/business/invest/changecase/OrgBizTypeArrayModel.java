/*
 * Collects one period's organisation change records for a context. It groups same-control
 * additions and disposals by organisation number into SameControlPairArrayStack instances.
 * addOrgBizTypeRecord maps each record through the model's change-type map and drops records with
 * no date, an unknown type or an organisation outside the effective set. Records in the current
 * period are pushed onto a stack that forEachBizType replays in push order. Other-period
 * same-control records that a pair stack accepts are kept, with their dates, in noCurPeriodMap.
 * The period's date range is computed lazily on first use and then reused.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiConsumer;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;

public class OrgBizTypeArrayModel {

    private final AbstractContext ctx;
    private final Long periodId;
    //当前有效期间
    private Date[] periodScope;
    //本期有效组织范围
    private Set<Long> efftiveOrgSet;
    //当期发生的所有组织id集合
    private final Stack<Pair<Long, String>> orgBizTypeStack;
    //当期非本期发生的股权变更日期
    private final Map<Long, Date> noCurPeriodMap = new HashMap<>();
    //同控数组
    private final Map<String, SameControlPairArrayStack> num2OrgBizPairMap = new LinkedHashMap<>(16);

    public OrgBizTypeArrayModel(AbstractContext ctx, Long periodId) {
        this.ctx = ctx;
        this.orgBizTypeStack = new Stack<>();
        this.periodId = periodId;
    }

    public void setEfftiveOrgSet(Set<Long> efftiveOrgSet) {
        this.efftiveOrgSet = efftiveOrgSet;
    }

    /**
     * A null set means no restriction, so every organisation counts.
     */
    private boolean isEfftiveOrg(Long orgId){
        return efftiveOrgSet == null || efftiveOrgSet.contains(orgId);
    }

    /**
     * The date and type checks run before the organisation check. The first call triggers the
     * period-scope calculation.
     */
    public void addOrgBizTypeRecord(Long bizOrgId, String bizType, Date occurrDate) {
        if (occurrDate == null) {
            return;
        }
        boolean isCurPeriod = InvDynamicStockRatioHelper.isCurPeriod(getPeriodScope(), occurrDate);

        ChangeTypeModel changeType = InvestServiceHelper.getInvChangetypeModel(ctx.getModelId()).get(bizType);
        if (changeType == null) {
            return;
        }
        if (!isEfftiveOrg(bizOrgId)) {
            return;
        }
        String realBizType =  changeType.getRealChangeType();
        // Only the two same-control change kinds go into the pair groups. Every other accepted
        // type reaches only the period stack.
        if (OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(realBizType) || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(realBizType)) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", bizOrgId);
            // Records are grouped by organisation number. LinkedHashMap keeps the order in which
            // groups first appear for forEachSameControlPair.
            if (num2OrgBizPairMap.computeIfAbsent(orgNode.getNumber(), orgNumber -> new SameControlPairArrayStack(ctx))
                    .push(bizOrgId, realBizType, occurrDate, isCurPeriod)) {
                if (!isCurPeriod) {
                    // Reached only for an accepted record outside the current period, which can
                    // only be a disposal, because the pair stack rejects other-period additions.
                    noCurPeriodMap.put(bizOrgId, occurrDate);
                }
            }
        }
        if (isCurPeriod) {
            orgBizTypeStack.push(Pair.onePair(bizOrgId, realBizType));
        }
    }

    public void forEachBizType(BiConsumer<Long,String> action){
        orgBizTypeStack.forEach(p-> action.accept(p.p1,p.p2));
    }

    /**
     * Each group applies the cslId match itself. The action sees disposal and addition ids group
     * by group.
     */
    public void forEachSameControlPair(long cslId, BiConsumer<Long, Long> action){
        num2OrgBizPairMap.values().forEach(p-> p.forEach(cslId,action));
    }

    public Long getPeriodId() {
        return periodId;
    }

    /**
     * Cached after the first call, so a later change to the context's period data is not
     * reflected.
     */
    public Date[] getPeriodScope() {
        if (periodScope == null) {
            //初始化
            periodScope = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(), periodId);
        }
        return periodScope;
    }

    public Map<Long, Date> getNoCurPeriodMap() {
        return noCurPeriodMap;
    }
}
