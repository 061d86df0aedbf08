/*
 * Resolves, for a set of entity members in one model, the template numbers assigned to them in one
 * of two assignment entities, batching every lookup into a few queries. queryTemplateByEntityIds
 * maps each entity to its storage (base tree) node. It then collects the non-leaf member-tree rows
 * of that storage and of its copies, with their long numbers and up to ten defined property
 * values, and finds the ancestors of both by long-number prefix. Assignments made directly on
 * those rows or property values, and assignments made on their ancestors with an "all sub" range,
 * are gathered into applicable and excluded sets per storage id. The instance maps are filled by
 * each call and are not cleared.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetDistributeConstant;
import kd.fi.bcm.common.constant.invest.invtemplate.InvDistributeConstant;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 初始化模版分配查找服务helper<br/>
 * 一次查询符合条件的所有分配数据，以避免重复多次查询
 */
public class InvTemplateDistributionServiceHelper {

    private static final String ID = "id";
    private static final String MODEL = "model";
    private static final String COPY_FROM = "copyfrom";
    private static final String IS_LEAF = "isleaf";
    private static final String IS_INDEPENDENT_ORG = "isindependentorg";
    private static final String IS_EXCHANGE_RATE = "isexchangerate";
    private static final String PROPERTY_ID_PREFIX = "dpropertyid";
    private static final String LONG_NUMBER = "longnumber";
    private static final String TEMPLATE_NUMBER = "template.number";
    private static final String TEMPLATE_IS_EXCEPT = "isexcept";
    /**
     * ZERO marks an unset id in several places: a rejected model id, a skipped entity id, an
     * absent copyfrom and an empty property slot.
     */
    private static final long ZERO = 0L;

    private final long modelId;
    private final String entityType;
    /**
     * Maps each entity id passed in to the id of its base tree node, the storage id under which
     * every other map groups its results.
     */
    private final Map<Long, Long> id2Storage;
    /**
     * Maps a member-tree row id, for the storage node or a copy of it, to the storage ids it
     * stands for; it matches assignments whose entity field is that row.
     */
    private final Map<Long, Set<Long>> entity2StorageId;
    /**
     * Maps an ancestor member-tree node id to the storage ids of the rows below it, and is filled
     * from long-number prefixes.
     */
    private final Map<Long, Set<Long>> parentId2Storage;
    /**
     * Maps a storage id to the long numbers of the storage node and of each copy, since copies sit
     * at other tree positions and so have other ancestors.
     */
    private final Map<Long, Set<String>> storageId2AllLNumber;
    /**
     * Maps a defined property value id, read from dpropertyid1 to dpropertyid10, to the storage
     * ids carrying it.
     */
    private final Map<Long, Set<Long>> pro2StorageId;
    /**
     * Maps an ancestor defined property value id to the storage ids whose property values lie
     * below it.
     */
    private final Map<Long, Set<Long>> proParentId2Storage;
    /**
     * 存储id-适用的模板编码
     */
    private final Map<Long, Set<String>> storageId2TempNumbersExcept;
    /**
     * 存储id-不适用的模板编码
     */
    private final Map<Long, Set<String>> storageId2TempNumbersNotExcept;


    /**
     * 构造器，初始化模板分配数据收集
     *
     * @param modelId 体系；
     */
    public InvTemplateDistributionServiceHelper(long modelId, String entityType) {
        // A zero model id is refused before any state is built, because every query filters on the
        // model.
        if (modelId == ZERO) {
            throw new KDBizException(ResManager.loadKDString("\u521d\u59cb\u5316\u6a21\u677f\u5206\u914d\u67e5\u627e\u670d\u52a1\u5f02\u5e38\uff0c\u4f53\u7cfbid\u4e0d\u80fd\u4e3a0\u3002",
                    "InvTemplateDistributionServiceHelper_1", "fi-bcm-business"));
        }
        // Only these two assignment entities are accepted, so the range-code methods treat any
        // type other than bcm_templateassignrecord as bcm_invelimtplassign.
        if (!"bcm_templateassignrecord".equals(entityType) &&
                !"bcm_invelimtplassign".equals(entityType)) {
            throw new KDBizException(
                    ResManager.loadKDString("\u521d\u59cb\u5316\u6a21\u677f\u5206\u914d\u67e5\u627e\u670d\u52a1\u5f02\u5e38\uff0c\u6682\u53ea\u652f\u6301\u6743\u76ca\u5e95\u7a3f\u6a21\u677f\u3001\u6743\u76ca\u5e95\u7a3f\u6a21\u677f\u7684\u5206\u914d\u3002",
                            "InvTemplateDistributionServiceHelper_2", "fi-bcm-business")
            );
        }
        this.modelId = modelId;
        this.entityType = entityType;
        this.id2Storage = new HashMap<>(16);
        this.entity2StorageId = new HashMap<>(16);
        this.parentId2Storage = new HashMap<>(16);
        this.storageId2AllLNumber = new HashMap<>(16);
        this.pro2StorageId = new HashMap<>(16);
        this.proParentId2Storage = new HashMap<>(16);
        this.storageId2TempNumbersExcept = new HashMap<>(16);
        this.storageId2TempNumbersNotExcept = new HashMap<>(16);

    }

