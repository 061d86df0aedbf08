package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 取数公式分析 for data collection. A formula floats over a dimension where one of its texts reads
 * "X|@": for a ledger formula (acct...) X is a ledger (assist) dimension, the locator "X|@" is
 * replaced by "X|member" for each member of the floating area; for a formula whose parameters may
 * float (see FormulaConfig) X is one of its parameters, bound to a model dimension per model
 * (bcm_formulaparammap). Ledger members stand for model members by bcm_membermapentity.
 */
public class AnalysisFormulaUtil {

    /** a floating locator: a code (no quote, bar, comma, bracket or blank) then "|@" */
    private static final Pattern LOCATOR = Pattern.compile("([^|\"',()\\s]+)\\|@");

    private AnalysisFormulaUtil() {
    }

    /** Called by {@link #getAssgrpMapValue} after the ledger members of one ledger dimension are added. */
    @FunctionalInterface
    public interface AssgrpMapHandler {
        /**
         * @param result    the map so far: "ledgerDim_-modelMember" to ledger members
         * @param glDimName the ledger dimension just added
         * @param bcmMembs  the model members asked for it
         */
        void handle(HashMultimap<String, String> result, String glDimName, Set<String> bcmMembs);
    }

    /**
     * The floating parts of a formula (kept for the thread): p1 the formula number (lower case) to
     * its floating parameters, p2 the floating ledger dimensions in the order they first appear.
     * Do not change the result.
     */
    public static Pair<Map<String, List<String>>, List<String>> getFormulaDimPairByCache(String formulaStr) {
        // The cache is per thread and keyed by the formula text, so every caller in the thread
        // gets the same maps and lists. Changing them changes what later callers see.
        return ThreadCache.get("AnalysisFormulaUtil_dimpair_" + formulaStr, () -> getFormulaDimPair(formulaStr));
    }

    private static Pair<Map<String, List<String>>, List<String>> getFormulaDimPair(String formulaStr) {
        Map<String, List<String>> params = new LinkedHashMap<>(4);
        Set<String> glDims = new LinkedHashSet<>();
        Expression exp = null;
        try {
            // A null formula or one the parser rejects is not an error. Its locators are then read
            // from the raw text.
            exp = formulaStr == null ? null : ExcelFormulaPaserHelper.parse(formulaStr);
        } catch (IllegalArgumentException e) {
            exp = null;
        }
        if (exp == null) {
            if (formulaStr != null) {
                // Without a parse tree the function names are unknown, so every locator counts as
                // a ledger dimension and none as a parameter.
                glDims.addAll(locatorCodes(formulaStr));
            }
        } else {
            Map<String, List<String>> paramNums = FormulaConfig.getInstance().getFormulaParamMap();
            ExcelFormulaPaserHelper.walk(exp, e -> {
                if (!(e instanceof FunctionExpr)) {
                    return;
                }
                FunctionExpr f = (FunctionExpr) e;
                // Lower case with a fixed locale, so these keys match those of getParam2BcmDim
                // whatever the default locale.
                String num = f.getFuncionName().toLowerCase(Locale.ENGLISH);
                List<String> formulaParams = paramNums.get(num);
                for (Object p : f.getParameters()) {
                    // Only text parameters can carry a locator; any other parameter gives null and
                    // is skipped.
                    String text = literal(p);
                    if (text == null) {
                        continue;
                    }
                    for (String code : locatorCodes(text)) {
                        // A code counts as a parameter only if it is listed for this very
                        // function. The same code in another function counts as a ledger
                        // dimension.
                        if (formulaParams != null && formulaParams.contains(code)) {
                            List<String> list = params.computeIfAbsent(num, k -> new ArrayList<>(2));
                            // Duplicates are dropped, keeping first-appearance order.
                            if (!list.contains(code)) {
                                list.add(code);
                            }
                        } else {
                            glDims.add(code);
                        }
                    }
                }
            });
        }
        // Copying the LinkedHashSet keeps the ledger dimensions in the order they first appear.
        return Pair.onePair(params, new ArrayList<>(glDims));
    }

    private static String literal(Object p) {
        if (p instanceof CharSequence) {
            return p.toString();
        }
        if (p instanceof kd.fi.bcm.spread.formula.expr.StringExpr) {
            return ((kd.fi.bcm.spread.formula.expr.StringExpr) p).getValue();
        }
        return null;
    }

