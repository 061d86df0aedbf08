package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptObject;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 一条规则执行的上下文：公共维度成员（组织、财年、期间、情景、币种、过程）、调用方给定的外部范围、
 * 脚本 fix 固定的范围和 round 指定的精度。
 * <p>
 * 脚本中以 ctx 使用，ctx.E、ctx.FY 等（维度编码或简码）给出上下文中该维度的成员。
 */
public class ComputingContext implements ScriptObject {

    private final OlapConnection olapConnection;

    private final IOutline outline;

    private final Map<String, Pair<Long, String>> scopeItems;

    private final Map<String, List<String>> externalScope;

    private ScopeInfo fixScope;

    private Integer roundScale;

    private boolean ignoreVerify;

    private boolean verified;

    private Set<String> extendNumbers;

    private ComputingContext(OlapConnection olapConnection, IOutline outline, BizRuleExecParam.CommonParam commonParam) {
        this.olapConnection = olapConnection;
        this.outline = outline;
        // Both maps are copied, so later changes to commonParam do not reach this context.
        // Insertion order decides the order of dimensions in getRuntimeScope and toString.
        this.scopeItems = new LinkedHashMap<>(commonParam.getCommonParamPairs());
        this.externalScope = new LinkedHashMap<>(commonParam.getExternalCommParams());
    }

    /**
     * A context for one rule run over the outline; the outline answers it from then on.
     */
    public static ComputingContext create(OlapConnection olapConnection, IOutline outline, BizRuleExecParam.CommonParam commonParam) {
        // A null param gives no context members. verifyCanExecuteRule then returns without
        // checking.
        ComputingContext ctx = new ComputingContext(olapConnection, outline,
                commonParam == null ? new BizRuleExecParam.CommonParam() : commonParam);
        outline.setComputingContext(ctx);
        return ctx;
    }

    public IOutline getOutline() {
        return outline;
    }

    /**
     * 维度编码 -> (成员id, 成员编码)
     */
    public Map<String, Pair<Long, String>> getScopeItems() {
        return scopeItems;
    }

    public Pair<Long, String> getDimMemberPairOnCommParam(String dimNumber) {
        return scopeItems.get(dimNumber);
    }

