/*
 * Converts the data of custom (extended) models for an organization from a source currency into a
 * target currency and stores the converted rows. The two entry points walk the organization tree
 * and build ExtConvertBaseUnit tasks, each holding an org, a process, a source and target currency
 * and a list of extended models. convertExtModel then runs one executeConvertExtendModel task per
 * unit and model on a thread pool, collects the returned rows and, in a new transaction, deletes
 * the old IRpt target rows before saving. Rates, the standard plan's audit trail and per-model
 * field metadata are read through caches, and the clear methods invalidate those entries so they
 * must be called when the underlying settings change. convertIntrMergeData is a separate path that
 * converts an intercompany template's merge-node data and replaces its target-currency rows.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.extend.ExtConvertBaseUnit;
import kd.fi.bcm.business.convert.extend.ExtConvertUnitsUtil;
import kd.fi.bcm.business.convert.extend.ExtendDataModelInfo;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自定义数据折算辅助类
 */
public class ExtConvertServiceHelper {
    /**
     * Prefix shared by the ThreadCache keys of getConvertExtModels and by the common-cache key of
     * generateExtDataInfo; clearExtModelCache rebuilds the same key from it, so both sides change
     * together if it is edited.
     */
    private static final String PREFIX = "extConvert";

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ExtConvertServiceHelper.class);

    /**
     * A single parser instance shared by every call to formatData.
     */
    private static final ExpressParser parser = new ExpressParser();

    // 自定义模型折算
    public static ResultBox convertExtModels(ExecuteContext ctx, boolean isExecChildNode) {
        ResultBox result = ResultBox.of();
        Long modelId = ctx.getModel().getId();
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // The member numbered "Entity" is treated as the tree root: nothing is converted for it
        // and an empty, non-error result is returned.
        if ("Entity".equals(orgNode.getNumber())) {
            return result;
        }
        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem year = ctx.getFy();
        SimpleItem period = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();
        Pair<Long, String> sourceCurrencyPair = cvtPaths.get(0);
        String sourceCurrency = sourceCurrencyPair.p2;
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;

        // 根据所有下级组织币种，生成所有折算任务
        List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
        // All tasks share this one BaseData, so every unit converts the same model, scenario, year
        // and period.
        BaseData baseData = new BaseData(model.getId(), scenario, year, period);
        // 叶子节点，直接生成任务
        if (orgNode.isLeaf()) {
            // 返回所有要折算的自定义报表
            List<SimpleVo> extModels = getConvertExtModels(modelId);
            ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt", sourceCurrency, targetCurrency, extModels);
            baseUnits.add(baseUnit);
        } else {
            // 非叶子节点
            // 为下级组织生成折算任务
            if (isExecChildNode) {
                // Only descendants that are effective for this scenario, year and period and whose
                // own currency differs from targetCurrency come back; each child's currency
                // becomes its source, so a USD child under a CNY target yields a USD -> CNY task.
                Map<String, String> canCvtOrgAndECMap = getCanCvtOrgAndECMap(model, scenario, year, period, org, targetCurrency, true); // 获取所有下级的组织和对应币种
                List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);
                for (Entry<String, String> entry : canCvtOrgAndECMap.entrySet()) {
                    String orgEc = entry.getValue(); // 原币
                    IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(model.getNumber(), entry.getKey());
                    ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgTreeNode), "ERpt", orgEc, targetCurrency, partMergeExtModels);
                    baseUnits.add(baseUnit);
                }
            }
            // 发起组织自身不参与合并的自定义模型
            List<SimpleVo> notPartMergeExtModels = getConvertExtModels(modelId, false);
            ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt", sourceCurrency, targetCurrency, notPartMergeExtModels);
            baseUnits.add(baseUnit);
            // 发起组织自身参与合并的自定义模型，取RAdj过程数据
            List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);
            ExtConvertBaseUnit onebaseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "RAdj", sourceCurrency, targetCurrency, partMergeExtModels);
            baseUnits.add(onebaseUnit);
        }
        return convertExtModel(baseUnits);
    }

    /**
     * 合并节点下级组织及合并组织的自定义模型折算
     *
     * @param ctx
     * @return
     */
    public static ResultBox convertExtModelsForMerge(ExecuteContext ctx) {
        ResultBox result = ResultBox.of();
        Long modelId = ctx.getModel().getId();
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if ("Entity".equals(orgNode.getNumber())) {
            return result;
        }
        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem year = ctx.getFy();
        SimpleItem period = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();

        List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
        BaseData baseData = new BaseData(model.getId(), scenario, year, period);
        if (!orgNode.isLeaf()) {
            String targetCurrency = orgNode.getCurrency();
            // The boolean picks which child list getAllChildren returns; true feeds the ERpt loop
            // below and false feeds the RAdj loop.
            Map<String, String> canCvtLeafOrgAndECMap = getCanCvtOrgAndECMap(model, scenario, year, period, org, targetCurrency, true);
            Map<String, String> canCvtMergeOrgAndECMap = getCanCvtOrgAndECMap(model, scenario, year, period, org, targetCurrency, false);

            List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);
            //子节点数据作为折算源
            for (Entry<String, String> entry : canCvtLeafOrgAndECMap.entrySet()) {
                String orgNumber = entry.getKey();
                String orgEc = entry.getValue(); // 原币
                IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(model.getNumber(), entry.getKey());
                SimpleVo orgSimpleItem = SimpleVo.newOne(orgNumber, orgTreeNode.getId());
                ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, orgSimpleItem, "ERpt", orgEc, targetCurrency, partMergeExtModels);
                baseUnits.add(baseUnit);
            }
            //合并节点数据作为折算源
            for (Entry<String, String> entry : canCvtMergeOrgAndECMap.entrySet()) {
                String orgNumber = entry.getKey();
                String orgEc = entry.getValue(); // 原币
                IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(model.getNumber(), entry.getKey());
                SimpleVo orgSimpleItem = SimpleVo.newOne(orgNumber, orgTreeNode.getId());
                ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, orgSimpleItem, "RAdj", orgEc, targetCurrency, partMergeExtModels);
                baseUnits.add(baseUnit);
            }
        }
        // An exception from conversion is logged with the org number and returned as an error
        // message so the merge flow decides how to react.
        try {
            ResultBox cvtResult = convertExtModel(baseUnits);
            if (cvtResult.isError()) {
                result.addError(cvtResult.getMessageText());
            }
        } catch (Exception e) {
            log.error(String.format("%s ExtCvtForMerge error:", org.getNumber()), e);
            result.addError(e.getMessage());
        }
        return result;
    }

    /**
     * 获取标准折算方案的折算后审计追踪，未设置时为空串
     *
     * @param modelId
     */
    private static String findStandardCvtPlanAuditTrail(long modelId) {
        // Cached in the common cache per model id, using the formula of scheme id 0L; a null audit
        // trail is stored as "", so the unset case is cached too and later read by
        // executeConvertExtendModel as flat-turn conversion.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("CvtAfterAuditTrail" + modelId, () -> {
            BaseConvertFormula baseConvertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
            return baseConvertFormula.getConvertAudittrial() == null ? "" : baseConvertFormula.getConvertAudittrial();
        });
    }

    /**
     * Drops the cached audit trail so the next read reloads it; without this a changed standard
     * plan would keep using the old value.
     */
    public static void clearStandardCvtPlanAuditTrail(long modelId) {
        CacheGenFactory.getCommonCache().invalidateByKey("CvtAfterAuditTrail" + modelId);
    }

    /**
     * Returns org number -> currency for descendants of org that need conversion into
     * targetCurrency. Only the key set of the effective-org map is used, as the set of org numbers
     * allowed to convert. isLeaf selects argument 2 or 1 for getAllChildren.
     */
    public static Map<String, String> getCanCvtOrgAndECMap(SimpleItem model, SimpleItem scene, SimpleItem year, SimpleItem period, SimpleItem org, String targetCurrency, boolean isLeaf) {
        Long modelId = model.getId();
        Long orgId = org.getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // 判断是否有授权
        Map<String, List<Long>> effectiveOrg = InvestServiceHelper.queryEffectiveOrgMapCache(modelId, scene.getId(), year.getId(), period.getId(), org.getId());

        return getAllOrgNums(orgNode.getAllChildren(isLeaf ? 2 : 1), targetCurrency, effectiveOrg.keySet());
    }

    /**
     * 获取组织与对应的原币
     *
     * @param allLeafChildren
     * @param targetCurrency
     * @return 组织 - 原币
     */
    private static Map<String, String> getAllOrgNums(List<IDNumberTreeNode> allLeafChildren, String targetCurrency, Set<String> effectiveOrg) {
        // Example: target CNY with children A (USD, effective), B (CNY, effective) and C (HKD, not
        // effective) gives {A=USD}; B needs no conversion and C is not authorized. A repeated
        // number keeps the last currency seen.
        Map<String, String> orgCurrencyMap = new HashMap<>(16);
        for (IDNumberTreeNode idNumberTreeNode : allLeafChildren) {
            // 处理目标币和原币相等的情况， 不触发折算
            String number = idNumberTreeNode.getNumber();
            if (!effectiveOrg.contains(number)) { // 没有授权的忽略折算
                continue;
            }
            if (Objects.equals(targetCurrency, idNumberTreeNode.getCurrency())) {
                continue;
            }
            orgCurrencyMap.put(number, idNumberTreeNode.getCurrency());
        }
        return orgCurrencyMap;
    }

    /**
     * 获取所有要折算的自定义报表
     *
     * @param modelId
     * @return
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId, boolean isPartMerge) {
        // Merge and non-merge lists use different keys, so both can be cached for the same model;
        // repeat calls with the same key reuse the cached list instead of querying again.
        String cacheKey = isPartMerge ? "partExtModels" : "notPartMergeExtModels";
        return (List<SimpleVo>) ThreadCache.get(PREFIX + modelId + cacheKey, () -> {
            // Keeps only enabled models marked for conversion whose group's merge-participation
            // flag equals isPartMerge and whose group type is not "3".
            QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1').and("isconvert", "=", '1')
                    .and("extendsgroup.isparticipmerge", "=", isPartMerge)
                    .and("extendsgroup.grouptype", "!=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel", "id,number,extendsgroup.number", qFilter.toArray());
            return collection.stream().map(s -> SimpleVo.newOne(s.getString("number"), s.getLong("id"))).collect(Collectors.toList());
        });
    }

    /**
     * 获取所有需要进行折算的模型
     *
     * @param modelId
     * @return
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId) {
        // Same filter as the overload above but with no condition on merge participation, cached
        // under its own key; used for leaf orgs, which convert every model from ERpt.
        return (List<SimpleVo>) ThreadCache.get(PREFIX + modelId + "allCvtExtModels", () -> {
            QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1').and("isconvert", "=", '1').and("extendsgroup.grouptype", "!=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel", "id,number,extendsgroup.number", qFilter.toArray());
            return collection.stream().map(s -> SimpleVo.newOne(s.getString("number"), s.getLong("id"))).collect(Collectors.toList());
        });
    }

    /**
     * 根据自定义模型生成结构提用ExtFieldEntry的信息
     *
     * @param extModel
     * @return
     */
    private static ExtendDataModelInfo generateExtDataInfo(ExtendsModel extModel) {
        // Built once per extended model id and kept in the common cache until clearExtModelCache
        // or clearExtGroupCache invalidates it, so later edits to the model's fields are not seen
        // before that.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(PREFIX + extModel.getId() + "ExtendDataModelInfo", () -> {
            ExtendDataModelInfo extendDataModelInfo = new ExtendDataModelInfo();
            String groupType = extModel.getExtendsGroupType();
            extendDataModelInfo.setGroupType(groupType);
            extendDataModelInfo.setGroupNumber(extModel.getExtendsGroupNumber());
            // 处理表名
            extendDataModelInfo.setDataTableEntity(ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus");
            // 处理字段
            Set<String> extFeilds = extModel.getExtFieldEntry().stream().map(s -> s.getExtField().getNumber()).collect(Collectors.toSet());
            Set<String> dimFeilds = extModel.getDimFieldEntry().stream().map(s -> s.getDimension().getNumber()).collect(Collectors.toSet());
            extendDataModelInfo.setExtendField(extFeilds);
            extendDataModelInfo.setOlapDimField(dimFeilds);
            // 字段转换
            ExtFieldMappedService mapService = new ExtFieldMappedService(extModel.getModelId(), extendDataModelInfo.getGroupNumber());
            extendDataModelInfo.setFieldMap(mapService.getColsFieldMapped(extendDataModelInfo.getExtendField().toArray(new String[]{})));
            extendDataModelInfo.setFieldDimMap(mapService.getDimsFieldMapped(extendDataModelInfo.getOlapDimField().toArray(new String[]{})));
            // Field -> rate type map; its keys decide which fields are converted, and its values
            // decide which rate each field uses.
            Map<String, String> cvtFieldToRateTypeMap = ExtDimensionHelper.getExtMemberForNumberType(extModel.getModelId(), extendDataModelInfo.getGroupNumber(), extendDataModelInfo.getExtendField());
            extendDataModelInfo.setCvtFieldToRateTypeMap(cvtFieldToRateTypeMap);
            return extendDataModelInfo;
        });
    }

    /**
     * 按照模型维度组织分组执行任务。通过线程池提交到后台执行
     *
     * @param extConvertBaseUnits
     * @return
     */
    public static ResultBox convertExtModel(List<ExtConvertBaseUnit> extConvertBaseUnits) {
        // Builds one task per valid unit and extended model, runs them all in parallel and saves
        // their combined rows together. Errors from missing rates, task failures and save failures
        // are collected in the returned box rather than thrown.
        List<Callable<ResultBox>> tasks = new ArrayList<>();
        ResultBox resultBox = ResultBox.of();
        ExtConvertUnitsUtil util = new ExtConvertUnitsUtil(extConvertBaseUnits);

        // The caller's list is replaced by the filtered one; util also keeps the base data, target
        // currency and model lookups used below and by clearTargetData.
        extConvertBaseUnits = util.getEffectiveExtConvertBaseUnit(); // 获取有效的折算任务
        for (ExtConvertBaseUnit unit : extConvertBaseUnits) {
            // 获取汇率schema
            ModelRate modelRate = ExchangeQueryHelper.getModeRate(util.getBaseData());
            RateSchema rateSchema = modelRate.getRateSchema(unit.getOrg().id);
            RateModel rateModel = rateSchema.getRateModelBySrcTgt(unit.getOrginCurrency(), unit.getTargetCurrency());
            // A missing rate adds an error and skips only this unit; other units still run and
            // their data is saved, so an error box can come with partly saved results.
            if (rateModel == RateModel.EMPTY_RATE_MODEL) {
                resultBox.addError(String.format(ResManager.loadKDString("组织 %1$s 在原币 %2$s -> 目标币 %3$s的汇率不存在，不执行折算，请查询“汇率管理”配置。",
                        "ExtConvertServiceHelper_3", "fi-bcm-business"),
                        unit.getOrg().number, unit.getOrginCurrency(), unit.getTargetCurrency()));
                continue;
            }
            // One task per extended model of the unit; each lambda captures this iteration's unit
            // and extendsModel.
            for (SimpleVo extModel : unit.getExtModels()) {
                ExtendsModel extendsModel = util.getExtModelById(extModel.id);
                tasks.add(() -> executeConvertExtendModel(unit.getBaseData(), unit.getOrg(), unit.getProcess(), unit.getOrginCurrency(), unit.getTargetCurrency(), extendsModel));
            }
        }

        if (tasks.size() > 0) {
            // 统计所有的结果，一次插入
            List<ResultBox> results = ThreadPoolService.runInConvertWaiting4Thread(tasks.toArray(new Callable[]{}));
            DynamicObjectCollection convertedData = new DynamicObjectCollection();
            DynamicObjectCollection convertedBusData = new DynamicObjectCollection();
            results.stream().forEach(s -> {
                if (s.isError()) {
                    resultBox.addError(s.getMessageText());
                } else {
                    // Only successful results carrying a Pair contribute.
                    // executeConvertExtendModel fills exactly one side, p1 for common-table rows
                    // and p2 for business-table rows, so the else-if covers both. Locked or empty
                    // tasks return null data and add nothing.
                    if (s.getData() != null && s.getData() instanceof Pair) {
                        Pair<DynamicObjectCollection, DynamicObjectCollection> data = (Pair<DynamicObjectCollection, DynamicObjectCollection>) s.getData();
                        if (data.p1 != null) {
                            convertedData.addAll(data.p1);
                        } else if (data.p2 != null) {
                            convertedBusData.addAll(data.p2);
                        }
                    }
                }
            });
            // A new, separate transaction makes the delete and both saves commit or roll back
            // together. A failure is rolled back, logged and reported in the box instead of
            // propagating.
            try (TXHandle tx = TX.requiresNew("insertExtConvertDataBatch")) {
                try {
                    // 保存前从数据库里清空数据
                    clearTargetData(util);
                    SaveServiceHelper.save(convertedData.toArray(new DynamicObject[]{}));
                    SaveServiceHelper.save(convertedBusData.toArray(new DynamicObject[]{}));
                } catch (Exception e) {
                    tx.markRollback();
                    log.error(String.format("%s ExtCvt error:", util.getBaseData()), e);
                    resultBox.addError(e.getMessage());
                }
            }
        }

        return resultBox;
    }

    /**
     * 清除目标数据
     */
    public static void clearTargetData(ExtConvertUnitsUtil util) {
        BaseData baseData = util.getBaseData();
        Map<SimpleVo, Collection<SimpleVo>> collectionMap = util.groupByExtModelOrgs();
        String targetCurrency = util.getTargetCurrency();
        Long modelId = baseData.getModel().id;
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);

        collectionMap.forEach((k, v) -> {
            ExtendsModel extendsModel = util.getExtModelById(k.id);
            Set<String> orgNums = v.stream().map(s -> s.number).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(orgNums)) {
                return;
            }
            // 条件值均以参数传入
            String orgPlaceholders = String.join(",", Collections.nCopies(orgNums.size(), "?"));
            String baseSql = new StringBuilder()
                    .append("delete from t_bcm_extenddata where fmodelnumber = ?")
                    .append(" and fextendsgroup = ?")
                    .append(" and fdatamodel = ?")
                    .append(" and forg in  ( ").append(orgPlaceholders).append(" ) ")
                    .append("and fscene = ?")
                    .append(" and fyear = ?")
                    .append(" and fperiod = ?")
                    .append(" and fprocess = ?")
                    .append(" and fcurrency = ?")
                    .toString();

            String baseBusSql = new StringBuilder()
                    .append("delete from t_bcm_extenddata_bus where fmodelnumber = ?")
                    .append(" and fextendsgroup = ?")
                    .append(" and fdatamodel = ?")
                    .append(" and forg in  ( ").append(orgPlaceholders).append(" ) ")
                    .append("and fscene = ?")
                    .append(" and fyear = ?")
                    .append(" and fperiod = ?")
                    .append(" and fprocess = ?")
                    .append(" and fcurrency = ?")
                    .toString();

            // The parameter order must match the placeholders above: model show number, group,
            // data model, each org, scene, year, period, process, currency. A new SQL condition
            // needs its value inserted at the same position.
            List<Object> params = new ArrayList<>();
            params.add(modelShowNumber);
            params.add(extendsModel.getExtendsGroupNumber());
            params.add(k.number);
            params.addAll(orgNums);
            params.add(baseData.getScene().number);
            params.add(baseData.getYear().number);
            params.add(baseData.getPeriod().number);
            // Fixed to IRpt because executeConvertExtendModel always writes converted rows with
            // process IRpt, whatever process the source came from.
            params.add("IRpt");
            params.add(targetCurrency);
            // 根据维度类型 选择sql
            if (ExtendDimGroupType.COMMON.getIndex().equals(extendsModel.getExtendsGroupType())) {
                DB.execute(DBRoute.of("bcm"), baseSql, params.toArray());
            } else {
                DB.execute(DBRoute.of("bcm"), baseBusSql, params.toArray());
            }
        });
    }

    /**
     * 执行自定义模型的折算
     *
     * @param baseData
     * @param org
     * @param orginCurrency
     * @param extendsModel
     * @return
     */
    public static ResultBox executeConvertExtendModel(BaseData baseData, SimpleVo org, String process, String orginCurrency, String targetCurrency, ExtendsModel extendsModel) {
        Long modelId = baseData.getModel().id;
        Long sceneId = baseData.getScene().id;
        Long fyId = baseData.getYear().id;
        Long periodId = baseData.getPeriod().id;
        Long extModelId = extendsModel.getId();
        String extModelNum = extendsModel.getNumber();
        ResultBox resultBox = ResultBox.of();
        // 判断是否锁定, 只按目标币种判断
        IDNumberTreeNode targetCurrencyNode = MemberReader.findCurrencyMemberByNum(baseData.getModel().number, targetCurrency);
        // The lock is checked only against the target currency member; a locked target returns an
        // empty result with no error, so the task is silently skipped.
        boolean locked = ExtDataLockServiceHelper.isLocked(modelId, extModelId, org.id, sceneId, fyId, periodId, targetCurrencyNode.getId());
        if (locked) {
            // 已锁定 直接跳过
            return resultBox;
        }

        // 获取汇率schema
        ModelRate modelRate = ExchangeQueryHelper.getModeRate(baseData);
        RateSchema rateSchema = modelRate.getRateSchema(org.id);
        RateModel rateModel = rateSchema.getRateModelBySrcTgt(orginCurrency, targetCurrency);

        // 根据自定义模型生成需要转换的字段结构
        ExtendDataModelInfo extendDataModelInfo = generateExtDataInfo(extendsModel);
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        String extendGroupNumber = extendDataModelInfo.getGroupNumber();
        String extendModelNumber = extModelNum;
        String targetAuditTrail = findStandardCvtPlanAuditTrail(modelId);
        // 判断是不是流转方案
        boolean isFlatTurn = StringUtil.isEmptyString(targetAuditTrail);
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelShowNumber, extendGroupNumber, extendModelNumber);
        edQueryComInfo.addDimFilter("Entity", org.number);
        edQueryComInfo.addDimFilter("Scenario", baseData.getScene().number);
        edQueryComInfo.addDimFilter("Year", baseData.getYear().number);
        edQueryComInfo.addDimFilter("Period", baseData.getPeriod().number);

        // 流转方案时，原币取IRpt和RAdj过程数据
        if ("ERpt".equals(process) && isFlatTurn) {
            edQueryComInfo.addDimFilter("Process", new String[]{"IRpt", "RAdj"});
        } else {
            edQueryComInfo.addDimFilter("Process", process);
        }
        // 非流转方案时过滤ATTotal值
        if (!isFlatTurn) {
            edQueryComInfo.addDimFilter("AuditTrail", "ATTotal");
        }
        edQueryComInfo.addDimFilter("Currency", orginCurrency);

        // 维度列表都需要获取
        Set<String> olapDimField = new HashSet<>(extendDataModelInfo.getOlapDimField());
        // Flat-turn keeps each row's own AuditTrail member, so that dimension is selected even
        // when the model does not list it, and the original data is queried.
        if (isFlatTurn) {
            // 流转方案折算，需查询审计追踪维度及原始数据
            if (!extendDataModelInfo.getOlapDimField().contains(DimTypesEnum.AUDITTRIAL.getNumber())) {
                olapDimField.add(DimTypesEnum.AUDITTRIAL.getNumber());
            }
            edQueryComInfo.setQueryOriData(true);
        }
        edQueryComInfo.setDimselects(olapDimField.toArray(new String[]{}));
        edQueryComInfo.setExtselects(extendDataModelInfo.getExtendField().toArray(new String[]{}));
        edQueryComInfo.setNeedSum(true);
        // 查询
        try (EDResultSet sourceEDSet = ExtDataServiceHelper.queryData(edQueryComInfo)) {
            EDRow[] rows = sourceEDSet.getRows();
            if (rows.length > 0) {
                DynamicObjectCollection cvtDataResult = new DynamicObjectCollection();
                // 需要折算的字段id - 折算方式
                Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();
                // p1值为乘法还是除法：true为乘法
                // p2值为汇率
                Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap = getCvtExtFieldRateMapPair(extModelId, cvtFieldToRateTypeMap, rateModel);
                Set<String> cvtFieldSet = cvtFieldToRateTypeMap.keySet();
                // Ids are allocated in one batch, one per row; the sid reuses the same id with a
                // "TRA_" prefix.
                long[] idArray = GlobalIdUtil.genGlobalLongIds(rows.length);
                for (int i = 0; i < rows.length; i++) {
                    DynamicObject cvtData = BusinessDataServiceHelper.newDynamicObject(extendDataModelInfo.getDataTableEntity());
                    EDRow row = rows[i];
                    // 组装成数据中心的格式
                    cvtData.set("modelnumber", modelShowNumber);
                    cvtData.set("datamodel", extendModelNumber);
                    cvtData.set("extendsgroup", extendGroupNumber);
                    cvtData.set("id", idArray[i]);
                    // 自定义sid
                    cvtData.set("sid", "TRA_" + idArray[i]);
                    cvtData.set("org", org.number);
                    cvtData.set("entity", org.number);
                    cvtData.set("scenario", baseData.getScene().number);
                    cvtData.set("year", baseData.getYear().number);
                    cvtData.set("period", baseData.getPeriod().number);
                    // Converted rows always land in process IRpt and the target currency;
                    // clearTargetData deletes on exactly these values before the save.
                    cvtData.set("process", "IRpt");
                    // 流转方案写入AuditTrail的值为原值
                    cvtData.set("auditTrail", isFlatTurn ? row.getString("AuditTrail") : targetAuditTrail);
                    cvtData.set("currency", targetCurrency);

                    Map<String, String> fieldMappedForCols = extendDataModelInfo.getFieldMap(); // 表字段映射
                    fieldMappedForCols.forEach((key, value) -> {
                        // Fields in the rate map are converted; all other mapped fields are copied
                        // with their original values.
                        if (cvtFieldSet.contains(key)) {
                            Pair<Boolean, BigDecimal> ratePair = cvtExtFieldRateMap.get(key);
                            BigDecimal data = row.getBigDecimal(key);
                            // 跳过计算
                            if (Objects.isNull(data) || BigDecimal.ZERO.compareTo(data) == 0 || BigDecimal.ZERO.compareTo(ratePair.p2) == 0) {
                                return;
                            }
                            // Decimal places are resolved per row and field from the cube,
                            // scenario, target currency and the row's Account member.
                            Integer scale = ConvertUtil.getCurrencyScale(baseData.getCube(), baseData.getScene().number, targetCurrency, row.getString(DimTypesEnum.ACCOUNT.getNumber()));
                            // Example: 100 with a multiply rate of 7.1 gives 710.0; with a divide
                            // rate of 8 it gives 12.500000000000000 (15 decimals, half-up) before
                            // the currency scale is applied.
                            BigDecimal realvalue = ratePair.p1 ? data.multiply(ratePair.p2) : data.divide(ratePair.p2, 15, RoundingMode.HALF_UP);
                            cvtData.set(value, CurrencyScaleHandler.handleByScaleEnum(realvalue, scale));
                        } else {
                            cvtData.set(value, row.getOriginalValue(key));
                        }
                    });

                    // 维度字段
                    Map<String, String> fieldMapForDims = extendDataModelInfo.getFieldDimMap();
                    // Dimension columns are copied unchanged from the source row.
                    fieldMapForDims.forEach((key, value) -> {
                        cvtData.set(value, row.getOriginalValue(key));
                    });
                    cvtDataResult.add(cvtData);
                }
                if (cvtDataResult.size() > 0) {
                    // The table entity chosen in generateExtDataInfo decides which side of the
                    // Pair holds the rows, which convertExtModel relies on when it splits them for
                    // saving.
                    if (extendDataModelInfo.getDataTableEntity().equals("bcm_extenddata")) {
                        resultBox.setData(new Pair<>(cvtDataResult, null));
                    } else {
                        resultBox.setData(new Pair<>(null, cvtDataResult));
                    }
                }
            }
        }
        return resultBox;
    }

    /**
     * 获取指定币种对应的汇率
     *
     * @param extModelId
     * @param cvtFieldToRateTypeMap
     * @param rateModel
     * @return
     */
    private static Map<String, Pair<Boolean, BigDecimal>> getCvtExtFieldRateMapPair(long extModelId, Map<String, String> cvtFieldToRateTypeMap, RateModel rateModel) {
        return (Map<String, Pair<Boolean, BigDecimal>>) ThreadCache.get("ExtFieldToRateMapPair" + extModelId + rateModel.getTag(), () -> {
            Map<String, Pair<Boolean, BigDecimal>> fieldToRateMap = new HashMap<>(cvtFieldToRateTypeMap.size());
            for (Entry<String, String> entry : cvtFieldToRateTypeMap.entrySet()) {
                String field = entry.getKey();
                String rateType = entry.getValue();
                BigDecimal rate = BigDecimal.ZERO;
                if (ExchangeEnum.TERMINAL.getOIndex().equals(rateType)) {
                    rate = rateModel.getPeriodendRate();
                } else if (ExchangeEnum.AVERAGE.getOIndex().equals(rateType)) {
                    rate = rateModel.getAverageRate();
                } else if (ExchangeEnum.ONE.getOIndex().equals(rateType)) {
                    rate = BigDecimal.ONE;
                }
                fieldToRateMap.put(field, Pair.onePair(rateModel.isMultiply(), rate));
            }
            return fieldToRateMap;
        });
    }

    /**
     * 转化合并数据的存储，参与自定义折算
     *
     * @param srcCurrency
     * @param targetCurrency
     * @param param
     */
    public static void convertIntrMergeData(Pair<Long, String> srcCurrency, Pair<Long, String> targetCurrency, IntrMergeParam param) {
        BaseData baseData = new BaseData(param.getModel().p1, param.getScenario(), param.getYear(), param.getPeriod());
        RateModel rateModel = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(param.getEntity().p2, param.getEntity().p1), srcCurrency.p2, targetCurrency.p2);
        // A null or empty rate model is logged with the full context and then reported to the user
        // through the thrown exception.
        if (rateModel == null || RateModel.EMPTY_RATE_MODEL == rateModel) {
            log.error(String.format("找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s"
                    , param.getModel().p2, param.getScenario().p2, param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
            throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s",
                    "ExtConvertServiceHelper_1", "fi-bcm-business"), param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
        }
        // 模板信息 获取模板自定义设置的合并节点
        DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId());
        String mergeExtNum = templateInfo.getString("mergenode.number");
        long mergeExtModelId = templateInfo.getLong("mergenode.id");

        // 查询原币合并数据
        DynamicObjectCollection srcDyns = QueryIntrDataHelper.queryMergeData(param.getModel().p2, mergeExtNum, param.getEntity().p2, param.getScenario().p2,
                param.getYear().p2, param.getPeriod().p2, srcCurrency.p2);
        if (srcDyns == null || srcDyns.size() == 0) {
            return;
        }
        // Every field of the bcm_extenddata_bus entity is visited, so the target copies all source
        // values except the converted fields and Currency.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        // 数据 折算
        ExtendsModel extendsModel = new ExtendsModel(mergeExtModelId);
        ExtendDataModelInfo extendDataModelInfo = generateExtDataInfo(extendsModel);
        // 需要折算的字段id - 折算方式
        Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();
        // p1值为乘法还是除法：true为乘法
        // p2值为汇率
        Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap = getCvtExtFieldRateMapPair(mergeExtModelId, cvtFieldToRateTypeMap, rateModel);
        // 表字段 -> 自定义字段编码
        Map<String, String> mappedNumMap = cvtFieldToRateTypeMap.keySet().stream()
                .collect(Collectors.toMap(k -> extendDataModelInfo.getFieldMap().get(k), v -> v, (e, e2) -> e));
        // 目标币种数据
        List<DynamicObject> targetDyns = new ArrayList<>(srcDyns.size());
        for (DynamicObject srcDyn : srcDyns) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
            for (String field : fields) {
                // 是自定义字段且不为最终值
                if (mappedNumMap.containsKey(field) && mappedNumMap.get(field) != null) {
                    // Fields whose rate type is NONE fall through and are copied unchanged.
                    if (!ExchangeEnum.NONE.getOIndex().equals(cvtFieldToRateTypeMap.get(mappedNumMap.get(field)))) {
                        String fieldNum = mappedNumMap.get(field);
                        Pair<Boolean, BigDecimal> rate = cvtExtFieldRateMap.get(fieldNum);
                        // 跳过计算
                        BigDecimal data = srcDyn.getBigDecimal(field);
                        // Same skip rule as the normal path: a null or zero value, or a zero rate,
                        // leaves the field unset.
                        if (Objects.isNull(data) || BigDecimal.ZERO.compareTo(data) == 0 || BigDecimal.ZERO.compareTo(rate.p2) == 0) {
                            continue;
                        }
                        // Only division is rounded here, to 15 decimals half-up; no currency scale
                        // is applied, so 100 divided by 8 is stored as 12.500000000000000.
                        obj.set(field, rate.p1 ? srcDyn.getBigDecimal(field).multiply(rate.p2) : srcDyn.getBigDecimal(field).divide(rate.p2, 15, RoundingMode.HALF_UP));
                        continue;
                    }
                }
                // Currency is matched case-insensitively and replaced with the target currency
                // number; every other field is copied as is.
                if ("Currency".equalsIgnoreCase(field)) {
                    obj.set(field, targetCurrency.p2);
                } else {
                    obj.set(field, srcDyn.get(field));
                }
            }
            targetDyns.add(obj);
        }
        // 清空折算目标数据，插入新数据
        try (TXHandle tx = TX.required()){
            try {
                IntrReportHelper.deleteExtData(param.getModel().p2, param.getEntity().p2, param.getScenario().p2,
                        param.getYear().p2, param.getPeriod().p2, targetCurrency.p2, mergeExtNum);
                SaveServiceHelper.save(targetDyns.toArray(new DynamicObject[]{}));
            } catch (Throwable t) {
                tx.markRollback();
                log.error("--内部交易合并节点折算出现问题--:\n" + ThrowableHelper.toString(t));
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
            }
        }
    }

    /**
     * 根据公式设置的保留小数位数，保留小数位数
     *
     * @param intrField
     * @param result
     * @return
     */
    private static BigDecimal formatData(IntrField intrField, BigDecimal result) {
        if (StringUtils.isBlank(intrField.getFormula())) {
            return result;
        }
        EncoderService coder = new EncoderService();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(intrField.getFormula(), coder);
            IFormula formula = pair.p2.get(pair.p2.size() - 1);
            if (!(formula instanceof ROUNDFormula)) {
                return result;
            }
            ROUNDFormula roundFormula = (ROUNDFormula) formula;
            int round = Integer.parseInt(roundFormula.getParamList().get(1).getParam().toString());
            return result.setScale(round, RoundingMode.HALF_UP);
        } catch (Exception e) {
            log.error("内部交易底稿折算，解释公式保留小数位数发生异常。intrField：" + intrField + " 计算数值：" + result, e);
            return result;
        }
    }

    /**
     * Invalidates cached field metadata for every enabled, convertible model in the group whose
     * group type is not "3"; it should be called after the group's fields or mappings change so
     * that generateExtDataInfo rebuilds them.
     */
    public static void clearExtGroupCache(Long modelId, Long groupId) {
        QFBuilder qfBuilder = new QFBuilder("extendsgroup.id", "=", groupId);
        qfBuilder.add(new QFilter("isconvert", "=", '1'));
        qfBuilder.add(new QFilter("enable", "=", '1'));
        qfBuilder.add(new QFilter("extendsgroup.grouptype", "!=", "3"));
        DynamicObjectCollection extmodels = QueryServiceHelper.query("bcm_extendsmodel", "id", qfBuilder.toArray());
        extmodels.forEach(s -> {
            Long extModelId = s.getLong("id");
            clearExtModelCache(extModelId);
        });
    }

    public static void clearExtModelCache(Long extModelId) {
        // Starts-with matching on the key generateExtDataInfo writes; the literal after the id
        // keeps id 1 from matching the key of id 12.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(PREFIX + extModelId + "ExtendDataModelInfo");
    }
}
