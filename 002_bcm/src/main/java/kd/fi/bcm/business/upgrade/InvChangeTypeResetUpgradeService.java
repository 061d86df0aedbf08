/*
 * Rebuilds the preset investment change types of consolidation models and repoints the rows that
 * refer to them. upgrade runs upgradeChangeTypeBymodels for every nonzero model inside one
 * transaction. That method first reads which preset numbers each model holds with the default
 * flag. It then initializes presets for models lacking the full set and moves share-rate,
 * related-change-type and equity-penetration references onto the new or first existing default id.
 * Only after that does it delete the superseded rows. deleteDirtyDataOfInv works on one model,
 * merging same-number presets into the first loaded row through the entity services, and calls
 * upgradeChangeTypeBymodels when presets are absent or incomplete.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 投资变动类型数据升级服务
 */
public class InvChangeTypeResetUpgradeService extends BcmUpgradeService {


    @Override
    public Map<String, Object> upgrade() {
        // Any exception inside the work marks the transaction for rollback and is rethrown as
        // KDBizException carrying only its message, so repointing and deletes made so far are not
        // committed.
        try (TXHandle txHandle = TX.required("InvChangeTypeResetUpgradeService")) {
            try {
                Set<Long> modelIds = getAllModel();
                // With no model other than id 0 there is nothing to rebuild, and the success map
                // is returned without touching any table.
                if (modelIds.isEmpty()) {
                    return result();
                }
                upgradeChangeTypeBymodels(modelIds);
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("InvChangeTypeResetUpgradeService error", e);
                throw new KDBizException(e.getMessage());
            }
        }
        return result();
    }


    /**
     * Mutates its argument: id 0 and every model that already holds all presets are removed from
     * it, so callers must pass a modifiable set. After filtering, the remaining ids are the models
     * whose presets are initialized again and whose old preset rows are deleted.
     */
    public void upgradeChangeTypeBymodels(Set<Long> modelIds) {
        // 剔除id为0的模型
        modelIds.remove(0L);
        // 先处理已被占用的变动类型编码
        InvRelationTypeCombo2BaseDataUpgradeService.changeNumberIfAreadyUsed(modelIds);
        // The preset numbers are the first element of each default mapper entry; the same set
        // drives the query filter, the completeness test and the reference-fix queries.
        Set<String> defaultTypes = InvChangeTypeServiceHelper.DEFAULT_DATA_MAPPER.stream().map(mapper -> mapper.p1).collect(Collectors.toSet());
        // 查询每个模型下及重复变动编码 modelId -->投资有的变动编码
        Tuple<Map<Long, List<String>>, Table<Long, String, List<Long>>, Map<Long, Set<Long>>> mapTablePair = queryDefaultData(modelIds, defaultTypes);
        // 每个模型下已经存在变动类型
        Map<Long, List<String>> modelDefaultType = mapTablePair.p1;

        // 变动类型编码、模型id 关联的主键id值
        Table<Long, String, List<Long>> changeTypeNum2Id = mapTablePair.p2;

        // Snapshot taken before models are filtered out, so reference repair, cache clearing and
        // the join-table init still cover every requested model.
        Set<Long> srcModelIds = Sets.newHashSet(modelIds);

        // A model is dropped only when its default-flagged numbers match the preset count exactly
        // and cover every number. With presets {A,B}, rows A,B pass, while A,A,B (size 3) or A,A
        // (B missing) keep the model for re-initialization. If every model passes, defaultData
        // stays empty.
        List<Object[]> defaultData = new ArrayList<>(16);
        // 过滤掉已存在全部默认变动类型的模型
        modelDefaultType.entrySet()
                .stream()
                .filter(map -> map.getValue().size() == defaultTypes.size()
                        && map.getValue().stream().collect(Collectors.toSet()).containsAll(defaultTypes))
                .map(Map.Entry::getKey)
                .forEach(modelIds::remove);
        // 变动类型数据初始化
        if (!modelIds.isEmpty()) {
            // The returned rows fill defaultMap, keyed by element 3, "->", element 1, and the fix
            // methods use element 0 as the new id. Collectors.toMap throws IllegalStateException
            // if two rows share a key.
            defaultData = InvChangeTypeServiceHelper.setDefaultChangeTypeNew(modelIds);
        }

        // 每个模型用模型id 和变动类型编码 获取id 现有数据的主键id
        Map<String, Object[]> defaultMap = defaultData.stream()
                .collect(Collectors.toMap(k -> k[3] + "->" + k[1], v -> v));


        // 共享率 对应的变动类型数据修正
        fixSharerelaChangeType(defaultMap, changeTypeNum2Id, srcModelIds,defaultTypes);

        // 变动关联的主数据 &业务场景 对应的变动类型数据修正
        fixRefChangeType(defaultMap, changeTypeNum2Id, srcModelIds,defaultTypes);



        // 股权穿透 对应的变动类型数据修正
        fixDynamicStockratioChangeType(defaultMap, changeTypeNum2Id, srcModelIds,defaultTypes);

        // 删除默认数据
        if (!modelIds.isEmpty()) {
            // The fix methods above have already moved references found by their queries onto kept
            // ids before anything is removed. Collected ids are every default-flagged preset of
            // the re-initialized models, plus the unflagged preset-numbered rows of every queried
            // model, complete ones included. For example, model 200 holding only A as id 3 stays
            // in the set; if defaultMap then has "200->A" with id 9, share-rate rows on 3 are set
            // to 9 and id 3 is deleted.
            Set<Long> deleteIds = new HashSet<>(16);
            modelIds.stream().forEach(modelId -> changeTypeNum2Id.row(modelId).values().stream().forEach(list -> deleteIds.addAll(list)));
            mapTablePair.p3.values().stream().forEach(typeIdset -> deleteIds.addAll(typeIdset));
            if (deleteIds.size() > 0) {
                // Skipped when nothing was collected, since an empty IN list would not form valid
                // SQL.
                deleteDefaultData(deleteIds);
            }
        }
        // 清空变动类型缓存
        srcModelIds.stream().forEach(modelId->InvestServiceHelper.clearInvChangetypeSettingCache(modelId));
        // 初始化中间关联表
        new InvRelationTypeCombo2BaseDataUpgradeService().doInit(srcModelIds);
    }

