// Stand-in for the host platform's business data service: whole data objects of an entity
// (references and entries with them) read from the one store; the cache forms read the store too.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * The fields argument is ignored in this stub, so every property of the entity is filled,
     * unlike the platform, which loads only the properties named; the same holds for each overload
     * here that takes fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return EntityStore.load(entity, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.load(entity, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.load(entity, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.loadByIds(main(type), Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = EntityStore.loadByIds(EntityMetadataCache.getDataEntityType(entity), Arrays.asList(pk));
        return found.length == 0 ? null : found[0];
    }

    /**
     * Fields are dropped here too, so the whole object comes back, unlike the platform's
     * selected-property load.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = EntityStore.load(entity, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(EntityStore.load(entity, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(EntityStore.load(entity, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return byPk(EntityStore.load(entity, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(EntityStore.loadByIds(EntityMetadataCache.getDataEntityType(entity), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return byPk(EntityStore.load(type.getName(), filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(EntityStore.loadByIds(main(type), Arrays.asList(pks)));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    private static MainEntityType main(DynamicObjectType type) {
        return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject d : objects) {
            map.put(d.getPkValue(), d);
        }
        return map;
    }
}
