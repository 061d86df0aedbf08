package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.factory.FormulaCalculateFactory;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * Calculates expressions: each added expression is parsed into its formulas (function calls and
 * references), the formulas are calculated in batches by name, nested ones first, and the
 * expression is then evaluated with each formula's code standing for its result.
 */
public class CalculateService {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(CalculateService.class);

    /**
     * Identifiers of an encoded expression outside quoted texts.
     */
    private static final Pattern IDENT = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|[A-Za-z_$][A-Za-z0-9_$]*");

    private static final String IGNORE_ERROR = "rptignorerror";

    private final ICalContext _ctx;
    private final ExpressParser parser = new ExpressParser();
    private final EncoderService encoder = new EncoderService();
    private final FormulaPoolManager poolMng = new FormulaPoolManager();
    /**
     * A formula that has an entry here, a failure included, is never calculated again until
     * clear().
     */
    private final Map<String, Object> resultMap = new HashMap<>(64);
    private final Map<String, IFormula> uuid2Formula = new HashMap<>(64);
    private final Map<String, String> errorMsg = new HashMap<>(16);
    private final Map<String, String> tipLogMsg = new HashMap<>(16);
    private final Map<String, String> logMsg = new HashMap<>(16);
    private final Map<String, ExpressStatus> bookCells = new HashMap<>(16);
    private final Set<String> calculatingCells = new HashSet<>(8);
    private FelCalculateEngine engine;
    private boolean openTrace;
    private boolean ignoreError;

    public CalculateService(ICalContext ctx) {
        this._ctx = ctx;
        ctx.setCalculateService(this);
        // The context reads nested results from this map.
        ctx.setNestDataProvider(resultMap);
    }

    public ICalContext get_ctx() {
        return _ctx;
    }

    public void setOpenTrace(boolean openTrace) {
        this.openTrace = openTrace;
    }

