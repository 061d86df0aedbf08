package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * A calculation whose formulas each read one cell of the context's model cube, named by the members
 * initFormula puts in {@link #members}; the formulas naming the same dimensions are read with one select.
 */
public abstract class AbstractCubeCalculate<T extends Formula> extends AbstractCalculate<T> {

    /** The members of each formula by dimension number (ordered by number). */
    protected final Map<T, Map<String, String>> members = new HashMap<>(16);

    /** The model's dimension numbers by their short numbers in upper case. */
    static Map<String, String> shortNumber2Num(String cubeNumber) {
        Map<String, String> shortNumber2Num = new HashMap<>(16);
        MemberReader.getDimensionShortNumber2NumberMap(cubeNumber)
                .forEach((shortNumber, number) -> shortNumber2Num.put(shortNumber.toUpperCase(Locale.ENGLISH), number));
        return shortNumber2Num;
    }

    /**
     * The dimension number and member of a "short number.member" item, or null when the item names no
     * dimension of shortNumber2Num or no member.
     */
    static String[] dimAndMember(Map<String, String> shortNumber2Num, String item) {
        // The item is split at the first dot only, so a member holding dots stays whole: "a.X.Y"
        // gives short number "A" and member "X.Y". Short numbers match without regard to case.
        String[] pair = item.trim().split("\\.", 2);
        String dim = shortNumber2Num.get(pair[0].toUpperCase(Locale.ENGLISH));
        return dim == null || pair.length < 2 || pair[1].isEmpty() ? null : new String[] {dim, pair[1]};
    }

    @Override
    protected void execCalculate(List<T> formulas) {
        // Formulas are grouped by the exact list of their dimension numbers. Because members keeps
        // them ordered by number, the same set of dimensions always gives the same key.
        Map<List<String>, List<T>> byDims = new LinkedHashMap<>(4);
        formulas.forEach(f -> byDims.computeIfAbsent(new ArrayList<>(members.get(f).keySet()), k -> new ArrayList<>()).add(f));
        byDims.forEach((dims, group) -> {
            SQLBuilder sql = new SQLBuilder(_ctx.getCubeNumber());
            sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            for (String dim : dims) {
                sql.addSelectField(dim);
                // Each dimension is filtered by the distinct members of the group. The select may
                // return combinations no formula asked for, and each formula picks only its own
                // cell.
                sql.addFilter(dim, group.stream().map(f -> members.get(f).get(dim)).distinct().toArray(String[]::new));
            }
            Map<String, Object> values = OlapServiceHelper.queryData(sql).asMap();
            // A cell is looked up by its members joined with "|" in dimension order. A formula
            // whose cell is not in the result is filled back with null.
            group.forEach(f -> f.fillBack(values.get(String.join("|", members.get(f).values()))));
        });
    }
}