    /**
     * The numbers of the model's extension fields; empty when the model has no extension dimension.
     */
    public Set<String> getExtendNumbers() {
        // Computed once and cached, including the empty result.
        if (extendNumbers == null) {
            String modelNum = outline.getModelNum();
            Long extDimId = MemberReader.getDimensionIdByNum(modelNum, DimEntityNumEnum.EXTENDS.getNumber());
            // An id of 0 is treated like a missing extension dimension.
            if (extDimId == null || extDimId == 0L) {
                extendNumbers = Collections.emptySet();
            } else {
                Set<String> numbers = new HashSet<>();
                for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(DimEntityNumEnum.EXTENDS.getNumber(), modelNum)) {
                    numbers.add(node.getNumber());
                }
                extendNumbers = numbers;
            }
        }
        return extendNumbers;
    }

    /**
     * The scope a function runs over: the given scope, then for the dimensions it does not name the
     * fixed scope, the external scope and the context members. A new object each time.
     */
    public ScopeInfo getRuntimeScope(ScopeInfo scope) {
        // Example: the scope names Account, the fix scope names Account and Entity, the external
        // scope names Entity and Period, and the context has Year. The result takes Account from
        // the scope, Entity from the fix scope, Period from the external scope and Year from the
        // context.
        ScopeInfo runtime = new ScopeInfo();
        if (scope != null) {
            scope.getFilters().forEach(f -> runtime.addFilterMembers(f.getName(), f.getValues()));
        }
        Set<String> named = runtime.dimensionNumbers();
        if (fixScope != null) {
            fixScope.getFilters().stream().filter(f -> !named.contains(f.getName()))
                    .forEach(f -> runtime.addFilterMembers(f.getName(), f.getValues()));
        }
        // The named set is refreshed after each layer, so a later layer never overrides a
        // dimension an earlier layer set.
        named.addAll(runtime.dimensionNumbers());
        externalScope.forEach((dim, members) -> {
            if (!named.contains(dim)) {
                runtime.addFilterMembers(dim, members);
            }
        });
        named.addAll(runtime.dimensionNumbers());
        scopeItems.forEach((dim, pair) -> {
            if (!named.contains(dim)) {
                // A context member adds one member, by its number.
                runtime.addFilterMembers(dim, Collections.singletonList(pair.p2));
            }
        });
        runtime.setModelNum(outline.getModelNum());
        return runtime;
    }

    /**
     * A scope may narrow the context but not leave it: for each dimension the context fixes (the
     * context members, the external scope and the fix scope), the scope's members must be among the
     * context's.
     */
    public void checkHasModifiedGlobalScopeInfo(ScopeInfo scope) {
        if (scope == null) {
            return;
        }
        // The global scope is taken without any scope, so it includes the current fix scope. A
        // dimension the context does not fix is never checked.
        ScopeInfo global = getRuntimeScope(null);
        for (DimensionFilterItem f : scope.getFilters()) {
            for (DimensionFilterItem g : global.getFilters()) {
                if (g.getName().equals(f.getName()) && !g.getValues().containsAll(f.getValues())) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("维度%1$s的范围%2$s超出了规则上下文%3$s。",
                            "ComputingContext_0", "fi-bcm-computing", new Object[0]), f.getName(), f.getValues(), g.getValues()));
                }
            }
        }
    }

    /**
     * The context's organisation, scenario, year, period and currency must be in a flow status that
     * lets data be written; checked once per context. Skipped when verification is ignored or the
     * context lacks any of them.
     */
    public void verifyCanExecuteRule() {
        // verified is set only after success, so a failed check runs again on the next call.
        if (verified || ignoreVerify) {
            return;
        }
        Pair<Long, String> entity = scopeItems.get(PresetConstant.ENTITY_DIM);
        Pair<Long, String> scenario = scopeItems.get(PresetConstant.SCENE_DIM);
        Pair<Long, String> year = scopeItems.get(PresetConstant.FY_DIM);
        Pair<Long, String> period = scopeItems.get(PresetConstant.PERIOD_DIM);
        Pair<Long, String> currency = scopeItems.get(PresetConstant.CURRENCY_DIM);
        if (entity == null || scenario == null || year == null || period == null || currency == null) {
            return;
        }
        // Called by reflection. Ids are passed for organisation, scenario, year and period, but
        // the currency is passed by number. Any result other than Boolean TRUE, including null,
        // fails.
        Object canExecute = InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper", "verifyCanExecute",
                new Object[]{outline.getModelNum(), entity.p1, scenario.p1, year.p1, period.p1, currency.p2});
        if (!Boolean.TRUE.equals(canExecute)) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.periodFlowStatusError"), entity.p2, year.p2, period.p2, scenario.p2);
        }
        verified = true;
    }

    public boolean isIgnoreVerify() {
        return ignoreVerify;
    }

    public void setIgnoreVerify(boolean ignoreVerify) {
        this.ignoreVerify = ignoreVerify;
    }

    /**
     * 固定此后函数的执行范围，直到 endFix。
     */
    public void fix(ScopeInfo scope) {
        // The runtime scope is built before fixScope is replaced, so a fix inside a fix keeps the
        // earlier fix for the dimensions it does not name. The check against the current fix stops
        // it from widening that fix.
        ScopeInfo runtime = getRuntimeScope(scope);
        checkHasModifiedGlobalScopeInfo(scope);
        // endFix clears this entirely; an earlier fix is not restored.
        this.fixScope = runtime;
    }

    public void endFix() {
        this.fixScope = null;
    }

    /**
     * 指定此后计算结果保存的精度（小数位数），直到 endRound。
     */
    public void round(Object scale) {
        // Accepts 2 or 2.0. Rejects -1, 1.5, NaN, null and non-numbers such as "2".
        if (!(scale instanceof Number) || ((Number) scale).doubleValue() < 0
                || ((Number) scale).doubleValue() != Math.floor(((Number) scale).doubleValue())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("计算精度须为非负整数：%s。", "ComputingContext_1",
                    "fi-bcm-computing", new Object[0]), scale));
        }
        this.roundScale = ((Number) scale).intValue();
    }

    public void endRound() {
        this.roundScale = null;
    }

    /**
     * Wraps a computing expression so its result is rounded to the precision set by round, e.g.
     * "v('A@X')*2" with precision 2 gives "round(v('A@X')*2,2)"; unchanged without a precision.
     */
    public String joinRound(String expression) {
        return roundScale == null ? expression : "round(" + expression + "," + roundScale + ")";
    }

    /**
     * A number rounded half up to the precision set by round; other values and numbers without a
     * precision are returned as they are.
     */
    public Object executeRound(Object value) {
        if (roundScale == null || !(value instanceof Number)) {
            return value;
        }
        // Non-BigDecimal numbers go through toString, so the double 2.675 becomes 2.675 and rounds
        // to 2.68. Converting the binary double directly would give 2.674999… and round to 2.67.
        BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        return decimal.setScale(roundScale, RoundingMode.HALF_UP);
    }

    /**
     * ctx.E / ctx.Entity: the context's member of that dimension.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        // An exact dimension number is tried first, then the property is read as a short number.
        String dim = propertyName;
        if (!scopeItems.containsKey(dim)) {
            dim = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).get(propertyName);
        }
        Pair<Long, String> pair = dim == null ? null : scopeItems.get(dim);
        if (pair == null) {
            // A name that matches no context dimension falls back to the default handling of
            // ScriptObject.
            return ScriptObject.super.__getUndefinedProperty(propertyName);
        }
        ScriptDimension dimension = ScriptDimension.create(dim, olapConnection, outline);
        return ScriptMember.create(pair.p2, dimension, pair.p1);
    }

    @Override
    public String toString() {
        Map<String, String> members = new LinkedHashMap<>();
        scopeItems.forEach((dim, pair) -> members.put(dim, pair.p2));
        // Prints the context members by number, in insertion order, e.g. {Entity=E1, Year=FY2023}.
        return members.toString();
    }
}
