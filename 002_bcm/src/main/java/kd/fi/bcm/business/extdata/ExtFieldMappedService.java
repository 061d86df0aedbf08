package kd.fi.bcm.business.extdata;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.exception.EDQueryException;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * The storage columns of extension data: an extension field keeps its values in the column its
 * member of bcm_structofextend maps to (numextN, textextN, dateextN), a system dimension in the
 * column of its sign, a user-defined dimension in the column its bcm_dimension maps to.
 */
public class ExtFieldMappedService {

    /**
     * An instance loads both column maps on first use and keeps them, so it never sees later
     * changes.
     */
    private final Long modelId;
    private final String groupNumber;
    private Map<String, String> fieldColumns;
    private Map<String, String> dimColumns;

    public ExtFieldMappedService(Long modelId, String groupNumber) {
        this.modelId = modelId;
        this.groupNumber = groupNumber;
    }

    /**
     * The column of each field, in the order given; a field the group does not have fails.
     */
    public Map<String, String> getColsFieldMapped(String[] cols) {
        // Loads every field of the model once. With a null group number all groups count, and a
        // number found in two groups keeps the column read last.
        if (fieldColumns == null) {
            fieldColumns = new HashMap<>(32);
            for (DynamicObject f : QueryServiceHelper.query("bcm_structofextend", "number,fieldmapped,parent.number",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                if (groupNumber == null || groupNumber.equals(f.getString("parent.number"))) {
                    fieldColumns.put(f.getString("number"), f.getString("fieldmapped"));
                }
            }
        }
        // The LinkedHashMap keeps the order asked for; null cols give an empty map.
        Map<String, String> result = new LinkedHashMap<>(cols == null ? 4 : cols.length * 2);
        if (cols != null) {
            for (String col : cols) {
                String column = fieldColumns.get(col);
                if (column == null) {
                    // Unlike a dimension, an unknown field fails the whole call instead of being
                    // left out.
                    throw new EDQueryException(String.format("extension field %s not in group %s", col, groupNumber));
                }
                result.put(col, column);
            }
        }
        return result;
    }

    /**
     * The column of each dimension the model has, in the order given.
     */
    public Map<String, String> getDimsFieldMapped(String[] dims) {
        if (dimColumns == null) {
            dimColumns = new HashMap<>(16);
            for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped,issysdimension",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                String number = d.getString("number");
                SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(number);
                // A system dimension is stored in the column of its sign, whatever its fieldmapped
                // says.
                dimColumns.put(number, sys != null ? sys.getSign() : d.getString("fieldmapped"));
            }
        }
        Map<String, String> result = new LinkedHashMap<>(dims == null ? 4 : dims.length * 2);
        if (dims != null) {
            for (String dim : dims) {
                String column = dimColumns.get(dim);
                if (column == null) {
                    // A system dimension the model has no row for still gets its sign's column.
                    SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(dim);
                    column = sys == null ? null : sys.getSign();
                }
                // Unknown dimensions are left out, so callers find no key for them.
                if (column != null) {
                    result.put(dim, column);
                }
            }
        }
        return result;
    }
}
