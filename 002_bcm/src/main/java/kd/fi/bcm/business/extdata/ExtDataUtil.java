/*
 * Reads external data group settings for a model: the disabled groups as number-to-name pairs, the
 * structure numbers that take part in merging, and full ExtendsModel objects built from a group
 * header plus its field and dimension child rows. Each method runs its own query and shares no
 * state with the others. fixDims is a fixed list of dimension numbers built once when the class
 * loads.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 外部数据工具类
 */
public class ExtDataUtil {
    /**
     * Holds seven dimension numbers in the order added: Entity, Scenario, Year, Period, Currency,
     * Process, AuditTrail.
     */
    public final static List<String> fixDims = new ArrayList<>(5);

    static {
        fixDims.add(DimTypesEnum.ENTITY.getNumber());
        fixDims.add(DimTypesEnum.SCENARIO.getNumber());
        fixDims.add(DimTypesEnum.YEAR.getNumber());
        fixDims.add(DimTypesEnum.PERIOD.getNumber());
        fixDims.add(DimTypesEnum.CURRENCY.getNumber());
        fixDims.add(DimTypesEnum.PROCESS.getNumber());
        fixDims.add(DimTypesEnum.AUDITTRIAL.getNumber());
    }

    /**
     * 获取所有被停用的外部数据组集合
     */
    public static Map<String, String> getAllDisableEXTModel(long modelid) {
        Map<String, String> num2Names = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(modelid));
        // The query is limited only by model, so every group of the model is read.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_extendsmodel",
                "number,name,enable",
                qfBuilder.toArray());
        for (DynamicObject extModel : doc) {
            // The enable flag is checked here, not in the query; if a number repeats, the last row
            // read sets its name.
            if (!extModel.getBoolean("enable")) {
                num2Names.put(extModel.getString("number"), extModel.getString("name"));
            }
        }
        return num2Names;
    }

    /**
     * 获取所有外部数据组结构中合并报表参照的数据组组号
     */
    public static List<String> getExtInMergeGroups(long modelid) {
        List<String> extInMergeGroups = new ArrayList<>(16);
        QFilter modelQF = new QFilter("model.id", "=", modelid);
        // Structure rows are read for the model and tested one by one below.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend",
                "number,isparticipmerge",
                new QFilter[]{modelQF});
        for (DynamicObject extModel : doc) {
            // Rows with a false isparticipmerge flag are skipped; numbers keep query order and
            // repeats are not removed.
            if (extModel.getBoolean("isparticipmerge")) {
                extInMergeGroups.add(extModel.getString("number"));
            }
        }
        return extInMergeGroups;
    }

    /**
     * 外部数据组数据集初始化
     *
     * @param ids 外部数据组id集合
     * @return extendsModel
     */
    public static Map<Long, ExtendsModel> initExtendsModels(Set<Long> ids) {
        // Null or empty ids return an empty map without touching the database.
        if (CollectionUtils.isEmpty(ids)) {
            return new HashMap<>();
        }
        Map<Long, ExtendsModel> map = new HashMap<>(ids.size());
        // Header rows are loaded by id; an id with no stored row gets no entry in the result map.
        DynamicObject[] extendsmodels = BusinessDataServiceHelper.load(ids.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("bcm_extendsmodel"));

        // load外部数据子表数据
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,sequence,isnecessary,uniquecheck"
                , new QFilter[]{new QFilter("extmodelid", "in", ids)}, "sequence,extfield.number");
        // Field rows come back ordered by sequence and then field number, and dimension rows by
        // sequence alone.
        DynamicObject[] extmodeldim = BusinessDataServiceHelper.load("bcm_extmodeldim", "id,extmodelid,dimension,sequence,isnecessary,uniquecheck"
                , new QFilter[]{new QFilter("extmodelid", "in", ids)}, "sequence");

        //按数据组ID分组
        Map<Long, List<DynamicObject>> groupFields = Arrays.stream(extmodelfield).collect(Collectors.groupingBy(s -> s.getLong("extmodelid")));
        Map<Long, List<DynamicObject>> groupDims = Arrays.stream(extmodeldim).collect(Collectors.groupingBy(s -> s.getLong("extmodelid")));

        for (DynamicObject extendsmodel : extendsmodels) {
            ExtendsModel extendsModel = new ExtendsModel();
            Long extModelId = extendsmodel.getLong("id");
            // A group with no field or dimension rows gets an empty list, so initData never
            // receives null.
            extendsModel.initData(extendsmodel, groupFields.get(extModelId) == null ? Lists.newArrayList() : groupFields.get(extModelId),
                    groupDims.get(extModelId) == null ? Lists.newArrayList() : groupDims.get(extModelId));
            map.put(extModelId, extendsModel);
        }
        return map;
    }
}
