/*
 * Stores a user's permission-class assignments in a page cache as JSON and reads them back. There
 * are two kinds of cache slot. One is keyed per entity through getPermissionKey;
 * cacheNewPermission fills it and the three-argument getPermissionMap reads it. The other is a
 * single shared "permClass" slot; cachePermission fills it, and the two-argument getPermissionMap
 * and getPermissionIds read it. A slot must be written before it is read, otherwise readers get an
 * empty list. getPermClassIds skips the page cache and loads the map directly.
 */
package kd.fi.bcm.business.permission.permclass;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 权限分配缓存
 */
public class PermClassCache {
    /**
     * The prefix keeps each entity's slot apart within one page cache, e.g. entityId "abc" becomes
     * "permClass_abc". The writers, the readers and removePermissionCache all build the key this
     * way.
     */
    public static String getPermissionKey(String entityId) {
        return "permClass_" + entityId;
    }

    /**
     * True only when a non-empty JSON string sits under the entity's key. It does not parse or
     * check the contents.
     */
    public static boolean isExistsPermClassCache(IPageCache pageCache, String entityId) {
        String key = getPermissionKey(entityId);
        return StringUtils.isNotEmpty(pageCache.get(key));
    }

    /**
     * Returns the ids stored under the data type's index for this entity. An absent or empty slot
     * gives a new empty list, so callers can iterate without a null check. The JSON is parsed
     * afresh on each call and nothing is put back, so edits to the returned list do not change the
     * cache.
     */
    public static List<Long> getPermissionMap(IPageCache pageCache, String entityId, DataTypeEnum dataTypeEnum) {
        String key = getPermissionKey(entityId);
        String permJson = pageCache.get(key);
        if (StringUtils.isEmpty(permJson)) {
            return Lists.newArrayListWithCapacity(0);
        }
        ArrayListMultimap<String, Long> permissionMap = ObjectSerialUtil.parseObject(permJson, ArrayListMultimap.class);
        return permissionMap.get(dataTypeEnum.getIndex()) != null ? permissionMap.get(dataTypeEnum.getIndex()) : new ArrayList<>(16);
    }

    /**
     * 缓存当前使用用户的权限分配组
     * @param pageCache 当前页面缓存
     * @param entityId 实体标识
     * @param modelId 模型ID
     */
    public static void cacheNewPermission(IPageCache pageCache, String entityId, String modelId) {
        // Uses the id of the user on the current request.
        cacheNewPermission(pageCache, entityId, modelId, RequestContext.get().getUserId());
    }

    /**
     * Does nothing when modelId is empty, which leaves any earlier entry for the entity in place.
     * Otherwise it replaces the entity's entry with the map just loaded for the given user.
     */
    public static void cacheNewPermission(IPageCache pageCache, String entityId, String modelId, String userId) {
        if (StringUtils.isNotEmpty(modelId)) {
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap(entityId, modelId, userId);
            String json = ObjectSerialUtil.toJson(permissionMap);
            pageCache.put(getPermissionKey(entityId), json);
        }
    }

    /**
     * Does nothing when the cache is null or the entity id is empty.
     */
    public static void removePermissionCache(IPageCache pageCache, String entityId) {
        if (pageCache != null && StringUtils.isNotEmpty(entityId))
            pageCache.remove(getPermissionKey(entityId));
    }

    /**
     * Reads the shared "permClass" slot, not an entity-keyed one, so it only sees data written by
     * cachePermission. perm is the data type index used as the multimap key.
     */
    public static List<Long> getPermissionMap(IPageCache pageCache, String perm) {
        String permJson = pageCache.get("permClass");
        if (StringUtils.isEmpty(permJson)) {
            return Lists.newArrayListWithCapacity(0);
        }
        ArrayListMultimap<String, Long> permissionMap = ObjectSerialUtil.parseObject(permJson, ArrayListMultimap.class);
        return permissionMap.get(perm);
    }

    /**
     * Writes the shared slot for the current request's user. An empty modelId returns before
     * anything is stored.
     */
    public static void cachePermission(IPageCache pageCache, String entityId, String modelId) {
        pageCache.get("permClass");
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap(entityId, modelId, RequestContext.get().getUserId());
        String json = ObjectSerialUtil.toJson(permissionMap);
        pageCache.put("permClass", json);
    }

    /**
     * Starts from every id in colls, then removes the ids listed under the NO data type together
     * with all their descendants, found through each row's parent.id. Example: rows A(parent 0),
     * B(parent A), C(parent B) and D(parent 0) with NO list [A] give removed {A,B,C} and result
     * {D}. When there are no NO entries, all ids are returned.
     */
    public static Set<Long> getPermissionIds(IPageCache pageCache, Collection<DynamicObject> colls) {
        // Maps each parent id to its direct child ids, built once so the descent needs no further
        // queries.
        ArrayListMultimap<Long, Long> parentMap = ArrayListMultimap.create();
        Set<Long> all = Sets.newHashSetWithExpectedSize(colls.size());
        for (DynamicObject coll : colls) {
            parentMap.put(coll.getLong("parent.id"), coll.getLong("id"));
            all.add(coll.getLong("id"));
        }
        List<Long> noPerms = getPermissionMap(pageCache, DataTypeEnum.NO.getIndex());
        if (!CollectionUtils.isEmpty(noPerms)) {
            Set<Long> noPermIds = Sets.newHashSetWithExpectedSize(16);
            for (Object noPerm : noPerms) {
                // An entry of "0" is skipped. Rows whose parent.id is 0 are grouped under key 0,
                // so descending from it would remove all of them and their subtrees.
                if (noPerm != null && noPerm.toString().equals("0")) {
                    continue;
                }
                // 根据parent获取子集, 都没有权限.
                getChildrenIds(parentMap, LongUtil.toLong(noPerm), noPermIds);
            }
            all.removeAll(noPermIds);
        }

        return all;
    }

    /**
     * Adds the id itself before recursing into its children. A NO id that is absent from colls is
     * still added, but removing it changes nothing.
     */
    private static void getChildrenIds(ArrayListMultimap<Long, Long> parentMap, Long id, Set<Long> child) {
        child.add(id);
        if (!CollectionUtils.isEmpty(parentMap.get(id))) {
            List<Long> ids = parentMap.get(id);
            for (Object temp : ids) {
                getChildrenIds(parentMap, LongUtil.toLong(temp), child);
            }
        }
    }


    /**
     * Model managers get an empty set. For anyone else, it loads the map for the current user
     * without using the page cache and unions the ids of every requested data type. Passing no
     * data types also gives an empty set.
     */
    public static Set<Long> getPermClassIds(Long modelId, String entityId, DataTypeEnum... dataTypes) {
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        if (!modelManager) {
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap(entityId, String.valueOf(modelId), RequestContext.get().getUserId());
            Set<Long> perms = new HashSet<>(16);
            for (DataTypeEnum dataTypeEnum : dataTypes) {
                perms.addAll(permissionMap.get(dataTypeEnum.getIndex()));
            }
            return perms;
        } else {
            return Collections.emptySet();
        }
    }
}
