/*
 * Writes investment extension data rows to bcm_extenddata_inv and deletes them, either by relation
 * or by row id. For each save request, saveData loads in one call the rows whose ids the columns
 * carry, reuses or creates one row per column, and fills each row through fill. It then saves
 * every row of every request in one call. fill copies the relation keys and the fixed-dimension
 * members onto the row and stores the value in just one of three value fields, clearing the other
 * two. Deletion by save info filters on the same relation keys plus the mapped fixed dimensions.
 */
package kd.fi.bcm.business.invest.extdim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * Saves and deletes investment extension data (bcm_extenddata_inv): one row for each extension
 * member of a shareholding relation, its value kept as a number, a date or a text by its type.
 */
public class InvExtDataSaveService {

    /**
     * Entity name used by every load, new row, save and delete in this class.
     */
    private static final String ENTITY = "bcm_extenddata_inv";

    /**
     * Saves the values; gives the ids of the rows saved, in the columns' order.
     */
    public Object[] saveData(InvEDSaveComInfo saveComInfo) {
        return saveData(Collections.singletonList(saveComInfo));
    }

    /**
     * Each column of each request gives one row, so a request without columns adds nothing. The
     * returned ids follow request order, then column order. When no rows result at all, the method
     * returns an empty array and no save call is made.
     */
    public Object[] saveData(List<InvEDSaveComInfo> saveComInfos) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (InvEDSaveComInfo info : saveComInfos) {
            // The map from fixed-dimension name to row field is built once per request and reused
            // by fill for every column of that request.
            Map<String, String> dimFields = info.getFieldMappedForDims(info.getfixedDimension().keySet().toArray(new String[0]));
            List<EDColumn> cols = new ArrayList<>();
            Collections.addAll(cols, info.getCols());
            List<Object> ids = new ArrayList<>();
            cols.forEach(c -> {
                if (c.getId() != null) {
                    ids.add(c.getId());
                }
            });
            // Only columns that have an id are looked up, and the load is skipped when there are
            // none. Example: columns with ids 5 and null load only row 5; if row 5 is found it is
            // updated, and the null-id column gets a new row, as does any id the load does not
            // return.
            Map<Object, DynamicObject> existing = ids.isEmpty() ? Collections.emptyMap()
                    : BusinessDataServiceHelper.loadFromCache(ids.toArray(), ENTITY);
            for (EDColumn col : cols) {
                DynamicObject row = col.getId() == null ? null : existing.get(col.getId());
                if (row == null) {
                    row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                }
                fill(row, info, col, dimFields);
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            return new Object[0];
        }
        // All rows of all requests go in a single save call, and the ids are read from the rows
        // after that call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.stream().map(r -> r.get(InvExtDataConstant.ID)).toArray();
    }