    private static List<String> locatorCodes(String text) {
        List<String> codes = new ArrayList<>(2);
        Matcher m = LOCATOR.matcher(text);
        // Every locator in the text is found, repeats included; callers drop the duplicates. For
        // "Customer|@,Supplier|@" this gives Customer, then Supplier.
        while (m.find()) {
            codes.add(m.group(1));
        }
        return codes;
    }

    /**
     * Adds the floating locators of a ledger formula to pair: p1 each locator text ("dim|@") and
     * p2 at the same position its ledger dimension; each locator once, in the order they appear.
     */
    public static void generateFloatAcctDy(String acct, Pair<List<String>, List<String>> pair) {
        if (acct == null) {
            return;
        }
        Matcher m = LOCATOR.matcher(acct);
        while (m.find()) {
            String locator = m.group();
            // p1 and p2 stay parallel, so the locator at index i of p1 belongs to the dimension at
            // index i of p2. Duplicates are judged by the locator text alone.
            if (!pair.p1.contains(locator)) {
                pair.p1.add(locator);
                pair.p2.add(m.group(1));
            }
        }
    }

    /**
     * Adds to result every combination taking one value from each list of dimValue, from the list
     * at layer on, each prefixed by current; e.g. [[a,b],[x]] gives [a,x] and [b,x]. Nothing is
     * added when a list is empty or there are no lists.
     */
    public static void descartes(List<List<String>> dimValue, List<List<String>> result, int layer, List<String> current) {
        // Start with layer 0 and an empty current. With [[a,b],[x,y]] that adds [a,x], [a,y],
        // [b,x] and [b,y].
        if (dimValue == null || layer >= dimValue.size()) {
            return;
        }
        List<String> values = dimValue.get(layer);
        for (String value : values) {
            // Each value gets its own copy of the prefix, so the branches never share a list.
            List<String> next = new ArrayList<>(current);
            next.add(value);
            if (layer == dimValue.size() - 1) {
                result.add(next);
            } else {
                descartes(dimValue, result, layer + 1, next);
            }
        }
    }

