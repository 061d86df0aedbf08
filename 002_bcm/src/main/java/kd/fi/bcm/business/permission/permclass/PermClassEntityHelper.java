package kd.fi.bcm.business.permission.permclass;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 权限类: objects of an entity (catalogs, templates, adjustments, schemes...) are put in a
 * permission class (bcm_permclass_entity); users are given a data permission on a class
 * (bcm_permclass_user: 1 none, 2 read only, 3 read and write). A user without a grant on a class
 * has no permission on its objects.
 */
public class PermClassEntityHelper {

    private static final String ENTITY = "bcm_permclass_entity";

    private static final String USER = "bcm_permclass_user";

    /** 权限类的数据权限 */
    public enum PermClassEnum {
        NOPERM("1"), READONLY("2"), READWRITE("3");

        private final String value;

        PermClassEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private PermClassEntityHelper() {
    }

    /**
     * The data permission of the user on each permission class of the model.
     */
    private static Map<Long, String> userPermissions(String modelId, String userId) {
        // When the user has several rows for one class, the merge keeps the greater value by
        // string order, so "3" beats "2" and "2" beats "1". This holds only while the values stay
        // single characters.
        Map<Long, String> perms = new HashMap<>(16);
        QueryServiceHelper.query(USER, "permclass,datapermission",
                new QFilter[] {new QFilter("model", QCP.equals, LongUtil.toLong(modelId)),
                        new QFilter("user", QCP.equals, LongUtil.toLong(userId))})
                .forEach(row -> perms.merge(row.getLong("permclass"), row.getString("datapermission"),
                        (a, b) -> a.compareTo(b) >= 0 ? a : b));
        return perms;
    }

    /**
     * The objects of the entity that are in a permission class, by the user's data permission on
     * their class.
     */
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, String modelId, String userId) {
        // The entity's objects of the model, with no id restriction.
        return getPermissionMapBatch(entityName, modelId, userId, null);
    }

    /**
     * Gives the same result as getPermissionMap. All objects of the entity in the model are read.
     */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId) {
        return getPermissionMapBatch(entityName, modelId, userId, null);
    }

    /**
     * As {@link #getPermissionMap}, for the given objects only (all when null).
     */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId,
            Collection<?> entityIds) {
        ArrayListMultimap<String, Long> map = ArrayListMultimap.create();
        QFilter filter = new QFilter("model", QCP.equals, LongUtil.toLong(modelId)).and("entityname", QCP.equals, entityName);
        if (entityIds != null) {
            filter.and("entityid", QCP.in, entityIds);
        }
        // The user's grants are read in one query before the loop, so the object rows add no
        // further query per row.
        Map<Long, String> perms = userPermissions(modelId, userId);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entityid,permclass", filter.toArray())) {
            // An object whose class the user has no grant on is still returned, under "1" (none).
            // An object in no class is not returned at all.
            String perm = perms.getOrDefault(row.getLong("permclass"), PermClassEnum.NOPERM.getValue());
            map.put(perm, row.getLong("entityid"));
        }
        return map;
    }

    /**
     * The data permission ("1" none, "2" read only, "3" read and write) of a user on a permission
     * class.
     */
    public static String getDataPermission(String userId, String userType, String permClassId, String modelId) {
        // Unlike userPermissions, this also matches the user type. Without a matching row, the
        // result is none.
        DynamicObject row = QueryServiceHelper.queryOne(USER, "datapermission",
                new QFilter[] {new QFilter("model", QCP.equals, LongUtil.toLong(modelId)),
                        new QFilter("user", QCP.equals, LongUtil.toLong(userId)),
                        new QFilter("usertype", QCP.equals, userType),
                        new QFilter("permclass", QCP.equals, LongUtil.toLong(permClassId))});
        return row == null ? PermClassEnum.NOPERM.getValue() : row.getString("datapermission");
    }

    /**
     * The permission class records of the objects, by object id.
     */
    public static Map<Long, DynamicObject> batchGetPermissionClassByEntityAndId(long modelId, String entityName, Set<Long> ids) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,model,entityid,entityname,permclass",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("entityname", QCP.equals, entityName),
                        new QFilter("entityid", QCP.in, ids)})) {
            // The map holds one record per object id. If an object has several rows, the last one
            // loaded wins.
            map.put(row.getLong("entityid"), row);
        }
        return map;
    }

    /**
     * Takes the objects out of their permission classes.
     */
    public static void deleteEntities(List<?> entityIds, long modelId) {
        // Null or empty input returns before any delete is issued, so no in-filter with an empty
        // list is built.
        if (entityIds == null || entityIds.isEmpty()) {
            return;
        }
        // The filter has no entity name, so every row of the model with one of these ids is
        // removed, whatever the entity.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("model", QCP.equals, modelId),
                new QFilter("entityid", QCP.in, entityIds)});
    }
}
