/*
 * Builds and writes rows of an extension table from an EDSaveComInfo, and deletes them by filter
 * or by id. saveData generates one global id per value row, prepareSaveData fills new rows and
 * reloads the rows named by the update values, then runs currency handling, and save writes the
 * batch in its own new transaction. getExtendEntity picks the common or business table from the
 * group type, and getOwnedOrg derives the org stored on every row, which the org-scoped delete
 * filters on. overwrite turns updated rows that are also being deleted into inserts, then deletes
 * and saves in one transaction.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 扩展表保存服务类
 */
public class ExtDataSaveService {

    /**
     * Shared by save, delete and overwrite to log the cause before a failure is rethrown as
     * EDSaveException.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExtDataSaveService.class);

    public static final List<String> processByAdj = Lists.newArrayList("ADJ", "CADJ", "CCADJ", "EJE");

    /**
     * 获取扩展表存储service
     * 根据情况保存到扩展表、业务扩展表
     * 返回 id
     */
    public long[] saveData(EDSaveComInfo saveComInfo) {
        // The same entity name is passed to prepareSaveData and save, so rows are built and
        // written against one type.
        String extendEntity = getExtendEntity(saveComInfo);
        List<Object[]> saveComInfoValues = saveComInfo.getValue();

        // 生成id
        long[] ids = GlobalIdUtil.genGlobalLongIds(saveComInfoValues.size());

        // ids[i] is paired with value row i, so the id array must be as long as the value list.
        List<DynamicObject> extendDatas = prepareSaveData(saveComInfo, extendEntity, ids);

        // Rows dropped for empty custom columns are not written, but their ids stay in the
        // returned array.
        save(extendEntity, extendDatas.toArray(new DynamicObject[0]));

        // One id for every value row, including rows that were not saved.
        return ids;
    }

    /**
     * 准备要保存的数据
     */
    private List<DynamicObject> prepareSaveData(EDSaveComInfo saveComInfo, String extendEntity, long[] ids) {

        // Maps an existing row id to a value array laid out like a new row: custom columns first,
        // then dimension fields.
        Map<Long, Object[]> updateValues = saveComInfo.getUpdateValues();

        List<DynamicObject> extendDatas = new ArrayList<>(saveComInfo.getValue().size());

        // Computed once for the batch; throws EDSaveException when the entity value is literally
        // "Entity".
        String ownedOrg = getOwnedOrg(saveComInfo);

        // One user id and one timestamp are stamped on every new and updated row in the batch.
        long userID = RequestContext.getOrCreate().getCurrUserId();
        Date currentTime = TimeServiceHelper.now();

        // 新增数据
        for (int i = 0; i < saveComInfo.getValue().size(); i++) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(extendEntity);

            data.set("id", ids[i]);
            // For example, source "S" and id 1001 give sid "S_1001".
            data.set("sid", saveComInfo.getSrcStr() + "_" + ids[i]);


            // 模型维度号模板号
            data.set("modelnumber", saveComInfo.getShowNumber());

            // 扩展分组
            data.set("extendsgroup", saveComInfo.getExtGroup());

            // 模板号
            data.set("datamodel", saveComInfo.getDatamodel());

            // May be a "parent_child" compound number for relation processes.
            data.set("org", ownedOrg);
            data.set("modifierid", userID);
            data.set("modifydate", currentTime);

            // 字段数据
            fillDimsData(data, saveComInfo, i);

            // Runs after fillDimsData, so a fixed dimension overrides a field dimension mapped to
            // the same field. Only new rows get fixed dimensions; reloaded rows keep the ones
            // already stored.
            fillFixedDimensionData(data, saveComInfo);

            // 自定义列数据
            boolean isfillColsSuccess = fillColsData(data, saveComInfo, i);

            // 自定义数据数据为空，则不保存
            if (isfillColsSuccess) {
                // A row is kept only if at least one custom column holds a non-empty value.
                extendDatas.add(data);
            }

        }