    /**
     * The ledger members standing for model members: for each ledger dimension and each of the
     * model members asked for it, "ledgerDim_-modelMember" to the ledger members mapped to it (a
     * model member without a mapping has none). The handler, when given, is called after each
     * ledger dimension.
     */
    public static HashMultimap<String, String> getAssgrpMapValue(Map<String, Set<String>> assgrpToBcmMembs, AssgrpMapHandler handler) {
        HashMultimap<String, String> result = HashMultimap.create();
        if (assgrpToBcmMembs == null) {
            return result;
        }
        for (Map.Entry<String, Set<String>> entry : assgrpToBcmMembs.entrySet()) {
            String glDim = entry.getKey();
            Set<String> members = entry.getValue() == null ? Collections.emptySet() : entry.getValue();
            // An empty member set sends no query, and so no "in" filter with no values.
            if (!members.isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query("bcm_membermapentity", "bcmmember,asstmember",
                        new QFilter[] {new QFilter("asstdim", QCP.equals, glDim), new QFilter("bcmmember", QCP.in, members)})) {
                    String asst = row.getString("asstmember");
                    // Mapping rows with no ledger member are dropped, so a model member can map to
                    // nothing.
                    if (asst != null && !asst.isEmpty()) {
                        // The key joins the ledger dimension and the model member with "_-", e.g.
                        // "Customer_-C01"; readers must build it the same way.
                        result.put(glDim + "_-" + row.getString("bcmmember"), asst);
                    }
                }
            }
            // The handler is called for every ledger dimension, including one with no members or
            // no mappings.
            if (handler != null) {
                handler.handle(result, glDim, members);
            }
        }
        return result;
    }

    /**
     * The floating dimensions of the template's floating area (an area inside one of its floating
     * base points) with the member scopes that fill them; empty when the area floats nowhere.
     */
    public static Map<String, List<DynaMembScopeInfo>> getFloatDimmScope(TemplateModel template, String area) {
        Map<String, List<DynaMembScopeInfo>> result = new LinkedHashMap<>(4);
        if (template == null || area == null || template.getRptData() == null || template.getRptData().isEmpty()) {
            return result;
        }
        // The template's sheet json is parsed anew on each call.
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
        BasePointInfo base = findBasePoint(sm, area);
        if (base != null) {
            for (BasePointInnerLineInfo line : base.getBasePointInnerLineInfo()) {
                // Only floated lines with a dimension count. A later line with the same dimension
                // number replaces the earlier one.
                if (line.isFloated() && line.getDimension() != null) {
                    // Null scopes become an empty list, so callers can always iterate.
                    result.put(line.getDimension().getNumber(),
                            line.getDynaMembScopes() == null ? new ArrayList<>() : line.getDynaMembScopes());
                }
            }
        }
        return result;
    }

    private static BasePointInfo findBasePoint(SpreadManager sm, String area) {
        if (sm.getAreaManager() == null) {
            return null;
        }
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo b : p.getBasePoints()) {
                // The area matches a base point when it equals the original range or lies inside
                // the original or the current range. The first match wins.
                if (area.equals(b.getOriginalDynaRange()) || SpreadAreaUtil.isInArea(area, b.getOriginalDynaRange())
                        || SpreadAreaUtil.isInArea(area, b.getDynaRange())) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * The members each floating dimension of the template's floating area takes (its scopes
     * resolved, numbers in order). A dimension the filter setting fixes (dimension number to
     * member id) keeps only that member and the members below it.
     */
    public static Map<String, Set<String>> getFloatDimmembMap(long templateId, String area, Map<String, Long> filterDimSetting) {
        Map<String, Set<String>> result = new LinkedHashMap<>(4);
        TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
        if (template == null) {
            return result;
        }
        long modelId = template.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (Map.Entry<String, List<DynaMembScopeInfo>> e : getFloatDimmScope(template, area).entrySet()) {
            String dim = e.getKey();
            // Scopes are resolved against the entity of this dimension in the template's model.
            String entity = MemberReader.getEntityNumberByDim(modelNum, dim);
            Set<String> members = new LinkedHashSet<>();
            for (DynaMembScopeInfo scope : e.getValue()) {
                IDimMember m = scope.getMember();
                if (m == null) {
                    continue;
                }
                // Custom scopes and plain range scopes are resolved by different lookups; both
                // give member numbers.
                if (scope.isCustom()) {
                    members.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(entity, m.getId(), m.getNumber(),
                            scope.getRangeId(), String.valueOf(modelId), DetailTypeEnum.OTHERS));
                } else {
                    members.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(entity, m.getId(), m.getNumber(),
                            scope.getRangeId(), String.valueOf(modelId), DetailTypeEnum.OTHERS));
                }
            }
            Long fixed = filterDimSetting == null ? null : filterDimSetting.get(dim);
            // A missing or zero member id means the dimension is not fixed.
            if (fixed != null && fixed != 0L) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, entity, fixed);
                // A fixed member id that is not found leaves the members unfiltered.
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    Set<String> allowed = new HashSet<>();
                    allowed.add(node.getNumber());
                    // The fixed member itself is allowed as well as everything below it.
                    node.getAllChildren().forEach(c -> allowed.add(c.getNumber()));
                    // retainAll keeps the scope order of the LinkedHashSet.
                    members.retainAll(allowed);
                }
            }
            result.put(dim, members);
        }
        return result;
    }

    /**
     * The data collection formulas of a template's sheet, one row per cell with a formula, as the
     * rows of bcm_intergration_entity: datafrom (the formula), template, dimkey and membkey (the
     * cell's dimensions and members joined by "|", "@" for a floating dimension), currency, cellid
     * and floatarea (the original range of the floating base point the cell lies in). A cell
     * outside any floating area whose formula floats ("@") gets dimkey "dimkey". Plain spreadsheet
     * formulas outside floating areas are left out, and with onlyFloating every formula of a fixed
     * cell that does not float: those the sheet calculation takes care of.
     */
    public static List<DynamicObject> getFormulaDyo(SpreadManager sm, long templateId, String currency, boolean onlyFloating) {
        List<DynamicObject> rows = new ArrayList<>();
        // Only the first sheet is read.
        if (sm == null || sm.getBook() == null || sm.getBook().getSheet(0) == null) {
            return rows;
        }
        FormulaChecker checker = new FormulaChecker();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.hasFormula()) {
                return;
            }
            String formula = cell.getFormula();
            BasePointInfo base = basePointOf(sm, cell);
            // Any "@" in the formula text counts as floating, even one inside a quoted string.
            boolean floats = formula.contains("@");
            // Short-circuit order: the checker runs only for a fixed, non-floating cell when
            // onlyFloating is false.
            if (base == null && !floats && (onlyFloating || checker.checkIsOnlyExcel(formula))) {
                return;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_intergration_entity");
            row.set("datafrom", formula);
            row.set("template", templateId);
            row.set("currency", currency);
            // A negative cell id leaves cellid unset.
            if (cell.getCellId() >= 0) {
                row.set("cellid", cell.getCellId());
            }
            fillKeys(base, cell, formula, row);
            rows.add(row);
        });
        return rows;
    }

    /** The floating base point the cell lies in; null for a fixed cell. */
    private static BasePointInfo basePointOf(SpreadManager sm, Cell cell) {
        if (sm.getAreaManager() == null) {
            return null;
        }
        String pos = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo b : p.getBasePoints()) {
                // Only the current floating range is checked here; findBasePoint also checks the
                // original one.
                if (SpreadAreaUtil.isInArea(pos, b.getDynaRange())) {
                    return b;
                }
            }
        }
        return null;
    }

    private static void fillKeys(BasePointInfo base, Cell cell, String formula, DynamicObject row) {
        // The cell's map is copied, so overwriting a dimension with "@" does not change the cell.
        Map<String, String> dimMems = new LinkedHashMap<>(cell.getMemberFromUserObjectDimNumbers());
        if (base != null) {
            for (BasePointInnerLineInfo line : base.getBasePointInnerLineInfo()) {
                if (line.isFloated() && line.getDimension() != null) {
                    // A floating dimension the cell already has keeps its position; a new one is
                    // appended at the end.
                    dimMems.put(line.getDimension().getNumber(), "@");
                }
            }
            row.set("floatarea", base.getOriginalDynaRange());
        } else if (formula.contains("@")) {
            row.set("dimkey", "dimkey");
            row.set("membkey", "");
            return;
        }
        // dimkey and membkey line up by position. For Entity=A and Account floating this gives
        // "Entity|Account" and "A|@".
        row.set("dimkey", String.join("|", dimMems.keySet()));
        row.set("membkey", String.join("|", dimMems.values()));
    }

    /** Sets isCheck when the predicate holds for any function of the expression (a null expression has none). */
    public static void functionTypeCheckByExpression(Expression exp, AtomicBoolean isCheck, Predicate<Expression> predicate) {
        ExcelFormulaPaserHelper.walk(exp, e -> {
            // Once isCheck is set, the predicate is no longer tested. isCheck is never reset, so
            // if it starts true it stays true.
            if (e instanceof FunctionExpr && !isCheck.get() && predicate.test(e)) {
                isCheck.set(true);
            }
        });
    }

    /**
     * The model's binding of floating formula parameters to dimensions: formula number (lower
     * case), parameter number, dimension number.
     */
    public static Table<String, String, String> getParam2BcmDim(long modelId) {
        Table<String, String, String> table = HashBasedTable.create();
        for (DynamicObject row : queryParamMap(modelId)) {
            // Lower case to match the keys of getFormulaDimPairByCache. For a repeated formula and
            // parameter pair, the row with the later id wins.
            table.put(row.getString("formulanum").toLowerCase(Locale.ENGLISH), row.getString("param"), row.getString("dimnum"));
        }
        return table;
    }

    /** The model's floating parameters by the dimension they are bound to, in the order of the rows. */
    public static Map<String, List<String>> getFloatDim2ParamMap(long modelId) {
        // A HashMap: the dimensions come in no set order, but each one's parameters follow row id
        // order without duplicates.
        Map<String, List<String>> map = new HashMap<>(8);
        for (DynamicObject row : queryParamMap(modelId)) {
            List<String> params = map.computeIfAbsent(row.getString("dimnum"), k -> new ArrayList<>(2));
            if (!params.contains(row.getString("param"))) {
                params.add(row.getString("param"));
            }
        }
        return map;
    }

    private static List<DynamicObject> queryParamMap(long modelId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_formulaparammap", "formulanum,param,bcmdim.number dimnum",
                new QFilter[] {new QFilter("model", QCP.equals, modelId)}, "id")) {
            // Rows missing any of the three values are dropped, so callers never see null keys;
            // lowercasing a null formula number would fail.
            if (row.getString("formulanum") != null && row.getString("param") != null && row.getString("dimnum") != null) {
                rows.add(row);
            }
        }
        return rows;
    }
}
