/*
 * Wraps an OLAP CellSet as a script object. The constructor copies the non-null money cells whose
 * members pass the per-dimension member sets into parallel members and values lists, indexed from
 * 0. Script writes go to a changed map keyed by index and are seen by getValue at once. Only save
 * writes them to the database, then folds them into values. Fixed dimensions come from the filter
 * list, not from the cell keys.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ComputingContext;

import kotlin.Pair;

/**
 * 脚本中的多维数据集：按下标取单元格的金额和各维度成员，可改写金额后保存回多维数据库。
 * 只有一个成员的维度是固定维度，所有单元格取该成员。
 */
@KSObject
public class ScriptCellSet implements ScriptObject {

    private final OlapConnection olapConnection;

    /**
     * Dimension numbers in cell-key order: position i of each members array belongs to
     * dimensions[i].
     */
    private final String[] dimensions;

    /**
     * Maps each fixed dimension number to its single member.
     */
    private final Map<String, String> fixedMembers = new LinkedHashMap<>();

    private final Map<String, String> dimShort2NumMap;

    private final ComputingContext context;

    /**
     * Parallel to values: entry i of each list describes the same cell.
     */
    private final List<String[]> members = new ArrayList<>();

    private final List<Object> values = new ArrayList<>();

    /**
     * Pending writes by cell index. Insertion order is the row order on save, and a repeated set
     * keeps the index's first position.
     */
    private final Map<Integer, Object> changed = new LinkedHashMap<>();

    public ScriptCellSet(OlapConnection olapConnection, CellSet cellSet, List<DimensionFilterItem> fixDims, List<String> selectDims,
            HashMap<String, Set<String>> memberMap, Map<String, String> dimShort2NumMap, ComputingContext context) {
        this.olapConnection = olapConnection;
        this.dimensions = cellSet.getDimensions();
        this.dimShort2NumMap = dimShort2NumMap;
        this.context = context;
        // Only the first value of each filter is kept, and a filter with an empty value list
        // throws here.
        fixDims.forEach(f -> fixedMembers.put(f.getName(), f.getValues().get(0)));
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        Iterator<Pair<MembersKey, Object>> it = cellSet.getMutableMetricEntries(measure);
        while (it.hasNext()) {
            Pair<MembersKey, Object> cell = it.next();
            String[] cellMembers = cell.getFirst().toArray();
            // Cells with a null amount or a member outside the requested sets are dropped, so
            // indexes count kept cells only.
            if (cell.getSecond() != null && inMemberSets(cellMembers, memberMap)) {
                members.add(cellMembers);
                values.add(cell.getSecond());
            }
        }
    }