        // 更新数据
        DynamicObject[] dys =
                BusinessDataServiceHelper.load(updateValues.keySet().toArray(), EntityMetadataCache.getDataEntityType(extendEntity));

        // Only rows that still exist come back from the load.
        if (dys != null && dys.length > 0) {
            // Indexes the loaded rows by id so each update entry can find its row.
            Map<Long, DynamicObject> id2Dys = Arrays.stream(dys).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            for (Map.Entry<Long, Object[]> rowEntry : updateValues.entrySet()) {
                DynamicObject data = id2Dys.get(rowEntry.getKey());
                // An update id with no stored row is skipped, not inserted.
                if (data == null) continue;

                // 模型维度
                data.set("modelnumber", saveComInfo.getShowNumber());

                // 扩展分组
                data.set("extendsgroup", saveComInfo.getExtGroup());

                // 模板号
                data.set("datamodel", saveComInfo.getDatamodel());

                data.set("org", ownedOrg);
                // The sid is rebuilt from the existing id, not a new one.
                data.set("sid", saveComInfo.getSrcStr() + "_" + rowEntry.getKey());
                data.set("modifierid", userID);
                data.set("modifydate", currentTime);

                // 字段数据
                fillDimsData(data, saveComInfo, rowEntry.getValue());

                // 自定义列数据
                boolean isfillColsSuccess = fillColsData(data, saveComInfo, rowEntry.getValue());

                // 自定义数据数据为空，则不保存
                if (isfillColsSuccess) {
                    // An updated row whose columns are all empty is not saved, so its stored
                    // values stay as they were.
                    extendDatas.add(data);
                }
            }
        }
        // Currency handling runs over every collected row, new ones included.
        handleCurrency(saveComInfo, extendDatas.toArray(new DynamicObject[0]));
        // New rows come first, followed by the updated rows.
        return extendDatas;
    }

    /**
     * 删除数据
     * 根据模型、模板、维度信息删除数据
     */
    public int deleteDataBySaveInfo(EDSaveComInfo saveComInfo) {

        String extendEntity = getExtendEntity(saveComInfo);

        // The original process is read before it is replaced with its switched form below.
        String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());

        // Uses the unswitched process, so relation processes still get the parent-prefixed org.
        String ownedOrg = getOwnedOrg(saveComInfo);

        // 锁定模型、模板、组织
        QFilter qFilter = new QFilter("modelnumber", QCP.equals, saveComInfo.getShowNumber())
                .and("datamodel", QCP.equals, saveComInfo.getDatamodel())
                .and("org", QCP.equals, ownedOrg);

        // 锁定剩余维度
        saveComInfo.getfixedDimension().put(DimTypesEnum.PROCESS.getNumber(), ExtDataQueryService.getSwitchProcess(process));
        // The put above writes the switched process into the caller's fixed-dimension map, and it
        // stays there after this call. Every fixed dimension except entity then narrows the
        // filter; entity is covered by the org condition.
        saveComInfo.getfixedDimension().forEach((number, value) -> {
            if (!DimTypesEnum.ENTITY.getNumber().equals(number))
                qFilter.and(SysDimensionEnum.getEnumByNumber(number).getSign(), QCP.equals, value);
        });
        // Runs in its own new transaction and returns the number of rows removed.
        return delete(extendEntity, new QFilter[]{qFilter});
    }

    /**
     * Deletes by primary key alone; saveComInfo only decides which table is used.
     */
    public int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo saveComInfo) {

        String extendEntity = getExtendEntity(saveComInfo);

        // 锁定id
        QFilter qFilter = new QFilter("id", QCP.in, pkIds);

        return delete(extendEntity, new QFilter[]{qFilter});
    }

    private String getExtendEntity(EDSaveComInfo saveComInfo) {
        String extendEntity = null;
        // Any group type other than COMMON, null included, selects the business table.
        if (ExtendDimGroupType.COMMON.getIndex().equals(saveComInfo.getGrouptype())) {
            extendEntity = "bcm_extenddata";
        } else {
            extendEntity = "bcm_extenddata_bus";
        }
        return extendEntity;
    }

    /**
     * 使用模型、模板、维度信息确定org
     */
    public static String getOwnedOrg(EDSaveComInfo saveComInfo) {
        String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());

        String org = saveComInfo.getfixedDimension().get(DimTypesEnum.ENTITY.getNumber());

        String errorMessage = "org is can not be Entity!";

        // The literal dimension name "Entity" is rejected as an org value.
        if ("Entity".equals(org)) {
            throw new EDSaveException(errorMessage);
        }

        // An org that already contains "_" is treated as already prefixed. For example, org "B"
        // with parent "A" becomes "A_B".
        if (OrgRelaProcessMembPool.isRelaProcess(process) && !org.contains("_")) {
            // A parent org supplied by the caller is used without a lookup.
            if (saveComInfo.getParentOrg() != null) return saveComInfo.getParentOrg() + "_" + org;
            // Otherwise the parent is looked up in the model's org tree.
            String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(saveComInfo.getModelNum(), org);
            org = parentOrgBaseNumber + "_" + org;
        }

        return org;
    }


    /**
     * 获取写入固定维度的值
     */
    private void fillFixedDimensionData(DynamicObject data, EDSaveComInfo saveComInfo) {
        saveComInfo.getfixedDimension().forEach((number, value) -> {
            String sign = SysDimensionEnum.getEnumByNumber(number).getSign();
            // Process is stored in its switched form, the same form the delete filter compares
            // against.
            if (SysDimensionEnum.Process == SysDimensionEnum.getEnumByNumber(number)) {
                data.set(sign, ExtDataQueryService.getSwitchProcess(value));
            } else if (!DimTypesEnum.ENTITY.getNumber().equals(number) || !saveComInfo.isKeepEntity()) {
                data.set(sign, value);
            }
        });
    }

    /**
     * 获取字段值
     */
    private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
        Object[] values = saveComInfo.getValue().get(valueIndex);
        fillDimsData(data, saveComInfo, values);
    }

    /**
     * 获取字段值
     */
    private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {
        // With no dimensions, no field is touched.
        if (saveComInfo.getDims() == null || saveComInfo.getDims().length == 0) {
            return;
        }

        Map<String, String> fieldMapped = saveComInfo.getFieldMappedForDims(saveComInfo.getDims());
        // Dimension values follow the custom columns in the row. With 3 columns and 2 dimensions,
        // they are values[3] and values[4].
        int i = saveComInfo.getCols().length;

        // A row that holds only column values leaves the dimension fields unchanged.
        if (i >= values.length) {
            return;
        }

        for (Map.Entry<String, String> entry : fieldMapped.entrySet()) {

            // Values are assigned in the iteration order of fieldMapped.
            data.set(entry.getValue(), values[i++]);
        }
    }

    /**
     * 获取写入自定义维度的值
     */
    private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
        Object[] values = saveComInfo.getValue().get(valueIndex);
        boolean fillSuccess = fillColsData(data, saveComInfo, values);
        return fillSuccess;
    }

    private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {

        //fillSuccess 默认为false  直到cols的值不为空时修改为true 时返回
        boolean fillSuccess = Boolean.FALSE;

        // With no columns the result is false, so the caller drops the row.
        if (saveComInfo.getCols() == null || saveComInfo.getCols().length == 0) {
            return fillSuccess;
        }

        Map<String, String> fieldMapped = saveComInfo.getFieldMappedForCols(saveComInfo.getCols());

        // Custom column values start at index 0 of the row.
        int i = 0;
        for (Map.Entry<String, String> entry : fieldMapped.entrySet()) {
            Object value = values[i++];
            // 日期字段如果是整数的话要置空
            if (entry.getValue().contains("dateext") && value instanceof Integer) {
                // An Integer in a date-extension field is stored as null, so it does not count as
                // content.
                value = null;
            }
            // Null and empty strings do not count, but a value such as "0" does.
            if (value != null) {
                if (StringUtils.isNotEmpty(value.toString())) {
                    fillSuccess = Boolean.TRUE;
                }
            }
            // Empty values are still written, so an update clears those fields.
            data.set(entry.getValue(), value);
        }
        return fillSuccess;
    }

    /**
     * 保存数据
     */
    private void save(String extendEntity, DynamicObject[] extendDatas) {
        // requiresNew keeps this write apart from any caller transaction, so a failure rolls back
        // only this batch.
        try (TXHandle th = TX.requiresNew()) {
            try {
                // The entity type is taken from a new empty object of the chosen entity.
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(), extendDatas);
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data Save Error.";
                logger.error(message, e);
                // The rethrown error carries the joined lines produced by ThrowableHelper from the
                // cause.
                throw new EDSaveException(new ErrorCode("", String.join("\n", ThrowableHelper.generatekernelMessage(e, 2))));
            }
        }
    }

    /**
     * 处理货币
     */
    public static void handleCurrency(EDSaveComInfo saveComInfo, DynamicObject[] extendDatas) {
        // Skips the member lookup when there is nothing to convert.
        if (extendDatas == null || extendDatas.length == 0) {
            return;
        }
        // Looks up the extension members for every custom column in this group.
        Map<String, DynamicObject> dataAndTypes =
                ExtDimensionHelper.getExtMemberByNumbers(saveComInfo.getModelId(), saveComInfo.getExtGroup(), Arrays.asList(saveComInfo.getCols()));
        // Only members whose data type is currency or default take part in conversion.
        Set<String> cols = dataAndTypes.values().stream()
                .filter(s -> DataTypeEnum.CURRENCY.getOIndex().equals(s.getString("datatype")) || DataTypeEnum.DEFAULT.getOIndex().equals(s.getString("datatype")))
                .map(v -> v.getString("number"))
                .collect(Collectors.toSet());
        Map<String, String> mappedCols = saveComInfo.getFieldMappedForCols(cols.toArray(new String[0]));
        String modelNum = saveComInfo.getModelNum();
        // ConvertUtil receives the mapped field names, not the member numbers.
        ConvertUtil.handleCurrency(modelNum, extendDatas, Sets.newHashSet(mappedCols.values()));

    }

    /**
     * Unlike save, the rethrown error carries only a fixed message; the cause is only logged.
     */
    private int delete(String extendEntity, QFilter[] qFilter) {
        try (TXHandle th = TX.requiresNew()) {
            try {
                return BusinessDataWriter.delete(extendEntity, qFilter);
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data Delete Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", "Extend Data Delete Error."));
            }
        }
    }

    /**
     * delParms.p1 holds the ids of the rows to delete before the batch is inserted.
     */
    public void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        // 扩展表实体
        String extendEntity = getExtendEntity(saveCommand);

        // 要删除的数据
        QFilter qFilter = new QFilter("id", QCP.in, delParms.p1);

        // This map belongs to saveCommand and is changed below.
        Map<Long, Object[]> updateValues = saveCommand.getUpdateValues();

        // An update aimed at a row that is about to be deleted would find nothing to load, so its
        // values are appended to the caller's new-row list.
        for (Map.Entry<Long, Object[]> entry : updateValues.entrySet()) {
            if (delParms.p1.contains(entry.getKey())) {
                saveCommand.getValue().add(entry.getValue());
            }
        }
        // Removing these ids stops prepareSaveData from reloading rows that are about to be
        // deleted.
        updateValues.keySet().removeAll(delParms.p1);
        // 生成id
        long[] ids = GlobalIdUtil.genGlobalLongIds(saveCommand.getValue().size());

        // 当前数据作为批数据，先删后插
        List<DynamicObject> extendDatas = prepareSaveData(saveCommand, extendEntity, ids);

        // Rows are built before the transaction opens; the delete and the save then commit or roll
        // back together.
        try (TXHandle th = TX.requiresNew()) {
            try {
                // The delete runs first, so inserted rows are never caught by the id filter.
                BusinessDataWriter.delete(extendEntity, qFilter.toArray());
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(), extendDatas.toArray());
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data delAndSave Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", "Extend Data delAndSave Error."));
            }
        }
    }
}
