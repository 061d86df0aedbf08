/*
 * Reads stored extension data rows and turns them into result rows. populate builds one filter
 * from the model number and data model, then maps process members to the process they are stored
 * under and drops the audit trail total. It adds the dimension filters, skipping dimensions
 * without a column, then the field filters and the custom filter. It then queries the mapped
 * storage columns, optionally groups and sums them, and builds each EDRow from the selected
 * dimensions followed by the selected fields. The metaData field is shared by every row built, so
 * populate or setMetaData must run before fillRows.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * Reads extension data rows of one model, group and data model from bcm_extenddata (common groups)
 * or bcm_extenddata_bus (other groups): the rows matching the dimension filters, field filters and
 * custom filter, optionally summed over the selected dimensions.
 */
public class ExtDataQueryService implements IExtQueryService {

    /**
     * Set by populate or setMetaData and passed to each new EDRow; fillRows uses whatever was set
     * last.
     */
    protected EDResultSetMetaData metaData;

    /**
     * The process rows of a process are stored under: an entity-currency process ("E" before a
     * report process, e.g. ERpt, EIRpt) shares the rows of the report process (Rpt, IRpt).
     */
    public static String getSwitchProcess(String process) {
        // For example, "ERpt" gives "Rpt", but "EC" stays "EC" because "C" is not listed, and "E"
        // stays as it is because its length is 1; null is returned unchanged.
        if (process != null && process.length() > 1 && process.charAt(0) == 'E'
                && Arrays.asList("Rpt", "IRpt", "RAdj").contains(process.substring(1))) {
            return process.substring(1);
        }
        return process;
    }

