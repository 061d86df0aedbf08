/*
 * Prepares formulas that read data from another model. initFormula checks each formula's parameter
 * count and resolves the model number from the show number through a bcm_model query. It then
 * stores the model's dimension short-number map and member sequences on the formula, checks that
 * the members named for known dimensions exist, and sorts the dimension items. Subclasses choose
 * the two parameter positions that every lookup goes through. The dimension parameter is rewritten
 * in place in the formula's parameter list, so later reads of that index see the new text. The
 * other protected methods help subclasses group formulas, build member filters and zero rows
 * outside an org/currency map.
 */
package kd.fi.bcm.business.formula.calculate.fidm;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.fidm.FidmCommonFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * The base of the formulas that read another model's data: the model is given by its show number
 * and the dimensions as "short.member" or "short.{m1;m2}" items joined by ",".
 */
public abstract class AbstractFidmCalculate<T extends FidmCommonFormula> extends AbstractCalculate<T> {

    /**
     * Resource project passed to ResManager.loadKDString for each message of this class.
     */
    private static final String PROJECT = "fi-bcm-business";

    /**
     * Position of the model show-number parameter, chosen by the subclass.
     */
    abstract int getModelIndex();

    /**
     * Position of the dimension-items parameter; setDimsParam also replaces the item at this
     * index.
     */
    abstract int getDimsIndex();