    /**
     * 采集计算实体的适用的模板
     *
     * @param entityIds 实体id集合
     * @return 实体-模板编码集合
     */
    public Map<Long, Set<String>> queryTemplateByEntityIds(Set<Long> entityIds) {
        // Null or empty input returns an empty map without touching any instance state.
        if (CollectionUtil.isEmpty(entityIds)) {
            return Collections.emptyMap();
        }
        // Drops null ids, zero ids and ids not found among the model's entity members, and maps
        // each remaining id to its base tree node id; the keys come from a Set, so no key repeats.
        final Map<Long, Long> id2Storage = entityIds.stream()
                .filter(Objects::nonNull).filter(id -> id != ZERO)
                .filter(id -> MemberReader.findEntityMemberById(modelId, id) != IDNumberTreeNode.NotFoundTreeNode)
                .collect(Collectors.toMap(id -> id,
                        id -> MemberReader.findEntityMemberById(modelId, id).getBaseTreeNode().getId(),
                        (v1, v2) -> v1
                ));
        this.id2Storage.putAll(id2Storage);
        // If no id survives the filter, nothing is queried.
        if (this.id2Storage.isEmpty()) {
            return Collections.emptyMap();
        }
        // Must run first, because the three tasks below read entity2StorageId,
        // storageId2AllLNumber and pro2StorageId, which it fills.
        collectIdsAndLongNumbersAndPros();
        // Hands three tasks to the thread pool: ancestors of entity rows go into parentId2Storage,
        // direct assignments go into the template-number maps, and ancestors of property values go
        // into proParentId2Storage.
        ThreadPoolService.runInWaiting4AdjustChildTaskThread(
                () -> findParentByLongNumber(storageId2AllLNumber, parentId2Storage, "bcm_entitymembertree"),
                this::currentLevelTempNumbers,
                this::findParentProIds);
        // Runs after the pool call because it looks up assignments by the ancestor maps that two
        // of those tasks fill.
        parentIncludeSonTempNumbers();
        final Map<Long, Set<String>> rsMap = new HashMap<>(16);
        // Iterates the original input, so an id dropped by the filter gets a null storage id and
        // therefore an empty set.
        for (Long entityId : entityIds) {
            Long storageId = this.id2Storage.get(entityId);
            Set<String> except = storageId2TempNumbersExcept.getOrDefault(storageId, Collections.emptySet());
            Set<String> notExcept = storageId2TempNumbersNotExcept.getOrDefault(storageId, Collections.emptySet());
            // Excluded numbers win over applicable ones: applicable {T1, T2} with excluded {T2}
            // gives {T1}. The removal works on the set held in storageId2TempNumbersExcept, so the
            // returned set is that same object.
            except.removeAll(notExcept);
            rsMap.put(entityId, except);
        }
        return rsMap;

    }

    /**
     * 父包含下级，合并分配数据至父维度
     */
    private void parentIncludeSonTempNumbers() {
        // Ancestor ids are matched against both the entity field and the property field,
        // restricted to the "all sub" range codes. An assignment on a parent therefore reaches the
        // storage ids beneath it only when its range covers subordinates.
        queryAndCollectTempNumbers(parentId2Storage, proParentId2Storage, this::parentIncludeSonRangeCodes);
    }

