/*
 * Recalculates the chosen ratios for a period and replaces the stored static ratio rows of the
 * processed merge nodes. The constructor fixes the switches and organisations, and doCheck lists
 * what blocks a run; doCalculate does not run those checks itself. doCalculate maps each
 * organisation to its base tree node, looks up the share case of each base node and reads the
 * rounding scale once. It then passes all three to the static calculation, here, and to the
 * dynamic one, delegated. The relation-set record is loaded lazily and shared by doCheck and
 * isSupportRuleExc.
 */
package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.helper.InvStaticStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 股权重算: recalculates the shareholding ratios of merge nodes for a period from the shareholding
 * records (bcm_invsharerela) of the share case each node uses.
 * <ul>
 * <li>static ratios (bcm_invrelation): for a merge node, every shareholding held at the end of the
 * period in a company effective under the node by a member of the group (the node and the
 * companies effective under it) is a direct relation, its equivalent ratio the holding times the
 * group's equivalent ratio in the shareholder; each invested company gets a minority row with what
 * the group does not hold;</li>
 * <li>dynamic ratios (bcm_dynamicstockratio): see {@link InvDynamicStockService}.</li>
 * </ul>
 * With calculation type 2 the static ratios confirmed by hand are kept.
 */
public class InvCalculateShareRelaService {

    /**
     * Ratios are percentages, so a product of two of them is divided by this to stay in percent,
     * e.g. 60 × 50 / 100 = 30.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final InvRelationSearchConfig config;
    private final boolean calcStatic;
    private final boolean calcDynamic;
    private final int calcType;
    private final int calcRange;
    private final Set<Long> orgSet;
    /**
     * Filled on first use by relationSet(); if the query finds nothing it stays null and is
     * queried again on the next call.
     */
    private DynamicObject relationSet;

    public InvCalculateShareRelaService(InvRelationSearchConfig config, boolean calcStatic, boolean calcDynamic, int calcType, int calcRange,
            Set<Long> orgSet) {
        this.config = config;
        this.calcStatic = calcStatic;
        this.calcDynamic = calcDynamic;
        this.calcType = calcType;
        this.calcRange = calcRange;
        // A null set becomes empty, so doCheck reports that there is nothing to recalculate
        // instead of failing on it.
        this.orgSet = orgSet == null ? new HashSet<>(0) : orgSet;
    }

    /**
     * What keeps the recalculation from running; empty when it can run.
     */
    public List<String> doCheck() {
        // Every failed condition adds its message rather than stopping at the first, so the caller
        // can show all of them together.
        List<String> messages = new ArrayList<>(4);
        if (!calcStatic && !calcDynamic) {
            messages.add(ResManager.loadKDString("请至少选择静态股比或动态股比进行重算。", "InvCalculateShareRelaService_0", "fi-bcm-business", new Object[0]));
        }
        if (relationSet() == null) {
            messages.add(ResManager.loadKDString("体系未设置股比计算参数，不能执行重算。", "InvCalculateShareRelaService_1", "fi-bcm-business", new Object[0]));
        }
        if (orgSet.isEmpty()) {
            messages.add(ResManager.loadKDString("没有可重算的组织：组织无权限或当前期间不可用。", "InvCalculateShareRelaService_2", "fi-bcm-business", new Object[0]));
        }
        // Type 2 keeps hand-confirmed static values (see loadConfirmed); type 1 overwrites them.
        if (calcType != 1 && calcType != 2) {
            messages.add(String.format(ResManager.loadKDString("计算方式%s不正确。", "InvCalculateShareRelaService_3", "fi-bcm-business", new Object[0]), calcType));
        }
        if (calcRange != InvDynamicStockService.CalcRangeEnum.onlySelf.getCode() && calcRange != InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
            messages.add(String.format(ResManager.loadKDString("计算范围%s不正确。", "InvCalculateShareRelaService_4", "fi-bcm-business", new Object[0]), calcRange));
        }
        return messages;
    }