    /**
     * Resolves the model and checks the members of each formula.
     */
    @Override
    protected void initFormula() {
        // Only formulas already failed are skipped here; a failure found later in the same pass
        // does not stop the rest of the steps for that formula.
        for (T f : originalFormulas) {
            if (f.hasException()) {
                continue;
            }
            // The list must be longer than both indexes. With the model at 0 and the dimensions at
            // 1, a formula with one parameter fails because 1 <= max(0, 1).
            if (f.getParamList().size() <= Math.max(getModelIndex(), getDimsIndex())) {
                f.setException(new InvalidParamException(ResManager.loadKDString("参数个数不足，请检查公式。", "AbstractFidmCalculate_1", PROJECT)));
                continue;
            }
            // The show number must be stored first, because getCube reads it back from the
            // formula.
            f.setShownumbner(getParam(f, getModelIndex()));
            String cube = getCube(f);
            if (cube == null) {
                f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "AbstractFidmCalculate_2", PROJECT)));
                continue;
            }
            f.setCube(cube);
            // The map is stored on the formula and also used at once to turn short numbers in the
            // dimension items into dimension numbers.
            Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
            f.setShortNumber2Num(shortNumber2Num);
            f.setMemberNum2Dseq(MemberReader.getMemberNum2Dseq(cube));
            for (Map.Entry<String, Collection<String>> e : getSqlFilterDims(f, shortNumber2Num, getParam(f, getDimsIndex())).asMap().entrySet()) {
                for (String member : e.getValue()) {
                    // For the entity dimension, a member written "parent_org" is looked up by the
                    // part after the first '_': "P01_E02" looks up "E02". In other dimensions '_'
                    // stays part of the number.
                    String number = member.contains("_") && PresetConstant.ENTITY_DIM.equals(e.getKey()) ? member.substring(member.indexOf('_') + 1) : member;
                    // A missing member marks the formula failed but the loops go on. Each later
                    // missing member overwrites the exception, so the last one's message is kept,
                    // and the items are still sorted.
                    if (MemberReader.findMemberByNumber(cube, e.getKey(), number) == IDNumberTreeNode.NotFoundTreeNode) {
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("成员或者变量%s不存在，请检查公式。", "AbstractFidmExtCalculate_3", PROJECT), member)));
                    }
                }
            }
            sortFormulaParamList(f);
        }
    }

    /**
     * The text of the parameter at the index, "" when there is none.
     */
    protected String getParam(FidmCommonFormula f, int index) {
        // A negative or out-of-range index yields "" instead of throwing, so splitting it gives no
        // usable dimension items.
        if (index < 0 || index >= f.getParamList().size()) {
            return "";
        }
        return f.getParamList().get(index).toString();
    }

    /**
     * The number of the model whose show number the formula names, null when none.
     */
    protected String getCube(FidmCommonFormula f) {
        // When no model has this show number, the null result makes initFormula mark the formula
        // failed.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number",
                new QFilter[]{new QFilter("shownumber", "=", f.getShownumbner())});
        return model == null ? null : model.getString("number");
    }

    /**
     * Protected, so a subclass may change which map initFormula stores and uses.
     */
    protected Map<String, String> getShortNumber2Num(String cube) {
        return MemberReader.getDimensionShortNumber2NumberMap(cube);
    }

    /**
     * An entity "parent_org" must have the parent above the org.
     */
    protected void checkParentChild(String parentNumber, IDNumberTreeNode node) {
        // Fails for a null node, a not-found node, a node without a parent, or a parent whose
        // number differs, compared case-sensitively. For example, parent "P01" and a node under
        // "P02" throw. The message shows "" for the node's number when the node is null.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode || node.getParent() == null
                || !parentNumber.equals(node.getParent().getNumber())) {
            throw new InvalidParamException(String.format(ResManager.loadKDString("组织%1$s不是%2$s的下级，请检查公式。", "AbstractFidmCalculate_3", PROJECT),
                    node == null ? "" : node.getNumber(), parentNumber));
        }
    }

    /**
     * Orders the dimension items of the formula by short number, so equal scopes read the same.
     */
    protected void sortFormulaParamList(FidmCommonFormula f) {
        String dims = getParam(f, getDimsIndex());
        // Empty items from doubled or trailing commas are dropped. The list is copied so that it
        // can be changed.
        List<String> items = new ArrayList<>(Arrays.asList(dims.split(",")));
        items.removeIf(String::isEmpty);
        // Items are ordered by their first dot-separated part in case-sensitive string order, and
        // List.sort keeps equal keys in their written order: "E.E01,A.1001" becomes
        // "A.1001,E.E01".
        items.sort(Comparator.comparing(s -> VDmFormula.splitDimAndMemb(s)[0]));
        setDimsParam(f, String.join(",", items));
    }

    private void setDimsParam(FidmCommonFormula f, String value) {
        int index = getDimsIndex();
        // The old item is removed and the new one inserted at the same index, so the count and the
        // other positions do not change.
        f.getParamList().remove(index);
        f.getParamList().add(index, new ParamItem(new StringExpr(value)));
    }

    /**
     * Gives the dimension (by short number) the members instead of those written.
     */
    protected void changeDimParam(FidmCommonFormula f, String shortNumber, List<String> members) {
        List<String> items = new ArrayList<>();
        boolean replaced = false;
        for (String item : getParam(f, getDimsIndex()).split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            // Short numbers match ignoring case, and every matching item is replaced in its place,
            // written with the given shortNumber. For example, "A.1001,E.E01" with "E" and [E02,
            // E03] becomes "A.1001,E.{E02;E03}".
            if (shortNumber.equalsIgnoreCase(VDmFormula.splitDimAndMemb(item)[0])) {
                items.add(shortNumber + ".{" + String.join(";", members) + "}");
                replaced = true;
            } else {
                items.add(item);
            }
        }
        // With no matching item, the new one is appended at the end and the list is not re-sorted.
        // An empty member list gives "E.{}".
        if (!replaced) {
            items.add(shortNumber + ".{" + String.join(";", members) + "}");
        }
        setDimsParam(f, String.join(",", items));
    }

    /**
     * The orgs of an (org, currency) map.
     */
    protected List<String> getEntitysFormMap(MultiKeyMap orgCurrencyMap) {
        // Each key is taken as a MultiKey whose first element is the org. The set drops an org
        // repeated for several currencies and keeps the order in which orgs are first seen.
        Set<String> orgs = new LinkedHashSet<>();
        for (Object key : orgCurrencyMap.keySet()) {
            orgs.add(String.valueOf(((MultiKey<?>) key).getKey(0)));
        }
        return new ArrayList<>(orgs);
    }

    /**
     * The formulas without failure, by their model parameter.
     */
    @SuppressWarnings("unchecked")
    protected <F extends FidmCommonFormula> Map<ParamItem, List<F>> groupFormulas(List formulas) {
        // Keys are deduplicated by their text, so formulas whose model parameters are distinct
        // ParamItem objects with equal text share one group. The first ParamItem seen becomes that
        // group's key.
        Map<String, ParamItem> keys = new LinkedHashMap<>();
        Map<ParamItem, List<F>> groups = new LinkedHashMap<>();
        for (Object o : formulas) {
            F f = (F) o;
            if (f.hasException()) {
                continue;
            }
            ParamItem model = f.getParamList().get(getModelIndex());
            ParamItem key = keys.computeIfAbsent(model.toString(), k -> model);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
        }
        return groups;
    }

    /**
     * The members of each dimension (by number) the dimension items name; "$all" names none.
     */
    protected HashMultimap<String, String> getSqlFilterDims(FidmCommonFormula f, Map<String, String> shortNumber2Num, String dims) {
        HashMultimap<String, String> result = HashMultimap.create();
        for (String item : dims.split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            String[] pair = VDmFormula.splitDimAndMemb(item);
            // Items with an unknown short number, or with no member part, add nothing.
            String dim = shortNumber2Num.get(pair[0]);
            if (dim == null || pair.length < 2) {
                continue;
            }
            // Only the second part is used, with one pair of outer braces removed. For example,
            // "E.{E01;$all;E01}" with E mapped to Entity gives Entity → {E01}, because the
            // multimap keeps each member once.
            String members = pair[1].startsWith("{") && pair[1].endsWith("}") ? pair[1].substring(1, pair[1].length() - 1) : pair[1];
            for (String member : members.split(";")) {
                if (!member.isEmpty() && !"$all".equalsIgnoreCase(member)) {
                    result.put(dim, member);
                }
            }
        }
        return result;
    }

    /**
     * The same, the dimensions also named by user-defined dimension number (keys of
     * userdefinedims) kept as written.
     */
    protected HashMultimap<String, String> getSqlFilterDims(FidmCommonFormula f, Map<String, String> shortNumber2Num, String dims,
            Map<String, String> userdefinedims) {
        HashMultimap<String, String> result = getSqlFilterDims(f, shortNumber2Num, dims);
        for (String item : dims.split(",")) {
            String[] pair = VDmFormula.splitDimAndMemb(item);
            // Adds items whose first part is a user-defined dimension key and not a short number.
            // The second part is added unchanged, braces, ';' and "$all" included.
            if (pair.length >= 2 && userdefinedims.containsKey(pair[0]) && !shortNumber2Num.containsKey(pair[0])) {
                result.put(pair[0], pair[1]);
            }
        }
        return result;
    }

    /**
     * Sets to zero the values of rows whose org and currency the EC, DC and PC map of the formula
     * does not hold.
     */
    protected void resetZeroByOrgCurrency(MDResultSet rs, FidmCommonFormula f) {
        MultiKeyMap map = f.getOrgCurrencymap();
        // Nothing is done without a map or without rows.
        if (map == null || rs.getRows() == null) {
            return;
        }
        for (Row row : rs.getRows()) {
            String org = row.getString(PresetConstant.ENTITY_DIM);
            String currency = row.getString(PresetConstant.CURRENCY_DIM);
            // Rows whose org or currency is null are left unchanged. Only pairs missing from the
            // map are zeroed.
            if (org != null && currency != null && !map.containsKey(org, currency)) {
                for (String measure : rs.getMetaData().getMetaDatas().stream().map(c -> c.getMdName()).toArray(String[]::new)) {
                    int index = row.getColIndex(measure);
                    // Every column holding a Number becomes BigDecimal.ZERO. Dimension and other
                    // non-numeric columns keep their values.
                    if (index >= 0 && row.getOriginalValue(index) instanceof Number) {
                        row.replaceColumnValue(index, BigDecimal.ZERO);
                    }
                }
            }
        }
    }
}