    /**
     * 查询并合并当前层级直接分配到实体、定义性维度成员的模板
     */
    private void currentLevelTempNumbers() {
        // Uses the rows of the storage node and its copies, plus their own property values, with
        // both the "all sub" and the "self" range codes.
        queryAndCollectTempNumbers(entity2StorageId, pro2StorageId, this::currentLevelRangeCodes);
    }

    /**
     * 查询并合并分配数据
     *
     * @param entityStorageMap  实体-存储
     * @param pro2StorageMap    维度-存储
     * @param rangesSupplier    适用范围supplier
     */
    private void queryAndCollectTempNumbers(Map<Long, Set<Long>> entityStorageMap,
                                            Map<Long, Set<Long>> pro2StorageMap,
                                            Supplier<String[]> rangesSupplier) {
        // Returns early when both maps are empty, which also keeps buildEntityProQFilter from
        // returning null here.
        if (isNotNeedToHandle(entityStorageMap, pro2StorageMap)) {
            return;
        }
        final Set<Long> entityIds = entityStorageMap.keySet();
        final Set<Long> proIds = pro2StorageMap.keySet();
        // Filters on range in the supplied codes, the same model, and either entity in the given
        // row ids or propertyvalue in the given property ids.
        QFilter[] filters = new QFBuilder("range", "in", rangesSupplier.get())
                .and("model", "=", modelId)
                .and(buildEntityProQFilter(entityIds, proIds))
                .toArray();
        String selectFields = new StringJoiner(",").add(TEMPLATE_NUMBER)
                .add(TEMPLATE_IS_EXCEPT).add("entity").add("propertyvalue").toString();
        final Collection<DynamicObject> dynamicObjects = QueryServiceHelper.query(entityType, selectFields, filters);
        for (DynamicObject dy : dynamicObjects) {
            String templateNumber = dy.getString(TEMPLATE_NUMBER);
            // Rows with a blank template number add nothing.
            if (StringUtils.isBlank(templateNumber)) {
                continue;
            }
            toCollection(dy, entityStorageMap, pro2StorageMap);

        }
    }

    /**
     * or 实体 or 维度
     *
     * @param entityIds 分配实体id
     * @param pros 定义性维度成员id
     * @return QFilter
     */
    private QFilter buildEntityProQFilter(Set<Long> entityIds, Set<Long> pros) {
        // The result is null only when both sets are empty; otherwise it is an entity condition, a
        // property condition, or the two joined with OR.
        QFilter qFilter = null;
        if (!CollectionUtil.isEmpty(entityIds)) {
            qFilter = new QFilter("entity", "in", entityIds);
        }
        if (!CollectionUtil.isEmpty(pros)) {
            if (qFilter == null) {
                qFilter = new QFilter("propertyvalue", "in", pros);
            } else {
                qFilter.or("propertyvalue", "in", pros);
            }
        }
        return qFilter;
    }

    /**
     * 父子包含关系时，父包含子数据所用的适用范围
     *
     * @return 适用范围code
     */
    private String[] parentIncludeSonRangeCodes() {
        // For bcm_invelimtplassign the ALL_SUB_NONBASE code is converted to its string form, while
        // for bcm_templateassignrecord the legal-person all-sub code is used as is.
        return !"bcm_templateassignrecord".equals(entityType) ?
                new String[]{String.valueOf(InvDistributeConstant.MemRangeComboEnum.ALL_SUB_NONBASE.getCode())} :
                new String[]{InvSheetDistributeConstant.MemRangeComboEnum.INDEPENDENT_LEGAL_PERSON_ALL_SUB.getCode()};
    }

    /**
     * 直接分配时所用的适用范围
     *
     * @return 适用范围code
     */
    private String[] currentLevelRangeCodes() {
        // Splits by entity type in the same way as parentIncludeSonRangeCodes, with each branch
        // adding its matching "self" code.
        return !"bcm_templateassignrecord".equals(entityType) ?
                new String[]{String.valueOf(InvDistributeConstant.MemRangeComboEnum.ALL_SUB_NONBASE.getCode()),
                        String.valueOf(InvDistributeConstant.MemRangeComboEnum.ONLY_SELF.getCode())} :
                new String[]{InvSheetDistributeConstant.MemRangeComboEnum.INDEPENDENT_LEGAL_PERSON_ALL_SUB.getCode(),
                        InvSheetDistributeConstant.MemRangeComboEnum.INDEPENDENT_LEGAL_PERSON_SELF.getCode()};
    }