    /**
     * Recalculates the chosen ratios of the organisations (merge nodes).
     */
    public void doCalculate() {
        long modelId = config.getModelId();
        // Share cases are keyed by base tree node id, which is why the organisation ids are first
        // mapped through baseIds; a node without a case gets null.
        Map<Long, Long> orgToCaseMap = InvShareCaseSetHelper.findShareCaseByOrg(modelId, config.getScenarioId(), baseIds());
        // Null when the configured accuracy is not an integer; round then leaves values unscaled.
        Integer scale = accuracy();
        if (calcStatic) {
            calculateStatic(orgToCaseMap, scale);
        }
        if (calcDynamic) {
            InvStructureContext ctx = new InvStructureContext(modelId, config.getScenarioId(), config.getYearId(), config.getPeriodId());
            new InvDynamicStockService(ctx, calcType, scale).calculate(orgSet, orgToCaseMap);
        }
    }

    /**
     * Whether the model runs its ratio rules after a recalculation (the supportruleexc switch).
     */
    public boolean isSupportRuleExc() {
        DynamicObject set = relationSet();
        return set != null && set.getBoolean("supportruleexc");
    }

    private DynamicObject relationSet() {
        if (relationSet == null) {
            relationSet = InvRelationSetHelper.queryRelationSet(config.getModelId());
        }
        return relationSet;
    }

