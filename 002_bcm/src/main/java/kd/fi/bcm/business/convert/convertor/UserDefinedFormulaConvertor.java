package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PresetConstant;

/**
 * Converts with the user-defined conversion rules (bcm_cvtuserdefined): a rule names a rate
 * account (ratenumber) and a scope of dimension members (its entryentity rows: dimension, member);
 * the amounts inside the scope are converted at that rate instead of the standard one (amounts of
 * the queried scope that no rule holds keep the standard conversion). Rules are tried in the order
 * of their seq; the first whose scope holds the point wins.
 */
public class UserDefinedFormulaConvertor extends AbstractConvertor {

    private static final String RULE_ENTITY = "bcm_cvtuserdefined";

    /**
     * Loaded once per convertor instance by getRuleGroups, then reused. Rules changed later are
     * not seen by this instance.
     */
    private Map<Integer, List<DynamicObject>> ruleGroups;

    public UserDefinedFormulaConvertor(ICvtContext ctx) {
        super(ctx);
    }

    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        // No account type list is given; the rows this step handles are narrowed by the rule
        // scopes in handleUserDefinedFilter.
        return null;
    }

    /**
     * The rate account of the first rule (by seq) whose scope holds the context's scope: each rule
     * dimension must be in the scope with the rule's member; null when no rule applies.
     */
    public String getConvertRateNumber(Map<Integer, List<DynamicObject>> seqUserDefGroup) {
        Map<String, Set<String>> scope = new HashMap<>(16);
        // Every member the context's scope holds for a dimension counts as in scope for that
        // dimension.
        _ctx.getScopes().forEach(p -> scope.put(p.p1, new HashSet<>(Arrays.asList(p.p2))));
        // A TreeMap copy makes the rules be tried in ascending seq, whatever order the caller's
        // map has.
        DynamicObject rule = findRule(new TreeMap<>(seqUserDefGroup), scope);
        return rule == null ? null : rule.getString("ratenumber");
    }

    private static DynamicObject findRule(Map<Integer, List<DynamicObject>> groups, Map<String, Set<String>> point) {
        for (List<DynamicObject> rules : groups.values()) {
            for (DynamicObject rule : rules) {
                if (matches(rule, point)) {
                    return rule;
                }
            }
        }
        return null;
    }

    private static boolean matches(DynamicObject rule, Map<String, Set<String>> point) {
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // A rule without scope rows matches every point.
        if (entries == null) {
            return true;
        }
        for (DynamicObject entry : entries) {
            String dim = entry.getString("dimension");
            String member = entry.getString("member");
            // Scope rows with a blank dimension or member are ignored. A rule whose rows are all
            // blank therefore matches every point.
            if (StringUtils.isEmpty(dim) || StringUtils.isEmpty(member)) {
                continue;
            }
            Collection<String> members = point.get(dim);
            // A rule dimension the point does not have fails the rule, as does a member the point
            // does not hold.
            if (members == null || !members.contains(member)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rules of the context's model that apply to its scenario, year and period, by seq.
     */
    private Map<Integer, List<DynamicObject>> getRuleGroups() {
        if (ruleGroups == null) {
            ruleGroups = new TreeMap<>();
            // A scenario, year or period of 0 on a rule means the rule applies to every scenario,
            // year or period.
            QFilter qf = new QFilter("model", "=", _ctx.getModelVo().id)
                    .and(new QFilter("scenario", "=", 0L).or("scenario", "=", _ctx.getScenarioVo().id))
                    .and(new QFilter("year", "=", 0L).or("year", "=", _ctx.getCvtYearVo().id))
                    .and(new QFilter("period", "=", 0L).or("period", "=", _ctx.getCvtPeriodVo().id));
            for (DynamicObject rule : BusinessDataServiceHelper.load(RULE_ENTITY, "id,seq,ratenumber,entryentity.dimension,entryentity.member",
                    qf.toArray(), "seq")) {
                // Groups are keyed by seq in ascending order. Rules sharing a seq keep the load
                // order and are tried in that order.
                ruleGroups.computeIfAbsent(rule.getInt("seq"), k -> new java.util.ArrayList<>(4)).add(rule);
            }
        }
        return ruleGroups;
    }

    /**
     * Converts at the rate of the rule that holds the row's point; rows no rule holds are left to
     * the standard conversion and not written here.
     */
    @Override
    protected BigDecimal convertValue(BaseData baseData, String orgNum, String srcCurr, String cvtCurrency, String accNum,
            String ctNum, BigDecimal originalVal) {
        Map<String, Set<String>> point = new HashMap<>(4);
        // The row's own account, org and change type go in first. Because of putIfAbsent below,
        // the context's scopes cannot replace them.
        point.put(PresetConstant.ACCOUNT_DIM, new HashSet<>(Arrays.asList(accNum)));
        point.put(PresetConstant.ENTITY_DIM, new HashSet<>(Arrays.asList(orgNum)));
        if (ctNum != null) {
            point.put(PresetConstant.CHANGETYPE_DIM, new HashSet<>(Arrays.asList(ctNum)));
        }
        _ctx.getScopes().forEach(p -> point.putIfAbsent(p.p1, new HashSet<>(Arrays.asList(p.p2))));
        DynamicObject rule = findRule(getRuleGroups(), point);
        if (rule == null) {
            // Outside every rule, the standard conversion value is returned.
            return super.convertValue(baseData, orgNum, srcCurr, cvtCurrency, accNum, ctNum, originalVal);
        }
        RateModel rm = ConvertUtil.getExchangeRateDetail(baseData, orgNum, srcCurr, cvtCurrency);
        if (rm == null || rm == RateModel.EMPTY_RATE_MODEL) {
            // Without rates at the base point, a rule-held amount becomes 0 and does not fall back
            // to the standard rate.
            return BigDecimal.ZERO;
        }
        BigDecimal rate = rm.getRateByNumber(rule.getString("ratenumber"));
        // A missing or zero rate gives 0, which also keeps the divide below from failing on a zero
        // divisor.
        if (rate == null || rate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Rounded half-up to the rate's precision. For example, 100 × 6.5 at precision 2 gives
        // 650.00, and 100 ÷ 8 at precision 2 gives 12.50.
        return rm.isMultiply() ? originalVal.multiply(rate).setScale(rm.getPrecision(), RoundingMode.HALF_UP)
                : originalVal.divide(rate, rm.getPrecision(), RoundingMode.HALF_UP);
    }

    /**
     * Narrows the query to the members the rules name, on each dimension every rule names.
     */
    @Override
    protected void handleUserDefinedFilter(SQLBuilder sql) {
        // Stays null when there are no rules; in that case no filter is added.
        Map<String, Set<String>> union = null;
        for (List<DynamicObject> rules : getRuleGroups().values()) {
            for (DynamicObject rule : rules) {
                Map<String, Set<String>> ruleScope = new HashMap<>(8);
                DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
                if (entries != null) {
                    for (DynamicObject entry : entries) {
                        if (StringUtils.isNotEmpty(entry.getString("dimension")) && StringUtils.isNotEmpty(entry.getString("member"))) {
                            ruleScope.computeIfAbsent(entry.getString("dimension"), k -> new HashSet<>(4)).add(entry.getString("member"));
                        }
                    }
                }
                if (union == null) {
                    union = ruleScope;
                } else {
                    // A dimension is kept only if every rule names it, and its members are the
                    // union over the rules. Rule A {Account: A1, Entity: E1} and rule B {Account:
                    // A2} filter Account in (A1, A2) and leave Entity open. A rule with no scope
                    // removes every filter.
                    union.keySet().retainAll(ruleScope.keySet());
                    for (Map.Entry<String, Set<String>> e : union.entrySet()) {
                        e.getValue().addAll(ruleScope.get(e.getKey()));
                    }
                }
            }
        }
        if (union != null) {
            union.forEach((dim, members) -> sql.addFilter(dim, members.toArray(new String[0])));
        }
    }

    @Override
    public java.util.Set<String> doConvert() {
        // Without applicable rules this step converts nothing, and only the messages collected so
        // far are returned.
        if (getRuleGroups().isEmpty()) {
            return errorMsgs;
        }
        return super.doConvert();
    }
}
