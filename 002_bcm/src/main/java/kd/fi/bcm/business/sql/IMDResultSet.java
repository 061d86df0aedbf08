package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;

/**
 * A cube query result read row by row through a cursor.
 */
public interface IMDResultSet {

    boolean next();

    void beforeFirst();

    /**
     * Fills the result from a cube reader.
     */
    void populate(CellSetResultSet rs);

    /**
     * Appends all rows of another result.
     */
    void merger(IMDResultSet rs);

    /**
     * Appends the rows of another result whose member combination this one does not hold.
     */
    void mergerReduce(IMDResultSet rs);

    /**
     * Member combination joined by "|" to the measure value.
     */
    Map<String, Object> asMap();

    Map<String, Object> asMap(String joinSign, List<String> selectDims);

    int getFetchSize();

    String getString(String colName);

    Object getOriginalValue(String colName);

    Date getDate(String colName);

    BigDecimal getBigDecimal(String colName);

    int getInt(String colName);

    Row getRow();

    MDResultSetMetaData getMetaData();

    void close();

    boolean isEmpty();

    /**
     * Whether a read row is kept: an org-relation process goes only with a virtual entity
     * ("parent_child"), any other process only with a plain entity. The entity and process come
     * from the row, or from the query's single filter member when they are not selected.
     */
    default boolean isValidated(String modelNum, Row row, MDDataChecker checker) {
        return isValidRow(row, checker);
    }

    static boolean isValidRow(Row row, MDDataChecker checker) {
        // With no checker, or with the check off, every row is kept.
        if (checker == null || !checker.isCheckPar_Son()) {
            return true;
        }
        // The checker's single filter member takes precedence over the row's own value.
        String entity = checker.getOrDefault(PresetConstant.ENTITY_DIM, row.getString(PresetConstant.ENTITY_DIM));
        String process = checker.getOrDefault(PresetConstant.PROCESS_DIM, row.getString(PresetConstant.PROCESS_DIM));
        // If either the entity or the process is unknown, the row is kept.
        if (entity == null || process == null) {
            return true;
        }
        // An underscore in the entity number marks the virtual entity. For example, a relation
        // process with "A_B" is kept, and with "A" it is dropped.
        return OrgRelaProcessMembPool.isRelaProcess(process) == entity.contains("_");
    }
}