    private Integer accuracy() {
        try {
            // parseInt also throws NumberFormatException for null, so a missing accuracy ends up
            // as null too.
            return Integer.parseInt(InvRelationSetHelper.queryAccuracy(config.getModelId()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Set<Long> baseIds() {
        Set<Long> ids = new HashSet<>(orgSet.size());
        for (Long id : orgSet) {
            // Several organisation ids sharing one base node collapse into a single entry of the
            // set.
            ids.add(MemberReader.findEntityMemberById(config.getModelId(), id).getBaseTreeNode().getId());
        }
        return ids;
    }

    private void calculateStatic(Map<Long, Long> orgToCaseMap, Integer scale) {
        long modelId = config.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Index 1 is the period's end date, so holdings are taken as they stand at the end of the
        // period.
        Date endDate = PeriodUtils.calcStartAndEndDate(modelId, config.getYearId(), config.getPeriodId())[1];
        Set<Long> orgUnits = new HashSet<>(orgSet.size());
        List<DynamicObject> rows = new ArrayList<>(16);
        Map<String, DynamicObject> confirmed = calcType == 2 ? loadConfirmed() : new HashMap<>(0);
        for (Long orgId : orgSet) {
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelNum, orgId);
            // Only merge nodes are calculated; a leaf or unknown id adds no org unit, so its
            // existing rows are not deleted either.
            if (mergeNode == IDNumberTreeNode.NotFoundTreeNode || mergeNode.isLeaf()) {
                continue;
            }
            long orgUnit = mergeNode.getBaseTreeNode().getId();
            orgUnits.add(orgUnit);
            Long shareCaseId = orgToCaseMap.get(orgUnit);
            // Only descendants that are effective in the merge structure for this scenario, year
            // and period join the group.
            Set<Long> effective = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                    new FilterOrgStructParam(modelId, config.getScenarioId(), config.getYearId(), config.getPeriodId()),
                    mergeNode.getAllChildrenIds()).keySet();
            Set<String> group = new HashSet<>(effective.size() + 1);
            group.add(mergeNode.getNumber());
            effective.forEach(id -> group.add(MemberReader.findEntityMemberById(modelNum, id).getNumber()));
            Map<String, Map<String, BigDecimal>> holdings = holdingsAt(modelId, shareCaseId, group, endDate);
            int seq = 0;
            for (Map.Entry<String, Map<String, BigDecimal>> investee : holdings.entrySet()) {
                IDNumberTreeNode investeeNode = BcmThreadCache.findMemberByNum(modelNum, "Entity", investee.getKey());
                // Companies outside the group get no rows, even though holdingsAt returned them
                // because the query filters investees by group number.
                if (investeeNode == IDNumberTreeNode.NotFoundTreeNode || !group.contains(investee.getKey())) {
                    continue;
                }
                BigDecimal groupDirect = BigDecimal.ZERO;
                for (Map.Entry<String, BigDecimal> holder : investee.getValue().entrySet()) {
                    // Outside holders get no row; their share is left in the minority row through
                    // 100 minus groupDirect.
                    if (!group.contains(holder.getKey())) {
                        continue;
                    }
                    groupDirect = groupDirect.add(holder.getValue());
                    // Example: A holds 60% of C and the group holds 80% of A, so equvscale is 60 ×
                    // 80 / 100 = 48 while confirmscale keeps the direct 60.
                    BigDecimal equv = holder.getValue().multiply(equivalent(holder.getKey(), holdings, group, new HashSet<>())).divide(HUNDRED);
                    rows.add(newRelation(orgUnit, shareCaseId, holder.getKey(), investeeNode.getId(), InvRelaTypeEnum.DirectRelaType,
                            round(equv, scale), round(holder.getValue(), scale), BigDecimal.ZERO, ++seq, confirmed, modelNum));
                }
                // The minority row uses the invested company itself as holder. Example: parent P
                // holds 80% of A, A holds 60% of C. Then groupEquv = 48, so the minority equvscale
                // is 52 and its minconfirmscale is 100 − 60 = 40.
                BigDecimal groupEquv = equivalent(investee.getKey(), holdings, group, new HashSet<>());
                rows.add(newRelation(orgUnit, shareCaseId, investee.getKey(), investeeNode.getId(), InvRelaTypeEnum.MinRelaType,
                        round(HUNDRED.subtract(groupEquv), scale), BigDecimal.ZERO, round(HUNDRED.subtract(groupDirect), scale), ++seq,
                        confirmed, modelNum));
            }
        }
        // A holder number with no InternalCompany member was given shareholder 0 by newRelation;
        // such rows are dropped here.
        rows.removeIf(r -> r.getLong("shareholder") == 0L);
        // The delete covers every row of the processed org units in the period, including
        // confirmed ones, which is why loadConfirmed read them beforehand.
        PlatUtil.executeWithTX(tx -> {
            QFBuilder del = new QFBuilder("model", "=", modelId);
            del.add("scenario", "=", config.getScenarioId());
            del.add("year", "=", config.getYearId());
            del.add("period", "=", config.getPeriodId());
            del.add("orgunit", "in", orgUnits);
            DeleteServiceHelper.delete("bcm_invrelation", del.toArray());
            InvStaticStockRatioHelper.newAddSave(new HashSet<>(rows));
        });
    }

    /**
     * The holdings at the date: the latest record of each shareholder in each invested company of
     * the group, by invested company then shareholder; holdings of 0 are left out.
     */
    private Map<String, Map<String, BigDecimal>> holdingsAt(long modelId, Long shareCaseId, Set<String> group, Date date) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // A node without a share case is queried with case 0.
        qf.add("sharecase", "=", shareCaseId == null ? 0L : shareCaseId);
        qf.add("investeecompany.number", "in", group);
        qf.add("investdate", "<=", date);
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_invsharerela",
                "shareholder.number holder,investeecompany.number investee,sharescale,investdate", qf.toArray(), "investdate");
        Map<String, Map<String, BigDecimal>> holdings = new LinkedHashMap<>(16);
        for (DynamicObject r : records) {
            holdings.computeIfAbsent(r.getString("investee"), k -> new LinkedHashMap<>(4)).put(r.getString("holder"), r.getBigDecimal("sharescale"));
        }
        // Zero holdings are removed only after the latest record is chosen, so a later 0 record
        // ends a holder's stake.
        holdings.values().forEach(m -> m.values().removeIf(v -> v == null || v.signum() == 0));
        return holdings;
    }