    /**
     * Shared by the early-return and normal paths of upgrade; it only wraps the base class success
     * map.
     */
    private Map<String, Object> result() {
        Map<String, Object> result = success();
        return result;
    }

    /**
     * 删除变动类型数据
     *
     * @param ids
     */
    private void deleteDefaultData(Set<Long> ids) {
        // Ids are joined straight into the IN list as numbers, so the statement grows with the
        // set; the only caller passes a nonempty set.
        SQLBuilder4RDB deleteSql = new SQLBuilder4RDB();
        deleteSql.append("delete from t_bcm_invchangetype where ")
                .append("  fid in (").append(Joiner.on(",").join(ids)).append(")");
        DB.execute(BCMConstant.DBROUTE, deleteSql.toString());

    }

    /**
     * Reads every row of the given models whose number is a preset number and splits it by the
     * default flag. Flagged rows go to p1, which maps a model to its numbers, repeated when a
     * number occurs twice, and to p2, which maps a model and number to their ids in read order.
     * Unflagged rows go to p3, which maps a model to its ids. Null or empty input returns three
     * empty containers.
     */
    private Tuple<Map<Long, List<String>>, Table<Long, String, List<Long>>, Map<Long, Set<Long>>> queryDefaultData(Set<Long> modelIds, Set<String> defaultTypes) {
        Map<Long, List<String>> result = new HashMap<>(16);
        Map<Long, Set<Long>> changeTypeIds = new HashMap<>(16);
        Table<Long, String, List<Long>> changeTypeNum2Id = HashBasedTable.create();
        if (modelIds == null || modelIds.isEmpty()) {
            return Tuple.create(result, changeTypeNum2Id, changeTypeIds);
        }
        SQLBuilder4RDB selectSql = new SQLBuilder4RDB();
        selectSql.append("select fid,fmodelid,fnumber,fisdefault from t_bcm_invchangetype where fmodelid in (").append(Joiner.on(",").join(modelIds)).append(")");
        selectSql.append(" and fnumber in (").append("'").append(String.join("','", defaultTypes)).append("'").append(")");

        DataSet ds = DB.queryDataSet("query_model_invchangetype", BCMConstant.DBROUTE, selectSql.toString(),
                null);
        try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long fmodelid = row.getLong("fmodelid");
                Long fid = row.getLong("fid");
                String fnumber = row.getString("fnumber");
                String fisdefault = row.getString("fisdefault");
                // Only the string "1" counts as default; any other value, null included, puts the
                // row in the unflagged group that upgradeChangeTypeBymodels later deletes.
                if ("1".equals(fisdefault)) {
                    List<String> typeNumber = result.computeIfAbsent(fmodelid, list -> new ArrayList<>(16));
                    typeNumber.add(fnumber);
                    // Table.get returns null for a new cell, so a list is created and put back;
                    // the first id read becomes the fallback target of the fix methods.
                    List<Long> longs = changeTypeNum2Id.get(fmodelid, fnumber);
                    if (Objects.isNull(longs)) {
                        longs = new ArrayList<>(16);
                    }
                    longs.add(fid);
                    changeTypeNum2Id.put(fmodelid, fnumber, longs);
                } else {
                    Set<Long> typeIds = changeTypeIds.computeIfAbsent(fmodelid, set -> new HashSet<>(16));
                    typeIds.add(fid);
                }
            }
        } catch (Exception e) {
            log.error("count model invchangetype fail:", e);
            throw new KDBizException(e.getMessage());
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                    log.error("db close fail:", e);
                }
            }
        }
        return Tuple.create(result, changeTypeNum2Id, changeTypeIds);
    }


    /**
     * 修正共享率数据引用的变动类型
     *
     * @param defaultMap         默认数据map modelId,number-primarykey
     */
    private void fixSharerelaChangeType(Map<String, Object[]> defaultMap, Table<Long, String, List<Long>> changeTypeNum2Id, Set<Long> modelIds,Set<String> defaultTypes) {
        // 共享率旧数据changetype
        StringBuilder oldRelaDataSql = new StringBuilder("select rela.fid,rela.fmodelid,changetype.fnumber   from t_bcm_invsharerela  rela , t_bcm_invchangetype changetype where rela.finvchangetypeid=changetype.fid ");
        // 初始化时处理的默认变动数据
        oldRelaDataSql.append("and changetype.fnumber in ('").append(String.join("','", defaultTypes)).append("')");

        // With an empty model set the model filter is left out and share-rate rows of all models
        // are scanned.
        if (CollectionUtils.isNotEmpty(modelIds)) {
            oldRelaDataSql.append(" and rela.fmodelid in ").append("(").append(Joiner.on(",").join(modelIds)).append(")");
        }

        String updateSql = "update t_bcm_invsharerela set finvchangetypeid = ? where fid = ?";
        // 原有共享率数据
        DataSet dataSet = DB.queryDataSet("select_gettmpData_000", DBRoute.of("bcm"), oldRelaDataSql.toString());
        List<Object[]> paramsList = new ArrayList<>(16);

        // Each share-rate row whose change type has a preset number is retargeted. A new preset
        // for the row's model and number wins; otherwise the first existing default id for that
        // pair is used; otherwise the row is left alone. For a complete model 100 with no
        // defaultMap entry, "100->A" falls back to p2's first id.
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelid = row.getLong("fmodelid");
            Long fid = row.getLong("fid");
            String changetypenumber = row.getString("fnumber");
            // 变动类型编码
           final StringBuilder key = new StringBuilder(String.valueOf(modelid)).append("->").append(changetypenumber);
            // id 值
            Object[] param = new Object[2];
            // 查询新插入的变动类型 返回id
            Optional<Object[]> optional = Optional.ofNullable(defaultMap.get(key.toString()));
            Optional<List<Long>> optional1 = Optional.ofNullable(changeTypeNum2Id.get(modelid, changetypenumber));
            if (optional.isPresent()) {
                param[0] = optional.get()[0];
            } else if (optional1.isPresent()) {
                param[0] = optional1.get().get(0);
            } else {
                // 既没有默认变动类型 也没有重复的变动类型
                continue;
            }
            // Element order matches the update placeholders: target change type id first,
            // share-rate row id second.
            param[1] = fid;
            paramsList.add(param);

        }
        // All updates run as one batch after the scan; nothing is written when no row matched.
        if (paramsList.size() > 0) {
            DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
            paramsList.clear();
        }
    }

    /**
     * 修正关联变动类型中变动类型的数据
     *
     * @param defaultMap
     * @param changeTypeNum2Id
     * @param modelIds
     * @param defaultTypes
     */
    private void fixRefChangeType(Map<String, Object[]> defaultMap, Table<Long, String, List<Long>> changeTypeNum2Id, Set<Long> modelIds,Set<String> defaultTypes) {
        // Same retargeting as the share-rate fix, for change types whose related change type has a
        // preset number; the key combines the referring row's model with the related row's number.
        StringBuilder oldRelaDataSql = new StringBuilder("select refchangetype.fid,refchangetype.fmodelid,changetype.fnumber   from t_bcm_invchangetype  refchangetype , t_bcm_invchangetype changetype where refchangetype.frelatedchangetypeid=changetype.fid ");
        // 初始化时处理的变动数据
        oldRelaDataSql.append("and changetype.fnumber in ('").append(String.join("','", defaultTypes)).append("')");

        if (CollectionUtils.isNotEmpty(modelIds)) {
            oldRelaDataSql.append(" and refchangetype.fmodelid in ").append("(").append(Joiner.on(",").join(modelIds)).append(")");
        }
        // Both sides are the same table, so a row being retargeted may itself be one that
        // upgradeChangeTypeBymodels deletes afterwards.
        String updateSql = "update t_bcm_invchangetype set frelatedchangetypeid = ? where fid = ?";
        // 原有关联变动类型数据
        DataSet dataSet = DB.queryDataSet("select_gettmpData_000", DBRoute.of("bcm"), oldRelaDataSql.toString());
        List<Object[]> paramsList = new ArrayList<>(16);

        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelid = row.getLong("fmodelid");
            Long fid = row.getLong("fid");
            String changetypenumber = row.getString("fnumber");
            // 变动类型编码
            StringBuilder key = new StringBuilder(String.valueOf(modelid)).append("->").append(changetypenumber);
            // id 值
            final Object[] param = new Object[2];
            Optional<Object[]> optional = Optional.ofNullable(defaultMap.get(key.toString()));
            Optional<List<Long>> optional1 = Optional.ofNullable(changeTypeNum2Id.get(modelid, changetypenumber));

            if (optional.isPresent()) {
                param[0] = optional.get()[0];
            } else if (optional1.isPresent()) {
                param[0] = optional1.get().get(0);
            } else {
                // 既没有默认变动类型 也没有重复的变动类型
                continue;
            }
            param[1] = fid;
            paramsList.add(param);

        }
        if (paramsList.size() > 0) {
            DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
            paramsList.clear();
        }
    }

    /**
     * 修正股权穿透对应的变动类型的 id
     *
     * @param defaultMap
     * @param changeTypeNum2Id
     * @param modelIds
     * @param defaultTypes
     */
    private void fixDynamicStockratioChangeType(Map<String, Object[]> defaultMap, Table<Long, String, List<Long>> changeTypeNum2Id, Set<Long> modelIds,Set<String> defaultTypes) {
        // Same retargeting for equity-penetration rows whose change type has a preset number,
        // keyed by the penetration row's model.
        StringBuilder oldRelaDataSql = new StringBuilder("select stockratio.fid,stockratio.fmodelid,changetype.fnumber   from t_bcm_dynamicstockratio  stockratio , t_bcm_invchangetype changetype where stockratio.finvchangetypeid=changetype.fid ");
        // 初始化时处理的变动数据
        oldRelaDataSql.append("and changetype.fnumber in ('").append(String.join("','", defaultTypes)).append("')");

        if (CollectionUtils.isNotEmpty(modelIds)) {
            oldRelaDataSql.append(" and stockratio.fmodelid in ").append("(").append(Joiner.on(",").join(modelIds)).append(")");
        }

        String updateSql = "update t_bcm_dynamicstockratio set finvchangetypeid = ? where fid = ?";
        // 原有股权穿透数据
        DataSet dataSet = DB.queryDataSet("select_gettmpData_000", DBRoute.of("bcm"), oldRelaDataSql.toString());
        List<Object[]> paramsList = new ArrayList<>(16);

        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelid = row.getLong("fmodelid");
            Long fid = row.getLong("fid");
            String changetypenumber = row.getString("fnumber");
            // 变动类型编码
            StringBuilder key = new StringBuilder(String.valueOf(modelid)).append("->").append(changetypenumber);
            // id 值
            final Object[] param = new Object[2];
            Optional<Object[]> optional = Optional.ofNullable(defaultMap.get(key.toString()));
            Optional<List<Long>> optional1 = Optional.ofNullable(changeTypeNum2Id.get(modelid, changetypenumber));

            if (optional.isPresent()) {
                param[0] = optional.get()[0];
            } else if (optional1.isPresent()) {
                param[0] = optional1.get().get(0);
            } else {
                // 既没有默认变动类型 也没有重复的变动类型
                continue;
            }
            param[1] = fid;
            paramsList.add(param);

        }
        if (paramsList.size() > 0) {
            DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
            paramsList.clear();
        }
    }


    /**
     * 获取所有模型id
     *
     * @return
     */
    private Set<Long> getAllModel() {
        // A LinkedHashSet keeps query order and can be modified, which upgradeChangeTypeBymodels
        // needs because it removes ids from the set it receives.
        Set<Long> ids = new LinkedHashSet<>(16);
        // 不包括id为0的模型
        String sql = "select fid from T_BCM_MODEL where fid != 0 ";
        DataSet rows = DB.queryDataSet("queryAllModelId", DBRoute.of("bcm"), sql);
        while (rows.hasNext()) {
            Row next = rows.next();
            Long id = next.getLong("fid");
            ids.add(id);
        }
        return ids;
    }

    /**
     * 清理方案下编码重复的预置变动类型：
     * 每个编码保留第一条数据，
     * 其他删除，并调整引用它们的数据。
     * @param modelId
     */
    public void deleteDirtyDataOfInv (Long modelId) {
        // 不处理id为0的方案
        if (modelId == 0L){
            return;
        }
        // 所有的预置变动类型编码
        List<String> defNumsAll  = Arrays.stream(OrgBizChangeTypeEnum.values()).map(x -> x.getCode()).collect(Collectors.toList());
        // Here the preset numbers are the OrgBizChangeTypeEnum codes, and rows are loaded whatever
        // their default flag, so unflagged copies also take part in the merge.
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qfNum = new QFilter("number", "in", defNumsAll);
        DynamicObject[] invChangetypes = BusinessDataServiceHelper.load("bcm_invchangetype",
                "id, number, creator.id, modifier.id, isdefault",
                new QFilter[]{qf,qfNum});
        if (invChangetypes.length == 0){
            // 方案下无预置变动类型数据，先触发生成
            upgradeChangeTypeBymodels(Sets.newHashSet(modelId));
            // When the model had no presets, they are built first and reloaded, so the following
            // steps work on the rows just created.
            invChangetypes = BusinessDataServiceHelper.load("bcm_invchangetype",
                    "id, number, creator.id, modifier.id, isdefault",
                    new QFilter[]{qf,qfNum});
        }
        Map<String, List<DynamicObject>> num2Dys = Arrays.stream(invChangetypes).collect(Collectors.groupingBy(ele -> ele.getString("number")));
        // Only numbers with more than one row count as dirty. If every number appears once, the
        // method returns here, before the completeness check at its end.
        Set<List<DynamicObject>> repeatNums = num2Dys.values().stream().filter(x -> x.size() > 1).collect(Collectors.toSet());
        if (repeatNums.size() == 0){
            // 无脏数据时直接返回
            return;
        }

        // Maps each duplicate id to the kept id of its number, the kept row being the first of its
        // group in load order. For example, A loaded as 5, 7, 8 gives 7→5 and 8→5, while 5 stays.
        Map<Long, Long> map = new HashMap<>(16);
        num2Dys.forEach((k, v) -> {
            // 第一条数据为保留的数据，其余映射到保留的数据上
            long id = v.get(0).getLong("id");
            v.forEach(ele -> {
                long othId = ele.getLong("id");
                // 其余的和保留的数据进行比对
                if (othId != id){
                    map.put(othId, id);
                }
            });
        });
        // 共享率、股权穿透引用的重复变动类型调整为保留的变动类型
        DynamicObject[] invshares = BusinessDataServiceHelper.load("bcm_invsharerela", "invchangetype.id", qf.toArray());
        // Rows whose change type is not a duplicate are set to their current id, so every loaded
        // share-rate row is saved but only duplicate references change value.
        if (invshares.length != 0) {
            for (DynamicObject invshare : invshares){
                Long oldInvId = invshare.getLong("invchangetype.id");
                Long newInvId = map.get(oldInvId);
                // 旧的在重复映射需将其调整为不重复的
                invshare.set("invchangetype", newInvId == null ? oldInvId : newInvId);
            }
        }
        SaveServiceHelper.save(invshares);
        // Penetration rows of the model are handled the same way: a mapped duplicate is replaced
        // by its kept id, and other ids are written back unchanged.
        DynamicObject[] invDyStos = BusinessDataServiceHelper.load("bcm_dynamicstockratio", "invchangetype.id", qf.toArray());
        if (invDyStos.length != 0) {
            for (DynamicObject invDySto : invDyStos){
                Long oldInvId = invDySto.getLong("invchangetype.id");
                Long newInvId = map.get(oldInvId);
                // 旧的在重复映射需将其调整为不重复的
                invDySto.set("invchangetype", newInvId == null ? oldInvId : newInvId);
            }
        }
        SaveServiceHelper.save(invDyStos);

        // 删除重复的变动类型数据
        Set<Long> invIds = map.keySet();
        QFilter qfIds = new QFilter("id", "in", invIds);
        // Each pair becomes (kept id, duplicate id), so any change type whose related type was a
        // duplicate now points at the kept row of that number.
        List<Object[]> relatedParams = map.entrySet().stream()
                .map(e -> new Object[]{e.getValue(), e.getKey()}).collect(Collectors.toList());
        DB.executeBatch(BCMConstant.DBROUTE,
                "update t_bcm_invchangetype set frelatedchangetypeid = ? where frelatedchangetypeid = ?", relatedParams);
        // Duplicates are deleted only after share-rate, penetration and related-change-type
        // references were moved to the kept ids, so no saved reference points at a deleted row.
        DeleteServiceHelper.delete("bcm_invchangetype", new QFilter[]{qfIds});

        // 保留的变动类型：重复编码保留的数据及无重复的数据
        Set<Long> referIds = new HashSet<>(map.values());
        // Survivors are the kept ids of duplicate groups plus the single row of each other number.
        // They are taken from the array loaded earlier, so their field values are those read at
        // load time.
        referIds.addAll(num2Dys.values().stream().filter(x -> x.size() == 1).map(y -> y.get(0).getLong("id")).collect(Collectors.toSet()));
        List<DynamicObject> referDys = Arrays.stream(invChangetypes).filter(ele -> referIds.contains(ele.getLong("id"))).collect(Collectors.toList());
        // 补全保留变动类型的创建者、修改者及默认标识
        long currUserId = RequestContext.get().getCurrUserId();
        referDys.forEach(ele -> {
            // A zero creator or modifier is replaced by the current user. Every survivor is also
            // flagged default, so the default-flag query of upgradeChangeTypeBymodels now counts
            // them as presets.
            if (0L == ele.getLong("creator.id")){
                ele.set("creator", currUserId);
            }
            if (0L == ele.getLong("modifier.id")){
                ele.set("modifier", currUserId);
            }
            if (!ele.getBoolean("isdefault")){
                ele.set("isdefault", true);
            }
        });

        SaveServiceHelper.save(referDys.toArray(new DynamicObject[0]));
        // 预置变动类型不全时重新初始化
        Set<String> invNums = num2Dys.keySet();
        // If some enum code still has no row after the merge, the full rebuild runs again for this
        // model. That rebuild initializes presets, repoints references and deletes old preset rows
        // as upgradeChangeTypeBymodels does.
        if (!invNums.containsAll(defNumsAll)){
            upgradeChangeTypeBymodels(Sets.newHashSet(modelId));
        }
    }
}
