package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 关联存储成员: members whose data is kept on another member of their dimension (assostoremem).
 */
public class AssoStorageMemUtil {

    private AssoStorageMemUtil() {
    }

    /** (dimension, member) to the member its data is kept on, for every dimension of the model. */
    public static Table<String, String, String> getAllAssoMembers(String modelNum) {
        Table<String, String, String> table = HashBasedTable.create();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        for (Map.Entry<String, DynamicObject> dim : MemberReader.getDimDyoByModelId(modelId).entrySet()) {
            String entity = dim.getValue().getString("membermodel");
            // A dimension whose member entity is unknown, or has no assostoremem field, is
            // skipped, so the query below never names a missing field.
            if (entity == null || !EntityMetadataCache.exists(entity)
                    || EntityMetadataCache.getDataEntityType(entity).findProperty("assostoremem") == null) {
                continue;
            }
            for (DynamicObject row : QueryServiceHelper.query(entity, "number,assostoremem",
                    new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("assostoremem", QCP.not_equals, 0L)})) {
                IDNumberTreeNode target = MemberReader.findMemberById(modelId, entity, row.getLong("assostoremem"));
                // A target missing from the member cache is dropped rather than stored without a
                // number.
                if (target != IDNumberTreeNode.NotFoundTreeNode) {
                    table.put(dim.getKey(), row.getString("number"), target.getNumber());
                }
            }
        }
        return table;
    }

    /**
     * As {@link #getAllAssoMembers(String)}, the organisations left out but the given one (all of
     * them when none is given).
     */
    public static Table<String, String, String> getAllAssoMembersExcludeOrg(String modelNum, String orgNum) {
        Table<String, String, String> table = getAllAssoMembers(modelNum);
        // Only the Entity dimension's row is filtered, and the other dimensions keep every entry.
        // Removing from the row's key set removes those cells from the table itself. With orgNum
        // null, no key equals it, so the whole Entity row is removed.
        table.row(PresetConstant.ENTITY_DIM).keySet().removeIf(org -> !org.equals(orgNum));
        return table;
    }
}
