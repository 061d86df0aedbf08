/*
 * Runs collect formulas through a CalculateService in two stages and connects them through hooks
 * it registers on the context. The constructor installs a collect result handle that forwards to
 * the handle passed to evalExpress along with the current pack key, a stable handle that caches
 * results by formula text, and a check predicate that serves cached results. calculateCollect runs
 * the formulas that support batching once and records their results. evalExpress runs the
 * single-collect calculation once for each distinct pack key, then evaluates the given expression.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.business.util.DataCollectUtil;

public class CollectCalculateService {
    private final ICalContext _ctx;
    private final CalculateService _cs;

    /**
     * Pack keys already calculated; add returns false for a repeat key, so each key triggers
     * calculateSingleCollect only once.
     */
    private Set<IPackKey> haveCalcKey = new HashSet<>();
    private Map<String, Object> collectResultSet = new HashMap<>(16);
    /**
     * Batch results keyed by formula text; the collect result handle reads them back for '@'
     * formulas.
     */
    private Map<String, Object> formula2result = new HashMap<>(16);
    /**
     * Filled by the stable handle and read by the check predicate. reset only clears the
     * CalculateService, so this cache lasts for the life of the service.
     */
    private Map<String, Object> stableFormula2result = new HashMap<>(16);
    private Map<String, Integer> formulaKey2ParamIndex = new HashMap<>(16);
    private ICollectResultHandle collectResultHandle = null;
    /**
     * Null until the first evalExpress call, and until then handle(formula, ctx) does nothing.
     */
    private IPackKey currPackKey;

    /**
     * Static, so every instance shares it, and each constructor call replaces it.
     */
    protected static Set<String> batchSupportFormulas = new HashSet<>(16);

    public CollectCalculateService(ICalContext ctx) {

        this._ctx = ctx;

        this._cs = new CalculateService(ctx);

        batchSupportFormulas = DataCollectUtil.getCanBatchFormulaNums();
        //处理collect子公式的计算结果
        _ctx.setCollectResultHandle(new ICollectResultHandle() {
            @Override
            public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
                if (collectResultHandle != null) {
                    collectResultHandle.handle(collects, dynaKey, formula, ctx);
                }
            }

            @Override
            public void handle(IFormula formula, ICalContext ctx) {
                // Looks up the batch result by formula text and forwards it with the key of the
                // current evalExpress call.
                if (currPackKey != null) {
                    handle(formula2result.get(formula.toString()), currPackKey, formula, ctx);
                }
            }
        });

        //缓存stable子公式的计算结果
        _ctx.setCollectStableResultHandle(new ICollectStableResultHandle() {
            @Override
            public void handle(List<IFormula> formulaList) {
                for (IFormula formula : formulaList) {
                    stableFormula2result.put(formula.toString(), formula.getValue());
                }
            }
        });

        //计算前检查，已缓存stable结果的公式直接取stableFormula2result结果即可
        _ctx.setCheckFormulaHandle(new Predicate<IFormula>() {
            @Override
            public boolean test(IFormula formula) {
                // Returns true after copying the cached value, which makes CollectCalculate drop
                // the formula instead of recalculating it.
                if (stableFormula2result.containsKey(formula.toString())) {
                    formula.setValue(stableFormula2result.get(formula.toString()));
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public CalculateService get_cs() {
        return _cs;
    }

    public ExpressStatus addCollectCalculateExpress(String express) {
        return this._cs.addCalculateExpress(express);
    }

    public void calculateCollect() {
        //标记当前处于批量汇总计算
        _ctx.setProperty("is_calc_collect", Boolean.TRUE);
        FormulaPoolManager allFpm = this._cs.getPoolMng();
        FormulaPoolManager calcFpm = new FormulaPoolManager();

        allFpm.forEach(f -> {
            // Lowercasing with Locale.ENGLISH keeps the key match the same under any default
            // locale, such as Turkish dotless i.
            if (batchSupportFormulas.contains(f.getKey().toLowerCase(Locale.ENGLISH))) {
                calcFpm.pushBatchFormula(f.getValue());
            }
        });
        this._cs.builtinBatchCalculate(calcFpm);
        // Results are read by UUID; a formula with no entry is stored as null.
        calcFpm.forEach(e -> {
            Map<String, Object> resultMap = this._cs.getResultMap();
            for (IFormula f : e.getValue()) {

                Object v = resultMap.get(f.getUUID());
                collectResultSet.put(f.getUUID(), v);
                formula2result.put(f.toString(), v);
                formulaKey2ParamIndex.put(f.getUUID(), f.getFloatParamIndex());
            }
        });

        this._cs.clear();

        _ctx.setProperty("is_calc_collect", Boolean.FALSE);

    }

    private void calculateSingleCollect() {
        _ctx.setProperty("is_calc_collect_single", Boolean.TRUE);
        _cs.batchCalculate();
        _ctx.setProperty("is_calc_collect_single", Boolean.FALSE);
    }


    /**
     * The pack key and handle are set before calculateSingleCollect, so the hooks fired during
     * that calculation see them. A parse exception on the expression is returned as the result
     * instead of being evaluated; the cast to T is unchecked.
     */
    public <T> T evalExpress(ExpressStatus expr, IPackKey dynaKey, ICollectResultHandle collectResultHandle) {
        currPackKey = dynaKey;
        this.collectResultHandle = collectResultHandle;
        if (haveCalcKey.add(dynaKey)) {
            calculateSingleCollect();
        }

        return (T) (expr.hasException() ? expr.getException() : _cs.getCalculateEngine().calculate(expr.getParseExpr()));
    }

    public void reset() {
        this._cs.clear();
    }

    public Map<String, Object> getCollectResultSet() {
        return collectResultSet;
    }

    /**
     * Replaces the map object itself, not its contents.
     */
    public void setCollectResultSet(Map<String, Object> collectResultSet) {
        this.collectResultSet = collectResultSet;
    }

    public Map<String, Integer> getFormulaKey2ParamIndex() {
        return formulaKey2ParamIndex;
    }

    public void setFormulaKey2ParamIndex(Map<String, Integer> formulaKey2ParamIndex) {
        this.formulaKey2ParamIndex = formulaKey2ParamIndex;
    }
}