    public void setMetaData(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo info) {
        this.metaData = metaData;
        QFilter filter = new QFilter("modelnumber", "=", info.getShowNumber()).and("datamodel", "=", info.getDatamodel());
        Map<String, String[]> dimFilter = info.getDimFilter();
        Map<String, String> fieldMappedForDims = info.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));
        // This must run before setDimfilter because it rewrites entries of the map setDimfilter
        // reads; it puts into and removes from the map that getDimFilter returned.
        resetFilterByProcessAndAuditTrail(dimFilter, fieldMappedForDims, info);
        // Non-strict, so a filtered dimension without a storage column filters nothing instead of
        // failing.
        setDimfilter(info, filter, dimFilter, fieldMappedForDims, false);
        finallyFilter(info, filter);
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), getExtendEntity(info),
                getSelectCols(info, !info.isNeedSum()), new QFilter[]{filter}, getOrderBy(info));
        if (info.isNeedSum()) {
            Set<String> groupby = new LinkedHashSet<>();
            List<String> sumfelds = new ArrayList<>();
            fixGroupAndSumFileld(info, groupby, sumfelds);
            // An empty grouping set passes null, which sums all matching rows into one total row.
            GroupbyDataSet gds = ds.groupBy(groupby.isEmpty() ? null : groupby.toArray(new String[0]));
            for (String sum : sumfelds) {
                // Each sum keeps its storage column's name, so getEdRow can read it through the
                // same column maps.
                gds = gds.sum(sum, sum);
            }
            ds = gds.finish();
        }
        Map<String, String> fmc = info.getExtselects() == null ? null : info.getFieldMappedForCols(info.getExtselects());
        Map<String, String> fmd = info.getDimselects() == null ? null : info.getFieldMappedForDims(info.getDimselects());
        List<EDRow> rows = new ArrayList<>();
        for (Row row : ds) {
            EDRow edRow = getEdRow(info, fmc, fmd, row);
            if (info.isShowWholeRowZero() || !isWholeRowZero(edRow, info)) {
                rows.add(edRow);
            }
        }
        return rows.toArray(new EDRow[0]);
    }

    /**
     * True only when every selected field is null or a number equal to zero, compared through
     * BigDecimal so 0 and 0.00 both count; a non-null text makes the row non-zero. Without
     * selected fields the row is never treated as zero. For example, the values (0, null, 0.00)
     * are dropped, but (0, "A") is kept.
     */
    private boolean isWholeRowZero(EDRow row, EdQueryComInfo info) {
        if (info.getExtselects() == null) {
            return false;
        }
        for (String col : info.getExtselects()) {
            Object v = row.getOriginalValue(col);
            if (v != null && !(v instanceof Number && new java.math.BigDecimal(v.toString()).signum() == 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows read elsewhere (columns named by their storage columns, "id" the row id) as result rows.
     */
    public EDRow[] fillRows(List<Row> rows, EdQueryComInfo info) {
        // Unlike populate, this keeps all-zero rows and runs no filters; it also relies on
        // metaData having been set already.
        Map<String, String> fmc = info.getExtselects() == null ? null : info.getFieldMappedForCols(info.getExtselects());
        Map<String, String> fmd = info.getDimselects() == null ? null : info.getFieldMappedForDims(info.getDimselects());
        List<EDRow> result = new ArrayList<>(rows.size());
        for (Row row : rows) {
            result.add(getEdRow(info, fmc, fmd, row));
        }
        return result.toArray(new EDRow[0]);
    }

    protected String getExtendEntity(EdQueryComInfo info) {
        // Only the common group type reads bcm_extenddata; every other group type, including null,
        // reads bcm_extenddata_bus.
        return ExtendDimGroupType.COMMON.getIndex().equals(info.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
    }

    /**
     * The storage columns of the selected dimensions and fields, with the row id when asked.
     */
    protected String getSelectCols(EdQueryComInfo info, boolean withId) {
        // The linked set keeps id first and the selection order, and it writes a column once when
        // two names map to it.
        Set<String> cols = new LinkedHashSet<>();
        if (withId) {
            cols.add("id");
        }
        if (info.getDimselects() != null) {
            cols.addAll(info.getFieldMappedForDims(info.getDimselects()).values());
        }
        if (info.getExtselects() != null) {
            cols.addAll(info.getFieldMappedForCols(info.getExtselects()).values());
        }
        return String.join(",", cols);
    }

    private String getOrderBy(EdQueryComInfo info) {
        // Null means the query is unordered.
        if (info.getSortInfo() == null || info.getSortInfo().getSorts().isEmpty()) {
            return null;
        }
        List<String> orders = new ArrayList<>();
        info.getSortInfo().getSorts().forEach((col, asc) -> {
            Map<String, String> dim = info.getFieldMappedForDims(new String[]{col});
            // A sort key is looked up as a dimension first and only then as an extension field.
            // For example, sorts {Entity=true, amt=false} give "<entity column> asc,<amt column>
            // desc".
            String column = dim.containsKey(col) ? dim.get(col) : info.getFieldMappedForCols(new String[]{col}).get(col);
            orders.add(column + (asc ? " asc" : " desc"));
        });
        return String.join(",", orders);
    }

    /**
     * Process members become the process they are stored under; the audit trail total means every
     * audit trail, so it filters nothing.
     */
    protected void resetFilterByProcessAndAuditTrail(Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims,
            EdQueryComInfo info) {
        String[] processes = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
        // Each member is switched on its own, so {"ERpt","Rpt"} becomes {"Rpt","Rpt"}, which still
        // filters correctly.
        if (processes != null) {
            String[] switched = new String[processes.length];
            for (int i = 0; i < processes.length; i++) {
                switched[i] = getSwitchProcess(processes[i]);
            }
            dimFilter.put(DimTypesEnum.PROCESS.getNumber(), switched);
        }
        String[] trails = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber());
        // If the trail members include "ATTotal", the whole audit trail filter is removed, even
        // when other members are listed with it.
        if (trails != null && Arrays.asList(trails).contains("ATTotal")) {
            dimFilter.remove(DimTypesEnum.AUDITTRIAL.getNumber());
        }
    }

    /**
     * Adds the dimension filters; with strict, a dimension without storage column fails instead of
     * being left out.
     */
    protected void setDimfilter(EdQueryComInfo info, QFilter filter, Map<String, String[]> dimFilter,
            Map<String, String> fieldMappedForDims, boolean strict) {
        dimFilter.forEach((dim, members) -> {
            String column = fieldMappedForDims.get(dim);
            if (column == null) {
                if (strict) {
                    throw new kd.fi.bcm.business.extdata.sql.exception.EDQueryException("dimension not stored: " + dim);
                }
                return;
            }
            // A dimension with a null or empty member list adds no condition.
            if (members == null || members.length == 0) {
                return;
            }
            // One member gives an equality condition, and several give an "in" condition.
            if (members.length == 1) {
                filter.and(column, "=", members[0]);
            } else {
                filter.and(column, "in", Arrays.asList(members));
            }
        });
    }

    /**
     * Adds the field filters and the custom filter.
     */
    protected void finallyFilter(EdQueryComInfo info, QFilter filter) {
        Map<String, Object[]> fieldFilter = info.getFilter();
        // The filter map must not be null. Each field is translated to its storage column, and a
        // single value gives "=" while more values give "in".
        if (!fieldFilter.isEmpty()) {
            Map<String, String> mapped = info.getFieldMappedForCols(fieldFilter.keySet().toArray(new String[0]));
            fieldFilter.forEach((col, values) -> filter.and(mapped.get(col), values.length == 1 ? "=" : "in",
                    values.length == 1 ? values[0] : Arrays.asList(values)));
        }
        QFilter custom = info.getCustomFilter();
        if (custom != null) {
            filter.and(custom);
        }
    }

    /**
     * Groups by the selected dimensions and text/date fields, sums the number fields.
     */
    protected void fixGroupAndSumFileld(EdQueryComInfo info, Set<String> groupby, List<String> sumfelds) {
        if (info.getDimselects() != null) {
            groupby.addAll(info.getFieldMappedForDims(info.getDimselects()).values());
        }
        if (info.getExtselects() != null) {
            for (String column : info.getFieldMappedForCols(info.getExtselects()).values()) {
                // A number column (one containing "numext") is summed when no sum columns are
                // named or when it is one of them. Any other column is grouped. For example, with
                // amt→numext1, qty→numext2, memo→textext1 and sumcols [amt], numext1 is summed
                // while numext2 and textext1 become grouping columns.
                if (column.contains("numext") && (info.getSumcols() == null || info.getSumcols().isEmpty() || containsMapped(info, column))) {
                    sumfelds.add(column);
                } else {
                    groupby.add(column);
                }
            }
        }
    }

    private static boolean containsMapped(EdQueryComInfo info, String column) {
        // Maps the named sum columns to storage columns and checks whether this column is one of
        // them.
        return info.getFieldMappedForCols(info.getSumcols().toArray(new String[0])).containsValue(column);
    }

    protected EDRow getEdRow(EdQueryComInfo info, Map<String, String> fmc, Map<String, String> fmd, Row row) {
        // The handler always returns false, so every dimension value is read from the row.
        return getEdRow(info, fmc, fmd, row, (edRow, dim) -> false);
    }

    /**
     * A result row from a stored row: the selected dimensions, then the fields; the handler may put a
     * dimension's value itself (returning true).
     */
    protected EDRow getEdRow(EdQueryComInfo info, Map<String, String> fmc, Map<String, String> fmd, Row row,
            BiFunction<EDRow, String, Boolean> dimHandler) {
        EDRow edRow = new EDRow(metaData);
        if (info.getDimselects() != null) {
            for (String dim : info.getDimselects()) {
                // When the handler returns true it has already added the dimension's value, so the
                // value is not added a second time.
                if (Boolean.TRUE.equals(dimHandler.apply(edRow, dim))) {
                    continue;
                }
                String column = fmd == null ? null : fmd.get(dim);
                // A dimension without a column still adds null, so later values keep their
                // positions.
                edRow.addValue(column == null ? null : row.get(column));
            }
        }
        if (info.getExtselects() != null) {
            for (String col : info.getExtselects()) {
                String column = fmc == null ? null : fmc.get(col);
                // Fields follow all dimensions, in the order of the extension selects.
                edRow.addValue(column == null ? null : row.get(column));
            }
        }
        // Summed rows and rows read without an id column get no primary key.
        if (rowHasId(row)) {
            edRow.setPkId(row.getLong("id"));
        }
        return edRow;
    }

    private static boolean rowHasId(Row row) {
        try {
            // The code treats a RuntimeException from reading an absent column as meaning there is
            // no id.
            return row.get("id") != null;
        } catch (RuntimeException noIdColumn) {
            return false;
        }
    }

    /**
     * The leaf orgs below an org that take part in merging.
     */
    protected Set<String> getAllChildMergeOrg(EdQueryComInfo info, String orgnum, IDNumberTreeNode node) {
        Set<String> childs = new HashSet<>();
        // Collects every descendant returned by getAllChildren that is a leaf. A node without
        // children gives an empty set.
        for (IDNumberTreeNode child : node.getAllChildren()) {
            if (child.isLeaf()) {
                childs.add(child.getNumber());
            }
        }
        return childs;
    }
}