    private static void fill(DynamicObject row, InvEDSaveComInfo info, EDColumn col, Map<String, String> dimFields) {
        row.set(InvExtDataConstant.MODEL_NUMBER, info.getShowNumber());
        row.set(InvExtDataConstant.EXTENDS_GROUP, info.getExtGroup());
        row.set(InvExtDataConstant.DATA_MODEL, info.getDatamodel());
        row.set(InvExtDataConstant.ORG, info.getUnitOrg());
        row.set(InvExtDataConstant.INTERNAL_COMPANY, info.getSharehold());
        row.set(InvExtDataConstant.ENTITY, info.getInvestOrg());
        row.set(InvExtDataConstant.RELATION_TYPE, info.getRelationType());
        row.set(InvExtDataConstant.RLT_CATEGORIZED, info.getCategorized());
        row.set(InvExtDataConstant.TEMPLATE_NUMBER, info.getTemplateNumber());
        row.set(InvExtDataConstant.EXT_TYPE, InvExtDataConstant.EXT_DIM);
        row.set(InvExtDataConstant.ACCOUNT, col.getMdName());
        // A fixed dimension with no mapped field, or whose field the entity lacks, is skipped
        // without error.
        info.getfixedDimension().forEach((dim, member) -> {
            String field = dimFields.get(dim);
            if (field != null && row.containsProperty(field)) {
                row.set(field, member);
            }
        });
        Object value = info.getValue(col);
        // All three value fields are cleared first, so a reused row that held a value of another
        // type keeps only the new one. For example, a row that held text and now gets a number has
        // its text cleared.
        row.set(InvExtDataConstant.INV_NUM_EXT, null);
        row.set(InvExtDataConstant.INV_DATE_EXT, null);
        row.set(InvExtDataConstant.INV_TEXT_EXT, null);
        // A number goes through toString into a BigDecimal: Integer 3 becomes 3, and Double 0.1
        // becomes 0.1. DATA_TYPE records which value field holds the value, and
        // InvEDResultSet.getValue reads it back that way.
        if (value instanceof Number) {
            row.set(InvExtDataConstant.DATA_TYPE, InvExtDataConstant.INV_NUM_EXT);
            row.set(InvExtDataConstant.INV_NUM_EXT, new BigDecimal(value.toString()));
        } else if (value instanceof Date) {
            row.set(InvExtDataConstant.DATA_TYPE, InvExtDataConstant.INV_DATE_EXT);
            row.set(InvExtDataConstant.INV_DATE_EXT, value);
        } else {
            row.set(InvExtDataConstant.DATA_TYPE, InvExtDataConstant.INV_TEXT_EXT);
            row.set(InvExtDataConstant.INV_TEXT_EXT, value == null ? null : value.toString());
        }
        // Modifier and modify time are stamped on every fill, whether the row is new or reused.
        row.set(InvExtDataConstant.MODIFIER_ID, RequestContext.get().getCurrUserId());
        row.set(InvExtDataConstant.MODIFY_DATE, TimeServiceHelper.now());
    }

    /**
     * Deletes the data of the relation (all its extension members) in the fixed dimensions; gives
     * the number of rows deleted.
     */
    public int deleteDataBySaveInfo(InvEDSaveComInfo saveComInfo) {
        // No account condition is used, so the rows of every extension member of the relation
        // match. The template number and extension type are not conditions either.
        QFilter qf = new QFilter(InvExtDataConstant.MODEL_NUMBER, "=", saveComInfo.getShowNumber())
                .and(InvExtDataConstant.EXTENDS_GROUP, "=", saveComInfo.getExtGroup())
                .and(InvExtDataConstant.DATA_MODEL, "=", saveComInfo.getDatamodel())
                .and(InvExtDataConstant.ORG, "=", saveComInfo.getUnitOrg())
                .and(InvExtDataConstant.INTERNAL_COMPANY, "=", saveComInfo.getSharehold())
                .and(InvExtDataConstant.ENTITY, "=", saveComInfo.getInvestOrg())
                .and(InvExtDataConstant.RELATION_TYPE, "=", saveComInfo.getRelationType())
                .and(InvExtDataConstant.RLT_CATEGORIZED, "=", saveComInfo.getCategorized());
        Map<String, String> dimFields = saveComInfo.getFieldMappedForDims(saveComInfo.getfixedDimension().keySet().toArray(new String[0]));
        saveComInfo.getfixedDimension().forEach((dim, member) -> {
            String field = dimFields.get(dim);
            // A dimension without a mapped field adds no condition, so rows of any member in that
            // dimension match.
            if (field != null) {
                qf.and(field, "=", member);
            }
        });
        return DeleteServiceHelper.delete(ENTITY, qf.toArray());
    }

    /**
     * Deletes the rows of the ids; gives the number deleted.
     */
    public int deleteDataBySaveInfo(Collection<Long> pkIds) {
        // A null or empty collection returns 0 without calling delete.
        if (CollectionUtil.isEmpty(pkIds)) {
            return 0;
        }
        return DeleteServiceHelper.delete(ENTITY, new QFilter(InvExtDataConstant.ID, "in", pkIds).toArray());
    }
}