    /**
     * The cells sorted by amount, ascending when isAsc is true, else descending.
     */
    public ScriptCellSet(OlapConnection olapConnection, CellSet cellSet, List<DimensionFilterItem> fixDims, List<String> selectDims,
            HashMap<String, Set<String>> memberMap, Map<String, String> dimShort2NumMap, ComputingContext context, boolean isAsc) {
        this(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, context);
        // Indexes are sorted instead of the lists, so that both lists can be rebuilt in the same
        // order.
        Integer[] order = new Integer[values.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Amounts are compared as BigDecimal: 10, "2.5" and 3 sort ascending as 2.5, 3, 10. A
        // non-numeric value makes the BigDecimal constructor throw.
        Comparator<Integer> byAmount = Comparator.comparing(i -> amount(values.get(i)));
        // Arrays.sort on objects is stable, so equal amounts keep their cell-set order in either
        // direction.
        Arrays.sort(order, isAsc ? byAmount : byAmount.reversed());
        List<String[]> sortedMembers = new ArrayList<>(order.length);
        List<Object> sortedValues = new ArrayList<>(order.length);
        for (Integer i : order) {
            sortedMembers.add(members.get(i));
            sortedValues.add(values.get(i));
        }
        members.clear();
        members.addAll(sortedMembers);
        values.clear();
        values.addAll(sortedValues);
    }

    @KSMethod
    public int size() {
        return values.size();
    }

    /**
     * 第 index 个单元格的金额（改写过的为改写后的值）
     */
    @KSMethod
    public Object getValue(int index) {
        check(index);
        // containsKey is used rather than a null test, so a value that was set to null is returned
        // as null.
        return changed.containsKey(index) ? changed.get(index) : values.get(index);
    }

    /**
     * 第 index 个单元格在维度 dim（编码或简码）上的成员
     */
    @KSMethod
    public String getMember(int index, String dim) {
        check(index);
        // A short dimension name maps to its number; an unknown name is used as it was given.
        String dimension = dimShort2NumMap.getOrDefault(dim, dim);
        // Fixed dimensions answer with their single member without reading the cell.
        if (fixedMembers.containsKey(dimension)) {
            return fixedMembers.get(dimension);
        }
        for (int i = 0; i < dimensions.length; i++) {
            if (dimensions[i].equals(dimension)) {
                return members.get(index)[i];
            }
        }
        throw new BizRuleException(String.format(ResManager.loadKDString("多维数据集中没有维度%s。", "ScriptCellSet_0",
                "fi-bcm-computing", new Object[0]), dim));
    }

    @KSMethod
    public void setValue(int index, Object value) {
        check(index);
        // Only recorded here: the value is neither checked nor written until save, and a later set
        // on the same index replaces it.
        changed.put(index, value);
    }

    /**
     * Writes the changed amounts back to their cells (rounded as the context says).
     */
    @KSMethod
    public void save() {
        // With no changes there is no permission check and no write.
        if (changed.isEmpty()) {
            return;
        }
        // Runs before the writer is opened, so if it throws nothing is written.
        context.verifyCanExecuteRule();
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(dimensions);
        save.setMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        fixedMembers.forEach((dim, member) -> save.addfixedDimension(new String[]{dim, member}));
        try (OlapDataWriter writer = new OlapCommand(olapConnection, save).CreateWriter()) {
            changed.forEach((index, value) -> {
                // Row layout: the rounded amount first, then the cell's members in dimension
                // order, so dimensions [A, B] give [amount, a, b].
                Object[] row = new Object[dimensions.length + 1];
                row[0] = context.executeRound(value);
                System.arraycopy(members.get(index), 0, row, 1, dimensions.length);
                writer.setValues(row);
            });
            writer.flush();
        }
        // Reached only if writing completed. If the write throws, changed is kept and a later save
        // writes every entry again.
        changed.forEach(values::set);
        changed.clear();
    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        // Lets scripts read size or length as a property, as well as calling size().
        if ("size".equals(propertyName) || "length".equals(propertyName)) {
            return size();
        }
        return ScriptObject.super.__getUndefinedProperty(propertyName);
    }

    @Override
    public String toString() {
        return String.format("ScriptCellSet%s%s, %d cells", Arrays.toString(dimensions), fixedMembers, values.size());
    }

    private boolean inMemberSets(String[] cellMembers, Map<String, Set<String>> memberMap) {
        for (int i = 0; i < dimensions.length; i++) {
            Set<String> wanted = memberMap.get(dimensions[i]);
            // A dimension absent from memberMap accepts any member, while an empty set rejects
            // every cell.
            if (wanted != null && !wanted.contains(cellMembers[i])) {
                return false;
            }
        }
        return true;
    }

    private void check(int index) {
        // Valid indexes run from 0 to size - 1 over the kept cells.
        if (index < 0 || index >= values.size()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("单元格下标%1$d超出范围（共%2$d个）。", "ScriptCellSet_1",
                    "fi-bcm-computing", new Object[0]), index, values.size()));
        }
    }

    private static BigDecimal amount(Object value) {
        // Non-BigDecimal amounts are converted through their toString form.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