    /**
     * With errors ignored, a failed formula counts as zero in its expression and its error is only
     * recorded as a message.
     */
    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
        // The context property is set but never removed. The engine reads the property, not this
        // field, so ignoring stays in force after setIgnoreError(false).
        if (ignoreError) {
            _ctx.setProperty(IGNORE_ERROR, Boolean.TRUE);
        }
    }

    /**
     * Parses the expression and pools its formulas for the next batch calculation. A parse failure
     * is kept in the returned status.
     */
    public ExpressStatus addCalculateExpress(String express) {
        ExpressStatus status = new ExpressStatus(express);
        try {
            Pair<String, List<IFormula>> parsed = parser.parse(express, encoder);
            status.setParseExpr(parsed.p1);
            status.setFormulas(parsed.p2);
            for (IFormula f : parsed.p2) {
                // The handle may rewrite the formula's parameters before it is pooled.
                // trans2FormulaEexprssByHandler shows that rewritten form.
                if (_ctx.getFormulaHandle() != null) {
                    _ctx.getFormulaHandle().handle(f);
                }
                uuid2Formula.put(f.getUUID(), f);
                poolMng.push(f);
            }
        } catch (Exception e) {
            log.error(String.format("parse express [%s] error", express), e);
            status.setException(e);
        }
        return status;
    }

    /**
     * Adds the expression of a sheet cell (axis such as "B3"); a reference to the cell takes its result.
     */
    public ExpressStatus addCalculateExpress4Book(String express, String axis) {
        ExpressStatus status = addCalculateExpress(express);
        status.setAxis(axis);
        // A second expression for the same axis replaces the first.
        bookCells.put(axis, status);
        return status;
    }

    /**
     * The value of a reference (B3, $B$3, or an area B2:C3 as its cells' values row by row): a sheet
     * cell added by {@link #addCalculateExpress4Book} takes its expression's result, its formulas
     * calculated first; any other cell, and a cell met again while it is calculated, as read gives it.
     */
    public Object refValue(String ref, Supplier<Object> read) {
        // Dollar signs are dropped so that $B$3 and B3 name the same cell.
        String text = ref.replace("$", "");
        if (text.indexOf(':') < 0) {
            return isPooledCell(text) ? cellResult(text) : read.get();
        }
        // An area is read as a whole first. Pooled cells then replace the read values at their
        // positions.
        Object values = read.get();
        if (!(values instanceof List)) {
            return values;
        }
        List<Object> result = new ArrayList<>((List<?>) values);
        RangeModel area = new RangeModel(text);
        // The corners may come in either order: B3:A2 covers the same cells as A2:B3.
        int x0 = Math.min(area.getX_start(), area.getX_end());
        int x1 = Math.max(area.getX_start(), area.getX_end());
        int i = 0;
        for (int y = Math.min(area.getY_start(), area.getY_end()); y <= Math.max(area.getY_start(), area.getY_end()); y++) {
            // Values are matched row by row, left to right. i stops at the list size, so cells
            // beyond a shorter read list keep no result.
            for (int x = x0; x <= x1 && i < result.size(); x++, i++) {
                String axis = ExcelUtils.xy2Pos(x, y);
                if (isPooledCell(axis)) {
                    result.set(i, cellResult(axis));
                }
            }
        }
        return result;
    }

    private boolean isPooledCell(String axis) {
        // A cell that is being calculated counts as not pooled. A reference back to it then reads
        // the stored value instead of recursing without end.
        return bookCells.containsKey(axis) && !calculatingCells.contains(axis);
    }

    private Object cellResult(String axis) {
        ExpressStatus status = bookCells.get(axis);
        // A pool of its own holds only this cell's formulas, so the main pool is left as it is.
        // Formulas that already have results are skipped.
        FormulaPoolManager fpm = new FormulaPoolManager();
        fpm.pushBatchFormula(status.getFormulas());
        // The cell is marked before calculating and unmarked in finally, so a failure cannot leave
        // it blocked for later references.
        calculatingCells.add(axis);
        try {
            calculatePool(fpm, true);
        } finally {
            calculatingCells.remove(axis);
        }
        return evalExpress(status);
    }

    /**
     * Calculates all pooled formulas in batches by name.
     */
    public void batchCalculate() {
        batchCalculate(true);
    }

    /**
     * @param isBatch false calculates each formula on its own, so the failure of one formula does not
     * fail the others of its batch
     */
    public void batchCalculate(boolean isBatch) {
        calculatePool(poolMng, isBatch);
        // The pool is cleared only after calculating. The results stay in resultMap until clear().
        poolMng.clear();
    }

    /**
     * Calculates the formulas of the given pool in batches by name; the results join this
     * service's results.
     */
    public void builtinBatchCalculate(FormulaPoolManager fpm) {
        calculatePool(fpm, true);
    }

    private void calculatePool(FormulaPoolManager fpm, boolean isBatch) {
        // With is_calc_collect_single set, every formula goes through CollectCalculate whatever
        // its name.
        boolean collectSingle = Boolean.TRUE.equals(_ctx.getProperty("is_calc_collect_single"));
        // The deepest nesting level comes first, so nested formulas have results before the
        // formulas that use them are calculated.
        fpm.byLevelDeepestFirst().forEach((level, groups) -> groups.forEach((name, formulas) -> {
            List<IFormula> todo = new ArrayList<>(formulas.size());
            for (IFormula f : formulas) {
                // Skipping formulas that already have a result makes a formula shared by several
                // expressions, or reached through a cell reference, run only once.
                if (!resultMap.containsKey(f.getUUID())) {
                    todo.add(f);
                }
            }
            if (todo.isEmpty()) {
                return;
            }
            if (isBatch) {
                runHandle(name, todo, collectSingle);
            } else {
                todo.forEach(f -> runHandle(name, Collections.singletonList(f), collectSingle));
            }
            // Every formula handed to a handle gets an entry, either its value or its exception.
            todo.forEach(this::collectResult);
        }));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void runHandle(String name, List<IFormula> formulas, boolean collectSingle) {
        try {
            ICalculateHandle handle = collectSingle ? new CollectCalculate() : FormulaCalculateFactory.getCalculateHandle(name);
            handle.initEvn(_ctx, new ArrayList<>(formulas));
            handle.calculate();
        } catch (Exception e) {
            log.error(String.format("calculate formula [%s] error", name), e);
            formulas.forEach(f -> f.setException(e));
        }
    }

    private void collectResult(IFormula f) {
        String uuid = f.getUUID();
        if (f.hasException()) {
            Exception e = f.getException();
            String msg = f + ":" + e.getMessage();
            errorMsg.put(uuid, msg);
            logMsg.put(uuid, msg);
            resultMap.put(uuid, e);
        } else {
            resultMap.put(uuid, f.getValue());
        }
        if (f.getTipLogMsg() != null) {
            tipLogMsg.put(uuid, f.getTipLogMsg());
        }
        if (f.getExceptionMsg() != null) {
            // The exception message is appended to the tip with ";", so tip "x" and message "y"
            // give "x;y". errorMsg and logMsg keep a message set earlier from the exception.
            tipLogMsg.merge(uuid, f.getExceptionMsg(), (a, b) -> a + ";" + b);
            errorMsg.putIfAbsent(uuid, f.getExceptionMsg());
            logMsg.putIfAbsent(uuid, f.getExceptionMsg());
        }
    }

    /**
     * The value of a calculated expression, or the exception that stopped it.
     */
    public Object evalExpress(ExpressStatus status) {
        if (status.hasException()) {
            return status.getException();
        }
        return getCalculateEngine().calculate(status.getParseExpr());
    }

    /**
     * Parses, calculates and evaluates one expression at once.
     */
    public Object singleCalculate(String express) {
        ExpressStatus status = addCalculateExpress(express);
        batchCalculate();
        return evalExpress(status);
    }

    /**
     * The engine that evaluates encoded expressions: a code stands for its formula's result, another
     * name for the external provider's value of it.
     */
    public FelCalculateEngine getCalculateEngine() {
        // The engine is made once. Its lookup reads resultMap and the context on every evaluation,
        // so later results are still seen.
        if (engine == null) {
            engine = FelCalculateEngine.engine(name -> {
                if (IGNORE_ERROR.equalsIgnoreCase(name)) {
                    // When errors are not ignored this gives null, and the variable then evaluates
                    // as null.
                    return _ctx.getProperty(IGNORE_ERROR) != null ? new Value(Boolean.TRUE) : null;
                }
                if (resultMap.containsKey(name)) {
                    Object v = resultMap.get(name);
                    // With errors ignored, a failed formula counts as zero. Otherwise its
                    // exception stops the whole expression.
                    if (v instanceof Exception && _ctx.getProperty(IGNORE_ERROR) != null) {
                        return new Value(BigDecimal.ZERO);
                    }
                    return new Value(v);
                }
                if (_ctx.getExternalDataProvider() != null && _ctx.getExternalDataProvider().containsKey(name)) {
                    return new Value(_ctx.getExternalDataProvider().get(name));
                }
                // An unknown name gives an exception value, so the expression evaluates to that
                // exception and not to null.
                return new Value(new RuntimeException(String.format("not fount relation param[%s] value.", name)));
            });
        }
        return engine;
    }

    public FormulaPoolManager getPoolMng() {
        return poolMng;
    }

    /**
     * Results of the calculated formulas by code (an exception for a failed one).
     */
    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    /**
     * Error messages of failed formulas by code.
     */
    public Map<String, String> getErrorMsg() {
        return errorMsg;
    }

    /**
     * Hints about results and messages of the errors that were ignored, by code.
     */
    public Map<String, String> getTipLogMsg() {
        return tipLogMsg;
    }

    /**
     * Messages to log by code of the formula.
     */
    public Map<String, String> getLogMsg() {
        return logMsg;
    }

    /**
     * The expression written back with each top-level formula as it now reads (after the handlers
     * changed its parameters); "null" when the expression did not parse.
     */
    public String trans2FormulaEexprssByHandler(ExpressStatus status) {
        if (status.hasException() || status.getParseExpr() == null) {
            return "null";
        }
        return replaceCodes(status.getParseExpr(), uuid -> {
            IFormula f = uuid2Formula.get(uuid);
            return f == null ? null : f.toString();
        });
    }

    /**
     * The expression with each top-level formula replaced by its result: numbers plain, texts in
     * quotes, a failure as its message in quotes.
     */
    public String trans2EvalExpress(ExpressStatus status) {
        if (status.hasException() || status.getParseExpr() == null) {
            return status.getFormula();
        }
        return replaceCodes(status.getParseExpr(), uuid -> {
            // A code without a result is left as written.
            if (!resultMap.containsKey(uuid)) {
                return null;
            }
            Object v = resultMap.get(uuid);
            // A formula whose result is null is written as 0.
            if (v == null) {
                return "0";
            }
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).toPlainString();
            }
            if (v instanceof Number || v instanceof Boolean) {
                return v.toString();
            }
            if (v instanceof Exception) {
                return '"' + String.valueOf(((Exception) v).getMessage()) + '"';
            }
            return '"' + v.toString() + '"';
        });
    }

    private String replaceCodes(String expr, java.util.function.Function<String, String> replacement) {
        Matcher m = IDENT.matcher(expr);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            String token = m.group();
            // A quoted text is copied unchanged, and so is a token the replacement maps to null.
            String rep = token.startsWith("\"") ? null : replacement.apply(token);
            sb.append(expr, last, m.start()).append(rep == null ? token : rep);
            last = m.end();
        }
        sb.append(expr.substring(last));
        return sb.toString();
    }

    /**
     * 数据溯源 of a calculated expression: its value, the expression, and one item per top-level
     * formula with the formula as it now reads and its result; null when tracing is not open, the
     * expression failed or holds no formula.
     */
    public DataTraceFrom getFormulaForTrace(ExpressStatus status) {
        return trace(status, null);
    }

    /**
     * 数据溯源 of a collect formula evaluated for one member combination: as
     * {@link #getFormulaForTrace}, with the floating locators of the formula text ("dim|@" of a
     * ledger dimension, "param|@" of a floating parameter) given the members of the combination.
     * The members are read from the cell's dimensions (rowcols) and members (rowcolMems) through
     * the ledger-to-model dimension map; with byLedgerMember a ledger dimension takes the ledger
     * members mapped to the model member (glDimBcmMem2GlMems, "ledgerDim_-modelMember"), else the
     * model member. param2BcmDim (formula number, parameter, dimension) may be null.
     */
    public DataTraceFrom getCollectFormulaForTrace(ExpressStatus status, List<String> rowcols, List<String> rowcolMems,
            Pair<Map<String, List<String>>, List<String>> formulaGlDims, Map<String, String> glDimToBcmDim,
            com.google.common.collect.HashMultimap<String, String> glDimBcmMem2GlMems, boolean byLedgerMember,
            com.google.common.collect.Table<String, String, String> param2BcmDim) {
        Map<String, String> replaces = new HashMap<>(8);
        if (formulaGlDims != null) {
            for (String glDim : formulaGlDims.p2) {
                String member = memberOf(glDimToBcmDim == null ? null : glDimToBcmDim.get(glDim), rowcols, rowcolMems);
                if (member == null) {
                    continue;
                }
                String value = member;
                // The key is the ledger dimension, "_-" and the model member. Several ledger
                // members are sorted and joined with commas, so 1002 and 1001 give "1001,1002".
                if (byLedgerMember && glDimBcmMem2GlMems != null && !glDimBcmMem2GlMems.get(glDim + "_-" + member).isEmpty()) {
                    value = String.join(",", new java.util.TreeSet<>(glDimBcmMem2GlMems.get(glDim + "_-" + member)));
                }
                // This turns the locator "dim|@" into "dim|member", so "Account|@" with member
                // 1001 becomes "Account|1001".
                replaces.put(glDim + "|@", glDim + "|" + value);
            }
            if (param2BcmDim != null) {
                formulaGlDims.p1.forEach((formulaNum, params) -> {
                    for (String param : params) {
                        String member = memberOf(param2BcmDim.get(formulaNum, param), rowcols, rowcolMems);
                        if (member != null) {
                            replaces.put(param + "|@", param + "|" + member);
                        }
                    }
                });
            }
        }
        return trace(status, replaces);
    }

    private static String memberOf(String dim, List<String> rowcols, List<String> rowcolMems) {
        if (dim == null || rowcols == null || rowcolMems == null) {
            return null;
        }
        int i = rowcols.indexOf(dim);
        // A dimension not in rowcols, or with no member at its position, gives null, and its
        // locator stays "|@".
        return i < 0 || i >= rowcolMems.size() ? null : rowcolMems.get(i);
    }

    private DataTraceFrom trace(ExpressStatus status, Map<String, String> replaces) {
        if (!openTrace || status == null || status.hasException() || status.getParseExpr() == null || status.getTopFormulas().isEmpty()) {
            return null;
        }
        Object value = evalExpress(status);
        // The expression is evaluated again here. A failed evaluation gives no trace.
        if (value instanceof Exception) {
            return null;
        }
        DataTraceFrom dtf = new DataTraceFrom();
        dtf.setM(plain(value));
        dtf.setD(located(status.getFormula(), replaces));
        dtf.setSymbol("+");
        int seq = 1;
        for (IFormula f : status.getTopFormulas()) {
            DataTraceFromItem item = new DataTraceFromItem();
            item.setS(seq++);
            item.setD(located(f.toString(), replaces));
            item.setV(plain(resultMap.get(f.getUUID())));
            item.setOprt("+");
            dtf.getDf().add(item);
        }
        return dtf;
    }

    private static String located(String text, Map<String, String> replaces) {
        if (text == null || replaces == null) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> e : replaces.entrySet()) {
            result = result.replace(e.getKey(), e.getValue());
        }
        return result;
    }

    private static String plain(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /**
     * Empties the pool and the results; codes already given are not reused.
     */
    public void clear() {
        // The message maps are left as they are.
        poolMng.clear();
        resultMap.clear();
        uuid2Formula.clear();
        bookCells.clear();
    }
}