    /**
     * 收集定义性维度成员的父节点
     */
    private void findParentProIds() {
        // With no defined property values there is nothing to climb.
        if (this.pro2StorageId.isEmpty()) {
            return;
        }
        final Map<Long, Set<String>> storage2LongNumber = new HashMap<>(16);
        final Set<Long> pros = pro2StorageId.keySet();
        // Reads the long number of each collected property value in this model.
        QFilter[] qFilters = new QFBuilder(ID, "in", pros)
                .add(MODEL, "=", modelId).toArray();
        String selectFields = new StringJoiner(",").add(LONG_NUMBER).add(ID).toString();
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_definedpropertyvalue", selectFields, qFilters);
        for (DynamicObject dy : query) {
            long id = dy.getLong(ID);
            String longNumber = dy.getString(LONG_NUMBER);
            // Each storage id that carries a property value gets that value's long number, so
            // ancestors found later map back to storage ids.
            Set<Long> storageIdSet = pro2StorageId.getOrDefault(id, Collections.emptySet());
            for (Long storageId : storageIdSet) {
                storage2LongNumber.computeIfAbsent(storageId, key -> new HashSet<>(16)).add(longNumber);
            }
        }
        // Reuses the long-number prefix search, this time against the property value entity.
        findParentByLongNumber(storage2LongNumber, proParentId2Storage, "bcm_definedpropertyvalue");
    }

