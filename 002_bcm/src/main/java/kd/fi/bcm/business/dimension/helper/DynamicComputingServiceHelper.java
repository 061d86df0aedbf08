/*
 * Pushes each model's member storage types, aggregation factors and shield rules to the OLAP
 * service, reading members from the dimension member-tree entities. The entry points either first
 * switch on the model's CM006 config row under a distributed lock, or resync directly. updateModel
 * and updateModelNoScene run repairModelByDim for each dimension in batches; it queries the
 * members and hands them to repairModelByScope, and repairModelByParents narrows that scope to
 * given parent members. repairModelByScope alters storage types, then rebuilds aggregation factors
 * from parent-child pairs, then applies the entity and process extras. Some of those extras depend
 * on the CM006 flag that lockUpgradeModel saves before its resync.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimProcessEntity;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Synchronizes member storage types, aggregation factors and shield rules of models with the OLAP side.
 */
public class DynamicComputingServiceHelper {
    /**
     * Shared by all static methods to time each dimension's resync.
     */
    private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DynamicComputingServiceHelper.class);

    /**
     * Turns on the CM006 setting of the model and resyncs all its dimensions.
     *
     * @param modelId
     */
    public static void lockUpgradeModel(long modelId) {
        // The lock name carries the model id, so calls for different models don't block each
        // other. tryLock does not wait: if another holder has the lock, the method returns without
        // saving or resyncing anything.
        DLock lock = DLock.create("lockUpgradeModel_" + modelId);
        if (lock.tryLock()) {
            try {
                QFilter filter = new QFilter("model", QCP.equals, modelId);
                QFilter configQf = new QFilter("number", QCP.equals, ConfigEnum.CM006.getNumber());
                DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting",
                        "number, model, config", new QFilter[]{filter, configQf});
                // With no CM006 row for the model, a new one is created already switched on, with
                // creator-side audit fields filled from the current request user.
                if (config == null) {
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
                    temp.set("number", ConfigEnum.CM006.getNumber());
                    temp.set("name", ConfigEnum.CM006.getName());
                    temp.set("config", 1);
                    temp.set("description", ConfigEnum.CM006.getName());
                    temp.set("model", modelId);
                    temp.set("modifier", RequestContext.get().getCurrUserId());
                    temp.set("modifytime", new Date());
                    temp.set("createtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{temp});
                } else {
                    // An existing row is switched on and saved. The resync below still runs.
                    config.set("config", true);
                    SaveServiceHelper.save(new DynamicObject[]{config});
                }
                // The model number is looked up by id because updateModel logs with it and
                // repairModelByDim filters members by model number, not id.
                updateModel(modelId, MemberReader.findModelNumberById(modelId));
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Turns on and saves the CM006 setting of the model and refreshes its cached value.
     *
     * @param modelId
     */
    public static void lockUpgradeModelForChangeCM006(long modelId) {
        // The lock is per model, as above; if it is already held, nothing is saved and no cache is
        // touched.
        DLock lock = DLock.create("lockUpgradeModelForChangeCM006" + modelId);
        if (lock.tryLock()) {
            try {
                QFilter modelQf = new QFilter("model", QCP.equals, modelId);
                QFilter configQf = new QFilter("number", QCP.equals, ConfigEnum.CM006.getNumber());

                DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting",
                        "number, model, config, modifier, modifytime", new QFilter[]{modelQf, configQf});
                if (config == null) {
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
                    temp.set("number", ConfigEnum.CM006.getNumber());
                    temp.set("name", ConfigEnum.CM006.getName());
                    temp.set("config", 1);
                    temp.set("description", ConfigEnum.CM006.getName());
                    temp.set("model", modelId);
                    temp.set("modifier", RequestContext.get().getCurrUserId());
                    temp.set("modifytime", new Date());
                    temp.set("createtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{temp});
                } else {
                    config.set("config", 1);
                    config.set("modifier", RequestContext.get().getCurrUserId());
                    config.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{config});
                }
                // Both caches are set to true after the save. Only the model number is taken from
                // bcm_model, to build the local cache key below.
                ConfigServiceHelper.cacheIt(modelId, ConfigEnum.CM006.getNumber(), true);
                // refresh the local cache used by getBoolParam
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
                String modelCUBE = model.getString("number");
                // For a model numbered M1 the key is "ConfigServiceHelpergetBoolParam_M1CM006".
                String configCacheKey = ConfigServiceHelper.class.getSimpleName() + "getBoolParam_" + modelCUBE + "CM006";
                LocalCacheHelper.put(configCacheKey, true);
            } finally {
                lock.unlock();
            }
        }
    }

    public static void enableModelCM006(long modelId) {
        // The lock name is fixed, so one call at a time may run across all models. A call that
        // finds it held returns at once.
        DLock lock = DLock.create("DynamicComputingServiceHelper_Enable");
        if (lock.tryLock()) {
            try {
                QFilter filter = new QFilter("model", QCP.equals, modelId);
                filter.and("number", QCP.equals, ConfigEnum.CM006.getNumber());
                DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting",
                        "number, model, config, isenable, modifier, modifytime", new QFilter[]{filter});
                // Only an existing CM006 row gets its isenable flag set; with no row, nothing is
                // created or saved.
                if (config != null) {
                    config.set("isenable", "1");
                    config.set("modifier", RequestContext.get().getCurrUserId());
                    config.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{config});
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * All dimensions but the scenario are fully resynced first. The scenario dimension then gets
     * only its storage types altered, with no aggregation factor or shield work.
     */
    public static void syncModel(long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        String modelNum = model.getString("number");
        updateModelNoScene(modelId, modelNum);
        syncStorageTypeOfScene(modelNum);
    }

    /**
     * Reads the scenario members of the model whose status is not "A" and maps each one's number
     * to an OLAP storage type.
     */
    private static void syncStorageTypeOfScene(String modelNum) {
        String dimNum = SysDimensionEnum.Scenario.getNumber();
        DynamicObjectCollection memCollection = QueryServiceHelper.query("bcm_scenemembertree", "id, number,storagetype",
            new QFilter("model.number", QCP.equals, modelNum)
                .and(new QFilter("dimension.number", QCP.equals, dimNum))
                .and(new QFilter("status", QCP.not_equals, "A")).toArray());
        // Codes "2" and "4" map to Stored and "5" to DynamicCalc; any other code leaves the member
        // out of the map. Unlike repairModelByScope, the map is sent below even when empty.
        Map<String, MemberStorageTypes> storageMap = new HashMap<>(memCollection.size());
        for (DynamicObject dyn : memCollection) {
            String storageType = dyn.getString("storagetype");
            String number = dyn.getString("number");
            // shared members are skipped
            if (StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                continue;
            }
            if (storageType.equalsIgnoreCase("2")
                || storageType.equalsIgnoreCase("4")) {
                storageMap.put(number, MemberStorageTypes.Stored);
            } else if (storageType.equalsIgnoreCase("5")) {
                storageMap.put(number, MemberStorageTypes.DynamicCalc);
            }

        }
        OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);
    }

    /**
     * Resyncs all consolidation and report models.
     */
    @Deprecated
    public static void upgradeAllModel() {
        // Takes models whose reporttype is the CM or RPT application type and resyncs each in
        // turn, all dimensions included.
        QFilter appfilter = new QFilter("reporttype", QCP.equals, ApplicationTypeEnum.CM.getOIndex())
                .or("reporttype", QCP.equals, ApplicationTypeEnum.RPT.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[]{appfilter});
        for (DynamicObject model : doc) {
            long modelId = model.getLong("id");
            String modelNum = model.getString("number");
            updateModel(modelId, modelNum);
        }
    }

    /**
     * Resyncs every dimension of the model.
     *
     * @param modelId
     * @param modelNum
     */
    public static void updateModel(long modelId, String modelNum) {
        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension",
            "id, number, memberform", new QFilter("model", QCP.equals, modelId).toArray());
        // Each dimension is resynced in full (isAll true), with timing logged around it. The batch
        // runs under the configured timeout, or 3600 seconds when none is set.
        BatchProcessHelper.handle(dimCollection, dimObj -> {
            String dimNum = dimObj.getString("number");
            LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] begin", modelNum, dimNum));
            long tick = System.currentTimeMillis();
            repairModelByDim(modelNum, dimNum, true);
            LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] cost time: %s", modelNum, dimNum, System.currentTimeMillis() - tick));
            return null;
        }, getTimeoutSeconds(3600));
    }

    /**
     * Resyncs every dimension of the model except the scenario dimension.
     *
     * @param modelId
     * @param modelNum
     */
    public static void updateModelNoScene(long modelId, String modelNum) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        // The scenario dimension is excluded here because syncModel handles it separately with
        // storage types only.
        qFilter.and("number", QCP.not_equals, SysDimensionEnum.Scenario.getNumber());

        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension",
            "id, number, memberform", qFilter.toArray());
        BatchProcessHelper.handle(dimCollection, dimObj -> {
            String dimNum = dimObj.getString("number");
            LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] begin", modelNum, dimNum));
            long tick = System.currentTimeMillis();
            repairModelByDim(modelNum, dimNum, true);
            LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] cost time: %s", modelNum, dimNum, System.currentTimeMillis() - tick));
            return null;
        }, getTimeoutSeconds(3600));
    }

    /**
     * Takes members already loaded with id, number, parent.id, aggoprt, isleaf and storagetype.
     * isAll decides whether leaf members get storage types and whether each kept member gets its
     * own factor list, possibly empty.
     */
    public static void repairModelByScope(String modelNum, String dimNum, boolean isAll, DynamicObjectCollection members) {
        Map<String, MemberStorageTypes> storageMap = new HashMap<>(members.size());
        PairList<String, Integer> children;
        Map<Long, String> idNumberMap = new HashMap<>(members.size());
        Map<Long, PairList<String, Integer>> parentChildrenMap = new HashMap<>(members.size());
        for (DynamicObject dyn : members) {
            // The parent link is recorded before any skip below, so shared members and
            // intercompany leaves still appear as children in their parent's factors.
            long pid = dyn.getLong("parent.id");
            String number = dyn.getString("number");
            if (pid != 0L) {
                parentChildrenMap.computeIfAbsent(pid, k -> new PairList<>())
                        .addPair(number, dyn.getInt("aggoprt"));
            }
            boolean isLeaf = dyn.getBoolean("isleaf");
            // Intercompany leaves get no storage type, no own factor list and no id-to-number
            // entry.
            if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dimNum) && isLeaf) {
                continue;
            }
            String storageType = dyn.getString("storagetype");
            // shared members are skipped
            if (StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                continue;
            }
            long id = dyn.getLong("id");
            // On a full sync every kept member gets a factor entry, so a member with no children
            // is sent an empty factor list. Example: A (id 1, code "2"), leaf B (id 2, parent 1,
            // code "5") and shared C (parent 1) give storage A Stored and B DynamicCalc, factors A
            // [B, C] and B [].
            if (isAll) {
                parentChildrenMap.computeIfAbsent(id, k -> new PairList<>());
            }
            // leaves only change storage type on a full sync
            if (isAll || !isLeaf) {
                if (storageType.equalsIgnoreCase("2")
                    || storageType.equalsIgnoreCase("4")) {
                    storageMap.put(number, MemberStorageTypes.Stored);
                } else if (storageType.equalsIgnoreCase("5")) {
                    storageMap.put(number, MemberStorageTypes.DynamicCalc);
                }
            }
            // Only members kept here can be parents in the factor map; a parent id outside this
            // collection, or a skipped member, has no number and its children's factors are
            // dropped.
            idNumberMap.put(id, number);
        }
        if (!storageMap.isEmpty()) {
            OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);
        }

        Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(16);
        // Each parent is keyed by its number, and its children become factor items built from each
        // child's number and aggoprt value.
        for (Map.Entry<Long, PairList<String, Integer>> entry : parentChildrenMap.entrySet()) {
            String number = idNumberMap.get(entry.getKey());
            if (StringUtils.isNotEmpty(number)) {
                children = entry.getValue();
                List<AggFactorMetadataItem> factorList = new ArrayList<>(children.size());
                // each child number is added once
                Set<String> checkRepeat = new HashSet<>(children.size());
                for (Pair<String, Integer> pair : children) {
                    // When the same child number appears twice under one parent, only the first
                    // pair and its aggoprt are used.
                    if (checkRepeat.add(pair.p1)) {
                        factorList.add(OlapUtils.createAggFactorMetadataItem(pair.p1, pair.p2));
                    }
                }
                aggMap.put(number, factorList);
            }
        }
        if (!aggMap.isEmpty()) {
            OlapServiceHelper.batchRepairAggFactor(modelNum, dimNum, aggMap);
        }

        // For the entity dimension with CM006 on, every member number in the collection is sent,
        // shared members and leaves included.
        if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum)
                && ConfigServiceHelper.getBoolParam(modelNum, "CM006")) {
            OlapServiceHelper.repairEntityWithParentFactor(modelNum,
                    members.stream().map(x -> x.getString("number")).collect(Collectors.toSet()));
        }

        // Entity and process changes both lead to the model's process shield rule being reset.
        if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum) || DimEntityNumEnum.PROCESS.getNumber().equals(dimNum)) {
            OlapServiceHelper.setProcessShieldRule(modelNum);
        }

        // This step runs for every dimension and scope, not only entity or process.
        DimProcessEntity.aggEIRptAndEAdj(modelNum);
    }

    /**
     * Resyncs the given parent members, with their whole subtrees when isAll is set,
     * otherwise only with their direct children.
     *
     * @param modelNum
     * @param dimNum
     * @param isAll
     * @param parents
     */
    public static void repairModelByParents(String modelNum, String dimNum, boolean isAll, Collection<Long> parents) {
        // The member-tree entity is chosen from the dimension number, and both queries below read
        // that one entity.
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        DynamicObjectCollection docs;
        // Full sync pulls each parent and its whole subtree by matching longnumber prefixes, OR-ed
        // together. Members with status "A" are left out.
        if (isAll) {
            List<String> longNumbers = parents.stream()
                    .map(m -> MemberReader.findMemberById(modelNum, entityName, m).getLongNumber())
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("model.number", QCP.equals, modelNum)
                    .and(new QFilter("status", QCP.not_equals, "A"));
            QFilter nFilter = new QFilter("longnumber", QCP.like, longNumbers.get(0) + "%");
            if (longNumbers.size() > 1) {
                for (int i = 1; i < longNumbers.size(); i++) {
                    nFilter.or(new QFilter("longnumber", QCP.like, longNumbers.get(i) + "%"));
                }
            }
            docs = QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype",
                    new QFilter[]{filter, nFilter});
        } else {
            // Without isAll, only the parents themselves and their direct children are read.
            docs = QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype",
                    new QFilter[]{new QFilter("id", QCP.in, parents).or(new QFilter("parent", QCP.in, parents)),
                            new QFilter("status", QCP.not_equals, "A")});
            // The isleaf flag is overwritten: 0 for the listed parents and 1 for the rest.
            // repairModelByScope then changes the storage type of the parents only, while the
            // children still serve as factor items.
            docs.forEach(e -> e.set("isleaf", parents.contains(e.getLong("id")) ? 0 : 1));
        }
        // An empty result makes no OLAP calls at all, including the shield and aggregation steps.
        if (docs != null && docs.size() > 0) {
            repairModelByScope(modelNum, dimNum, isAll, docs);
        }
    }

    public static void repairModelByDim(String modelNum, String dimNum, boolean isAll) {
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // Members of bcm_structofextend are never resynced here.
        if ("bcm_structofextend".equals(entityName)) {
            return;
        }
        QFilter filter = new QFilter("model.number", QCP.equals, modelNum);
        filter.and(new QFilter("dimension.number", QCP.equals, dimNum));
        filter.and(new QFilter("status", QCP.not_equals, "A"));
        // In the entity tree, only rows whose isexchangerate is "0" are included.
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and(new QFilter("isexchangerate", QCP.equals, "0"));
        }
        DynamicObjectCollection memCollection = QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype",
            filter.toArray());
        // The same collection is reused below for the year shield rules, so the status and
        // dimension filters apply there too.
        repairModelByScope(modelNum, dimNum, isAll, memCollection);
        // the year dimension also needs its shield rules resynced
        if (DimEntityNumEnum.YEAR.getNumber().equalsIgnoreCase(dimNum)) {
            // The year dimension row of the model supplies the model id and dimension id that
            // ShieldRuleBulider needs.
            DynamicObject dimensionDy = QueryServiceHelper.queryOne("bcm_dimension", "id, model.id",
                new QFilter[]{new QFilter("model.number", QCP.equals, modelNum), new QFilter("number", QCP.equals, DimEntityNumEnum.YEAR.getNumber())});
            long modelId = dimensionDy.getLong("model.id");
            long dimensionId = dimensionDy.getLong("id");
            syncMemberShieldRule(modelId, dimensionId, memCollection);
        }

    }

    /**
     * Saves the shield rule of each stored or unshared member.
     *
     * @param modelId
     * @param dimensionId
     * @param members
     */
    private static void syncMemberShieldRule(long modelId, long dimensionId, DynamicObjectCollection members) {
        // Empty or null input saves nothing.
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        // Only members whose storage type is STORAGE or UNSHARE are given shield rules.
        members.stream().filter(x -> StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype"))
                || StorageTypeEnum.UNSHARE.index.equals(x.getString("storagetype")))
                .forEach(x -> {
                    // A member with an empty rule string is skipped.
                    String shieldDim = ShieldRuleBulider.getRuleStrByMem(dimensionId, x.get("id"));
                    if (StringUtils.isNotEmpty(shieldDim)) {
                        // A new builder is made for each member. getShieldRule turns the rule
                        // string into a rule id, and save links that id to the member in this
                        // dimension.
                        ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
                        long srid = srb.getShieldRule(dimensionId, shieldDim);
                        srb.save(dimensionId, x.getLong("id"), srid);
                    }
                });
    }

    /**
     * Reads the model-independent "timeoutSeconds" setting.
     */
    public static int getTimeoutSeconds(int defaultTimeout) {
        try {
            // A missing or non-numeric value makes parseInt throw NumberFormatException, and then
            // defaultTimeout is returned.
            return Integer.parseInt(ConfigServiceHelper.getStringParamNoModel("timeoutSeconds"));
        } catch (NumberFormatException ex) {
            return defaultTimeout;
        }
    }
}