    /**
     * The group's equivalent ratio (percent) in the company: 100 for a company of the group no
     * member holds (a top holder), else the sum over the members holding it of their holding times
     * the group's equivalent ratio in them; a circular holding counts as 0 on its way back.
     */
    private BigDecimal equivalent(String company, Map<String, Map<String, BigDecimal>> holdings, Set<String> group, Set<String> visiting) {
        Map<String, BigDecimal> holders = holdings.get(company);
        boolean heldByGroup = holders != null && holders.keySet().stream().anyMatch(group::contains);
        if (!heldByGroup) {
            // Not held by any group member: a group company counts fully (100, as a top holder
            // such as the merge node), any other company counts as 0.
            return group.contains(company) ? HUNDRED : BigDecimal.ZERO;
        }
        // A company already on the current path is part of a cycle; returning 0 stops the
        // recursion.
        if (!visiting.add(company)) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> h : holders.entrySet()) {
            if (group.contains(h.getKey())) {
                // Dividing by 100 always terminates exactly, so no rounding happens before
                // round().
                sum = sum.add(h.getValue().multiply(equivalent(h.getKey(), holdings, group, visiting)).divide(HUNDRED));
            }
        }
        // Removed on the way out, so a company reached by two separate paths counts on each.
        // Example: P holds A 80 and C 20, A holds C 60, giving C = 60 × 80 / 100 + 20 = 68.
        visiting.remove(company);
        return sum;
    }

    private Map<String, DynamicObject> loadConfirmed() {
        Map<String, DynamicObject> confirmed = new HashMap<>(16);
        Set<Long> units = baseIds();
        for (DynamicObject d : InvStaticStockRatioHelper.loadRelationByF7(config.getModelId(), config.getScenarioId(), config.getYearId(),
                config.getPeriodId(), units, "orgunit,shareholder,investeecompany,invrelatype,confirmscale,minconfirmscale,isconfirmed")) {
            if (d.getBoolean("isconfirmed")) {
                // The key format must match the one built in newRelation: org unit, shareholder
                // id, invested company id and relation type.
                confirmed.put(d.getLong("orgunit") + "|" + d.getLong("shareholder") + "|" + d.getLong("investeecompany") + "|" + d.getString("invrelatype"), d);
            }
        }
        return confirmed;
    }

    private DynamicObject newRelation(long orgUnit, Long shareCaseId, String holderNum, long investeeId, InvRelaTypeEnum type, BigDecimal equv,
            BigDecimal confirm, BigDecimal minConfirm, int seq, Map<String, DynamicObject> confirmed, String modelNum) {
        // Holders are looked up by number in the InternalCompany dimension, while invested
        // companies come from the Entity dimension.
        IDNumberTreeNode holder = BcmThreadCache.findMemberByNum(modelNum, "InternalCompany", holderNum);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
        row.set("model", config.getModelId());
        row.set("scenario", config.getScenarioId());
        row.set("year", config.getYearId());
        row.set("period", config.getPeriodId());
        row.set("orgunit", orgUnit);
        row.set("sharecase", shareCaseId == null ? 0L : shareCaseId);
        row.set("shareholder", holder == IDNumberTreeNode.NotFoundTreeNode ? 0L : holder.getId());
        row.set("investeecompany", investeeId);
        row.set("invrelatype", type.getType());
        row.set("equvscale", equv);
        row.set("confirmscale", confirm);
        row.set("minconfirmscale", minConfirm);
        row.set("isusedinvrule", Boolean.FALSE);
        row.set("isconfirmed", Boolean.FALSE);
        row.set("isdelete", Boolean.FALSE);
        row.set("relaseq", seq);
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", TimeServiceHelper.now());
        // When a confirmed row with the same key exists, its hand-set confirm values and confirmed
        // flag are carried over, while equvscale is still the freshly computed one.
        DynamicObject kept = confirmed.get(orgUnit + "|" + row.getLong("shareholder") + "|" + investeeId + "|" + type.getType());
        if (kept != null) {
            row.set("confirmscale", kept.get("confirmscale"));
            row.set("minconfirmscale", kept.get("minconfirmscale"));
            row.set("isconfirmed", Boolean.TRUE);
        }
        return row;
    }

    private static BigDecimal round(BigDecimal v, Integer scale) {
        // HALF_UP at the model's scale, e.g. 33.3335 at scale 3 gives 33.334.
        return scale == null ? v : v.setScale(scale, RoundingMode.HALF_UP);
    }
}