    /**
     * 根据longNumber查询父节点
     *
     * @param storageId2AllLNumber 存储id-longNumber
     * @param parentStorageMap 父节点id-存储id
     * @param entityName 实体名称
     */
    private void findParentByLongNumber(Map<Long, Set<String>> storageId2AllLNumber,
                                        Map<Long, Set<Long>> parentStorageMap, String entityName) {
        // Builds every proper prefix of each long number: "A!B!C" gives "A" and "A!B", each mapped
        // to the storage id. The full number is left out, so a node never counts as its own
        // parent.
        final Map<String, Set<Long>> longNumber2StorageId = new HashMap<>(16);
        storageId2AllLNumber.forEach((storageId, longNumbers) -> {
            for (String longNumber : longNumbers) {
                String[] split = longNumber.split("!");
                for (int i = 0; i < split.length - 1; i++) {
                    StringJoiner parentLongNumber = new StringJoiner("!");
                    for (int j = 0; j <= i; j++) {
                        parentLongNumber.add(split[j]);
                    }
                    longNumber2StorageId.computeIfAbsent(parentLongNumber.toString(), key -> new HashSet<>(16))
                            .add(storageId);
                }
            }
        });
        // A single query fetches every prefix node of this model by long number.
        QFilter[] qFilters = new QFBuilder(LONG_NUMBER, "in", longNumber2StorageId.keySet())
                .and(MODEL, "=", modelId).toArray();
        String selectFields = new StringJoiner(",").add(ID).add(LONG_NUMBER).toString();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selectFields, qFilters);
        for (DynamicObject dy : dynamicObjects) {
            long id = dy.getLong(ID);
            String longNumber = dy.getString(LONG_NUMBER);
            Set<Long> storageIdSet = longNumber2StorageId.getOrDefault(longNumber, Collections.emptySet());
            // Each ancestor id collects the storage ids of every long number that has it as a
            // prefix; getOrDefault lets a returned row with an unmatched long number add nothing.
            parentStorageMap.computeIfAbsent(id, key -> new HashSet<>(16)).addAll(storageIdSet);
        }
    }

    private void toCollection(DynamicObject dy, Map<Long, Set<Long>> entity2StorageId, Map<Long, Set<Long>> pro2StorageId) {
        // A blank or APPLICABLE flag counts as applicable, and any other value goes to the
        // excluded map.
        String except = dy.getString(TEMPLATE_IS_EXCEPT);
        if (StringUtils.isBlank(except) ||
                PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(except)) {
            toCollection(dy, storageId2TempNumbersExcept, entity2StorageId, pro2StorageId);
        } else {
            toCollection(dy, storageId2TempNumbersNotExcept, entity2StorageId, pro2StorageId);
        }
    }

    /**
     * Adds the template number to each storage id reached through the row's entity field and
     * through its propertyvalue field. A row matching both adds to both groups, and the set
     * absorbs a repeated number. In the parent pass the maps passed in are keyed by ancestor ids;
     * in the direct pass they are keyed by row and property ids.
     */
    private void toCollection(DynamicObject dy, Map<Long, Set<String>> id2TempNumberSet,
                              Map<Long, Set<Long>> entityStorageMap, Map<Long, Set<Long>> proStorageMap) {
        String templateNumber = dy.getString(TEMPLATE_NUMBER);
        long parentId = dy.getLong("entity");
        Set<Long> storageIdFromEntities = entityStorageMap.getOrDefault(parentId, Collections.emptySet());
        for (Long storageIdFromEntity : storageIdFromEntities) {
            id2TempNumberSet.computeIfAbsent(storageIdFromEntity, key -> new HashSet<>(16)).add(templateNumber);
        }
        long proParentId = dy.getLong("propertyvalue");
        Set<Long> storageIdFromPros = proStorageMap.getOrDefault(proParentId, Collections.emptySet());
        for (Long storageIdFromPro : storageIdFromPros) {
            id2TempNumberSet.computeIfAbsent(storageIdFromPro, key -> new HashSet<>(16)).add(templateNumber);
        }
    }

    private boolean isNotNeedToHandle(Map<Long, Set<Long>> entityStorageMap,
                                      Map<Long, Set<Long>> proStorageMap) {
        return entityStorageMap.isEmpty() && proStorageMap.isEmpty();
    }


    /**
     * 采集计算实体相关的数据、id、parent、longnumber、定义性维度
     */
    private void collectIdsAndLongNumbersAndPros() {
        // The storage ids from id2Storage select both the storage rows and any rows copied from
        // them.
        final Collection<Long> storageIds = id2Storage.values();
        // The loop bounds 1 and 11 select the property fields dpropertyid1.id to dpropertyid10.id.
        int start = 1;
        int end = 11;
        // Leaf, exchange-rate and independent-org rows are left out, so an entity whose storage
        // row and copies are all such rows yields nothing.
        QFilter[] qFilters = new QFBuilder().add(nonDependentParentQF())
                .and(new QFilter("id", "in", storageIds).or(COPY_FROM, "in", storageIds))
                .toArray();
        StringJoiner selectFieldsJoiner = new StringJoiner(",").add(LONG_NUMBER).add(COPY_FROM).add(ID);
        for (int i = start; i < end; i++) {
            selectFieldsJoiner.add(buildPropertyIdFieldName(i));
        }
        String selectFields = selectFieldsJoiner.toString();
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", selectFields, qFilters);
        for (DynamicObject dy : query) {
            long storageId = dy.getLong(COPY_FROM);
            long id = dy.getLong(ID);
            // A row without copyfrom is the storage row itself, so its own id serves as the
            // storage id.
            if (storageId == ZERO) {
                storageId = id;
            }
            entity2StorageId.computeIfAbsent(id, key -> new HashSet<>(16)).add(storageId);
            String longNumber = dy.getString(LONG_NUMBER);
            storageId2AllLNumber.computeIfAbsent(storageId, key -> new HashSet<>(16)).add(longNumber);
            for (int i = start; i < end; i++) {
                long propertyId = dy.getLong(buildPropertyIdFieldName(i));
                // Zero property ids mark empty slots and are skipped.
                if (propertyId != ZERO) {
                    pro2StorageId.computeIfAbsent(propertyId, key -> new HashSet<>(16)).add(storageId);
                }
            }
        }
    }


    /**
     * 非末级、非汇率折算、非独立组织实体的条件
     *
     * @return QFilter
     */
    private QFilter nonDependentParentQF() {
        // The three flags are compared with the string "0".
        return new QFilter(IS_LEAF, "=", "0")
                .and(IS_EXCHANGE_RATE, "=", "0")
                .and(IS_INDEPENDENT_ORG, "=", "0");
    }

    /**
     * For example, i = 3 gives "dpropertyid3.id".
     */
    private String buildPropertyIdFieldName(int i) {
        return PROPERTY_ID_PREFIX + i + ".id";
    }

}
