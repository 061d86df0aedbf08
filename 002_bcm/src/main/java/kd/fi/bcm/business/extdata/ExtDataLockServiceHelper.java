/*
 * Stores lock flags for external data in the bcm_extdatalock entity, with one row per model,
 * external model, entity, scenario, year, period and currency, and islock written as "1" or "0".
 * Each public method, directly or through the method it delegates to, first asks OlapServiceHelper
 * whether the model has the lock measure; if not, it does nothing or reports unlocked. Entity ids
 * pass through getStorageEntityId, so a shared entity and its storage member read and write the
 * same row. Lock and unlock load and save rows inside a TX.required() handle, and the two
 * single-scope lookups run their work through ThreadCache.get under "|"-joined keys.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class ExtDataLockServiceHelper {

    /**
     * Separator for the ThreadCache keys built in the two cached lookups, keeping adjacent ids
     * apart in the key.
     */
    public static final String SPLIT = "|";
    public static final String ENTITY_NAME = "bcm_extdatalock";

    public static void lockExtData(long modelId, long extendModel, long entity, long scenario, long year, long period, long currency) {
        lockMultiExtData(modelId, Collections.singleton(extendModel), entity, scenario, year, period, currency);
    }

    /**
     * Sets islock to "1" for every requested external model in one scope, updating rows that exist
     * and inserting the rest. For example, with extendModels {10, 20} and only a row for 10
     * stored, that row is switched to "1" and a new row is built for 20.
     */
    public static void lockMultiExtData(long modelId, Set<Long> extendModels, long entity, long scenario, long year, long period, long currency) {

        boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId),
                FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (!exist) {
            return;
        }
        try ( TXHandle tx = TX.required()) {
            QFBuilder qfBuilder = getQfBuilder(modelId, entity, scenario, year, period, currency);
            // The filter has no external model condition, so rows of every external model in the
            // scope are loaded and the loop keeps only the requested ones. If two rows share an
            // external model, the later one replaces the earlier in the map, and only it is saved.
            DynamicObject[] isLocks = BusinessDataServiceHelper.load(ENTITY_NAME,
                    "extmodel,modifier,modifydate,islock", qfBuilder.toArray());
            Map<Long, DynamicObject> map = new HashMap<>();
            List<DynamicObject> newInserts = new ArrayList<>();
            for (DynamicObject isLock : isLocks) {
                long extModel = isLock.getLong("extmodel.id");
                if (extendModels.contains(extModel)) {
                    map.put(extModel, isLock);
                }
            }
            for (Long extModelId : extendModels) {
                DynamicObject obj = map.get(extModelId);
                if (obj == null) {
                    // There is no stored row for this external model, so a new one is built with a
                    // freshly generated global id.
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                    // New rows store the storage member id, matching the lookup in getQfBuilder,
                    // so a shared entity's lock is kept under its storage member.
                    temp.set("id", GlobalIdUtil.genGlobalLongId());
                    temp.set("model", modelId);
                    temp.set("extmodel", extModelId);
                    temp.set("entity", getStorageEntityId(modelId, entity));
                    temp.set("scenario", scenario);
                    temp.set("year", year);
                    temp.set("period", period);
                    temp.set("currency", currency);
                    temp.set("islock", "1");
                    newInserts.add(temp);
                } else {
                    // Existing rows are set and saved again even when they are already locked.
                    obj.set("islock", "1");
                }
            }
            // Updated rows and new rows are saved in separate calls, and each call is skipped when
            // it has nothing to save.
            if (!map.isEmpty()) {
                SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
            }
            if (!newInserts.isEmpty()) {
                SaveServiceHelper.save(newInserts.toArray(new DynamicObject[0]));
            }
        }

    }

    public static void unlockExtData(long modelId, long extendModel, long entity, long scenario, long year, long period, long currency) {
        unlockMulExtData(modelId, Collections.singleton(extendModel) , entity, scenario, year, period, currency);
    }
    /**
     * Only existing rows are switched to "0". No row is created, so a scope that was never locked
     * stays without a row, which every lookup here reads as unlocked.
     */
    public static void unlockMulExtData(long modelId, Set<Long> extendModels, long entity, long scenario, long year, long period, long currency) {
        boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId),
                FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (!exist) {
            return;
        }
        try (TXHandle tx = TX.required()) {
            QFBuilder qfBuilder = getQfBuilder(modelId, entity, scenario, year, period, currency);
            DynamicObject[] isLocks = BusinessDataServiceHelper.load(ENTITY_NAME,
                    "extmodel.id,modifier,modifydate,islock", qfBuilder.toArray());
            Map<Long, DynamicObject> map = new HashMap<>();
            for (DynamicObject isLock : isLocks) {
                long extModel = isLock.getLong("extmodel.id");
                if (extendModels.contains(extModel)) {
                    map.put(extModel, isLock);
                }
            }
            for (Long extModelId : extendModels) {
                DynamicObject obj = map.get(extModelId);
                if (obj != null) {
                    obj.set("islock", "0");
                }
            }
            if (!map.isEmpty()) {
                SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Returns the locked rows for one external model across sets of members, or an empty
     * collection when the lock measure is missing. An empty set for scenario, year, period or
     * currency adds no condition for that dimension, and an empty entity set leaves every entity
     * in.
     */
    public static DynamicObjectCollection isLocked(long modelId, long extendModel, Set<Long> entityIds,
                                                   Set<Long> scenarioIds, Set<Long> yearIds, Set<Long> periodIds,
                                                   Set<Long> currencyIds) {

        boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId),
                FacTabFieldDefEnum.FIELD_LOCK.getField());
        if(!exist){
            return new DynamicObjectCollection();
        }
        // locks are stored under the storage member; map it back to the requested (possibly shared) entity
        Map<Long,List<Long>> storageToShare = new HashMap<>(8);
        // Groups the requested ids by storage member, in the set's iteration order. For example,
        // if shared entity 501 and its storage member 500 are both requested, key 500 maps to both
        // ids.
        for (Long entityId : entityIds) {
            storageToShare.computeIfAbsent(getStorageEntityId(modelId, entityId), k -> new ArrayList<>()).add(entityId);
        }

        QFBuilder qfBuilder=new QFBuilder("model","=",modelId);
        qfBuilder.and("extmodel","=",extendModel);
        if (CollectionUtils.isNotEmpty(storageToShare.keySet())) {
            qfBuilder.add("entity", "in", storageToShare.keySet());
        }
        if (CollectionUtils.isNotEmpty(scenarioIds)) {
            qfBuilder.add("scenario", "in", scenarioIds);
        }
        if (CollectionUtils.isNotEmpty(yearIds)) {
            qfBuilder.add("year", "in", yearIds);
        }
        if (CollectionUtils.isNotEmpty(periodIds)) {
            qfBuilder.add("period", "in", periodIds);
        }
        if (CollectionUtils.isNotEmpty(currencyIds)) {
            qfBuilder.add("currency", "in", currencyIds);
        }
        qfBuilder.add("islock","=","1");

        DynamicObjectCollection res=   QueryServiceHelper.query(ENTITY_NAME,
                "id,entity,scenario,year,period,currency",qfBuilder.toArray());
        List<DynamicObject> extra = new ArrayList<>();
        for (DynamicObject re : res) {
            // Reported entities are mapped back to the requested ids. If several requested ids
            // share one storage member, the row is reported once for each of them.
            List<Long> ids = storageToShare.getOrDefault(re.getLong("entity"), Collections.singletonList(re.getLong("entity")));
            // Index 0 is written onto the original row below, so copies start at index 1. With ids
            // [500, 501], the row reports 500 and one copy with the same id reports 501. A row
            // whose entity is no key, which can happen only when no entity was requested, keeps
            // its stored entity.
            for (int i = 1; i < ids.size(); i++) {
                DynamicObject copy = new DynamicObject(re.getDynamicObjectType());
                for (String field : new String[]{"id", "scenario", "year", "period", "currency"}) {
                    copy.set(field, re.get(field));
                }
                copy.set("entity", ids.get(i));
                extra.add(copy);
            }
            re.set("entity", ids.get(0));
        }
        // Copies are added only after the loop, so the collection is not changed while it is being
        // iterated.
        res.addAll(extra);
        return res;
    }

    /**
     * Checks one exact scope. The cache key holds all seven ids, and the measure check and query
     * run inside the ThreadCache supplier. The result is true only when a matching row exists and
     * the first one's islock reads as true.
     */
    public static boolean isLocked(long modelId, long extendModel, long entity, long scenario, long year, long period, long currency) {
        StringJoiner sj = new StringJoiner(SPLIT);
        sj.add(String.valueOf(modelId)).add(String.valueOf(extendModel)).add(String.valueOf(entity))
                .add(String.valueOf(scenario)).add(String.valueOf(year))
                .add(String.valueOf(period)).add(String.valueOf(currency));
        return ThreadCache.get(sj.toString(), () -> {

            boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId),
                    FacTabFieldDefEnum.FIELD_LOCK.getField());
            if (!exist) {
                return false;
            }

            QFBuilder qfBuilder = getQfBuilder(modelId, entity, scenario, year, period, currency);
            // getQfBuilder adds no external model condition, so it is added here.
            qfBuilder.and("extmodel", "=", extendModel);
            DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, "entity,currency,islock",
                    qfBuilder.toArray());
            return !query.isEmpty() && query.get(0).getBoolean("islock");
        });

    }

    /**
     * Builds equality conditions on the model and the five member ids, with the entity replaced by
     * its storage member so shared and storage members match the same row.
     */
    private static QFBuilder getQfBuilder(long modelId, long entity, long scenario, long year, long period, long currency) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("entity", "=", getStorageEntityId(modelId, entity));
        qfBuilder.add("scenario", "=", scenario);
        qfBuilder.add("year", "=", year);
        qfBuilder.add("period", "=", period);
        qfBuilder.add("currency", "=", currency);
        return qfBuilder;
    }

    /** The entity's own id, or for a shared member the id of its storage member. */
    private static long getStorageEntityId(long modelId, long entity) {
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, entity);
        // A shared member is resolved by looking up its number in the model, and the id of the
        // member found that way is returned.
        if (treeNode.getStorageType() == StorageTypeEnum.SHARE) {
            treeNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), treeNode.getNumber());
        }
        return treeNode.getId();
    }

    /**
     * The parameters put entity after period, unlike isLocked. The cache key leaves out entity and
     * currency, so one query per model, external model, scenario, year and period serves every
     * entity and currency, while the measure check still runs on each call.
     */
    public static boolean isLockedFromCache(long modelId, long extendModel, long scenario, long year, long period, long entity, long currency){

        boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId),
                FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (!exist) {
            return false;
        }
        StringJoiner sj = new StringJoiner(ExtDataLockServiceHelper.SPLIT);
        sj.add(String.valueOf(modelId));
        sj.add(String.valueOf(extendModel));
        sj.add(String.valueOf(scenario));
        sj.add(String.valueOf(year));
        sj.add(String.valueOf(period));
        Map<Long, Map<Long, Boolean>> cache = ThreadCache.get(sj.toString(), () -> {
            Map<Long, Map<Long, Boolean>> entityMap = new HashMap<>();
            DynamicObjectCollection query = QueryServiceHelper.query(ExtDataLockServiceHelper.ENTITY_NAME,
                    "entity,currency,islock",
                    new QFBuilder("model", "=", modelId)
                            .and("extmodel", "=", extendModel)
                            .and("scenario", "=", scenario)
                            .and("year", "=", year)
                            .and("period", "=", period).toArray()
            );
            // Entity ids are used as stored; a requested shared entity is mapped to its storage
            // member before the lookup.
            for (DynamicObject obj : query) {
                long entityId = obj.getLong("entity");
                // If several rows share an entity and a currency, the last one read decides the
                // flag.
                entityMap.putIfAbsent(entityId, new HashMap<>());
                entityMap.get(entityId).put(obj.getLong("currency"), obj.getBoolean("islock"));
            }
            return entityMap;
        });

        // Looks up the storage member, matching how rows are stored; an entity with no rows reads
        // as unlocked.
        Map<Long, Boolean> map = cache.get(getStorageEntityId(modelId, entity));
        if(map == null){
            return false;
        }
        // True only when a flag is stored for this currency and that flag is true; a missing
        // currency gives false.
        return !(map.get(currency) == null || !map.get(currency));
    }
}
