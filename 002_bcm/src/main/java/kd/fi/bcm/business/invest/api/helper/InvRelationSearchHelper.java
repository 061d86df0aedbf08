/*
 * Serves the investment ownership API and its settings pages. Two entry points each validate the
 * request through InvMsCheckHelper, run an existing business service, write an operation log and
 * turn any exception into a failed InvMsResult: one copies ownership settings from one scenario,
 * year and period to another, and one recalculates share ratios for an organization. The other
 * static methods turn effective-template rows into comma and at-sign separated config strings and
 * back. Parsed configs become deferred fill actions that are collected first and run later, once a
 * single query has loaded all referenced templates.
 */
package kd.fi.bcm.business.invest.api.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.dto.InvCopyRatioRelationDTO;
import kd.fi.bcm.business.invest.api.dto.InvMsResult;
import kd.fi.bcm.business.invest.api.dto.InvRecalculateRatioRelationDTO;
import kd.fi.bcm.business.invest.api.validator.InvMsCheckHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.function.VoidFunction;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description 投资系统层级接口相关辅助类
 */
public class InvRelationSearchHelper {

    /**
     * Shared by both API entry points to record an exception before it is turned into a failed
     * result.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvRelationSearchHelper.class);

    /**
     * 从其他期间复制出需要复制的数据，复制结构，复制静态投资关系
     *
     * @param dto 参数
     * @return 执行结果
     */
    public static InvMsResult copyFromAnotherPeriod(InvCopyRatioRelationDTO dto) {
        // Failures below, including validation errors thrown by the helpers, are caught at the end
        // and reported as a BUSINESS_EXCEPTION result carrying the exception message, so this
        // method returns rather than throws.
        try {
            // 1. 参数校验，返回报错信息
            Long modelId = dto.getModelId();
            Long scenarioId = dto.getScenarioId();
            Long periodId = dto.getPeriodId();
            Long yearId = dto.getYearId();
            Long tarSceneId = dto.getTarScenarioId();
            Long targetPeriodId = dto.getTargetPeriodId();
            Long tarYearId = dto.getTarYearId();

            // 1.1 先校验dto的格式相关参数及权限
            String menuName = ResManager.loadKDString("无【合并所有权设置】-【从其他期间复制】体系功能权限。", "InvRelationSearchHelper_1", "fi-bcm-business");
            // checkDto gets this function's permission item and message plus a callback that adds
            // business errors to a map keyed by request field name; a non-null result means the
            // request was rejected, and it is returned unchanged.
            InvMsResult invMsResult = InvMsCheckHelper.checkDto(dto, modelId, "4730fc9f000020ae", menuName, maps -> {
                if (Objects.isNull(maps)) {
                    return;
                }
                // 1.2 校验dto中业务数据相关参数是否存在
                if (Stream.of(modelId, scenarioId, periodId, tarSceneId, targetPeriodId).anyMatch(Objects::isNull)) {

                    // The period checks below use these ids directly (contains, equals), so when
                    // one is null they are skipped and no message is added here.
                    return;
                }

                // 1.2.1 源期间校验
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenarioId);
                String sceneNumber = sceneMember.getNumber();
                // Loads the periods that apply to the source scenario, looked up by its number; a
                // scenario with no entry yields an empty list, so any period then fails the check.
                List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(sceneNumber))
                        .getOrDefault(sceneNumber, Collections.emptyList());
                if (!periodIds.contains(periodId)) {
                    String msg = String.format(ResManager.loadKDString("源期间%1$s不存在于“源情景%2$s”的适用期间。",
                            "InvRelationSearchHelper_2", "fi-bcm-business"), periodId, scenarioId);
                    // compute appends rather than overwrites: if periodId already holds message A,
                    // the key ends up as A, a space, then this message.
                    maps.compute("periodId", (k, v) -> {
                        if (Objects.isNull(v)) {
                            return msg;
                        } else {
                            return new StringJoiner(" ").add(v).add(msg).toString();
                        }
                    });
                }

                // 1.2.2 目标期间校验
                List<Long> targetPeriodIds = periodIds;
                // The source period list is reused when the target scenario is the same; only a
                // different target scenario triggers a second lookup.
                if (!tarSceneId.equals(scenarioId)) {
                    IDNumberTreeNode targetSceneMember = MemberReader.findScenaMemberById(modelId, tarSceneId);
                    String targetSceneNumber = targetSceneMember.getNumber();
                    targetPeriodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(targetSceneNumber))
                            .getOrDefault(targetSceneNumber, Collections.emptyList());
                }
                if (!targetPeriodIds.contains(targetPeriodId)) {
                    String msg = String.format(ResManager.loadKDString("目标期间%1$s不存在于“目标情景%2$s”的适用期间。", "InvRelationSearchHelper_3", "fi-bcm-business"), targetPeriodId, tarSceneId);
                    maps.compute("targetPeriodId", (k, v) -> {
                        if (Objects.isNull(v)) {
                            return msg;
                        } else {
                            return new StringJoiner(" ").add(v).add(msg).toString();
                        }
                    });
                }

                // 1.2.3 源财年及目标财年校验:
                // 完全相同时返回：目标情景、财年、期间不能和源情景、财年、期间完全相同。
                if (Objects.isNull(yearId) || Objects.isNull(tarYearId)) {
                    // Without both years the identical-target check cannot be made, so it is
                    // skipped and the year fields get no message here.
                    return;
                }
                // Copying onto itself is rejected: when scenario, year and period all match, the
                // same message is attached to each of the three target fields, so each of them
                // shows the error.
                if (scenarioId.equals(tarSceneId) && yearId.equals(tarYearId) && periodId.equals(targetPeriodId)) {
                    String msg = ResManager.loadKDString("目标情景、财年、期间不能和源情景、财年、期间完全相同。", "InvRelationSearchHelper_15", "fi-bcm-business");
                    maps.compute("tarScenarioId", (k, v) -> {
                        if (Objects.isNull(v)) {
                            return msg;
                        } else {
                            return new StringJoiner(" ").add(v).add(msg).toString();
                        }
                    });
                    maps.compute("tarYearId", (k, v) -> {
                        if (Objects.isNull(v)) {
                            return msg;
                        } else {
                            return new StringJoiner(" ").add(v).add(msg).toString();
                        }
                    });
                    maps.compute("targetPeriodId", (k, v) -> {
                        if (Objects.isNull(v)) {
                            return msg;
                        } else {
                            return new StringJoiner(" ").add(v).add(msg).toString();
                        }
                    });
                }
            });

            if (Objects.nonNull(invMsResult)) {
                return invMsResult;
            }

            // 2. 校验通过，调用原有的复制方法
            Long orgId = dto.getOrgId();
            // The copy works on the base tree node of the given organization; that node's record
            // is loaded from bcm_entitymembertree below, and its id also serves as the log's
            // entity.
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, orgId);
            IDNumberTreeNode baseTreeNode = entityMember.getBaseTreeNode();
            // Carries the source year, period and scenario plus the copy options under the keys
            // periodCopy reads; copyway is passed as a string, the other options as booleans, and
            // the same map goes to the log so it records what was copied.
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("yearId", yearId);
            returnData.put("periodId", periodId);
            returnData.put("sceneId", scenarioId);
            returnData.put("copyway", String.valueOf(dto.getCopyWay()));
            returnData.put("mergenode", dto.isCopyMergeNode());
            returnData.put("mergestruct", dto.isCopyMergeStruct());
            returnData.put("investref", dto.isCopyStaticStock());
            returnData.put("dynamictype", dto.isCopyDynamicStock());
            returnData.put("copyallstruct", dto.isCopyAllStruct());

            DynamicObject _orgDy = BusinessDataServiceHelper.loadSingleFromCache(baseTreeNode.getId(), "bcm_entitymembertree");

            // Target scenario, year and period are passed as separate arguments, apart from the
            // source values held in returnData.
            InvestServiceHelper.periodCopy(returnData, _orgDy, modelId, tarSceneId, tarYearId, targetPeriodId);

            // 2.1 设置日志
            InvRelationLogContext logContext = new InvRelationLogContext(modelId, tarSceneId, tarYearId, targetPeriodId,
                    entityMember.getBaseTreeNode().getId());
            // Logging happens only after periodCopy returns normally; an exception there skips the
            // log and yields a failed result.
            InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            invRelationLogService.logCopy(returnData);
            invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.MS_API_COPY);

        } catch (Exception e) {
            log.error(e);
            return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_EXCEPTION).setData(e.getMessage());
        }

        return InvMsResult.success();
    }

    /**
     * 股权重算主体功能,返回成功或者失败
     *
     * @param dto 重算参数
     * @return 执行结果
     */
    public static InvMsResult recalculateRatioRelation(InvRecalculateRatioRelationDTO dto) {
        // As in the copy entry point, exceptions, including the KDBizException thrown below for
        // failed pre-checks, end in a BUSINESS_EXCEPTION result with their message.
        try {
            // 1. 参数校验
            Long modelId = dto.getModelId();
            Long scenarioId = dto.getScenarioId();
            Long periodId = dto.getPeriodId();
            // 1.1 先校验dto的格式相关参数及权限
            String menuName = ResManager.loadKDString("无【合并所有权设置】-【股权重算】体系功能权限。", "InvRelationSearchHelper_4", "fi-bcm-business");
            // Same validation pattern as the copy, but only the period is checked against the
            // scenario's applicable periods, and no year is compared.
            InvMsResult invMsResult = InvMsCheckHelper.checkDto(dto, modelId, "1GL+56M159N1", menuName, maps -> {
                if (Objects.isNull(maps)) {
                    return;
                }
                // 1.2 校验dto中业务数据相关参数是否存在
                if (Stream.of(modelId, scenarioId, periodId).anyMatch(Objects::isNull)) {
                    // Null ids skip the period lookup, which would use them directly.
                    return;
                }
                // 1.2.1 期间校验
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenarioId);
                String sceneNumber = sceneMember.getNumber();
                List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(sceneNumber))
                        .getOrDefault(sceneNumber, Collections.emptyList());
                if (!periodIds.contains(periodId)) {
                    String msg = String.format(ResManager.loadKDString("期间%1$s不存在于“情景%2$s”的适用期间。",
                            "InvRelationSearchHelper_5", "fi-bcm-business"), periodId, scenarioId);
                    // Appends to any existing periodId message, separated by a space.
                    maps.compute("periodId", (k, v) -> {
                        if (Objects.isNull(v)) {
                            return msg;
                        } else {
                            return new StringJoiner(" ").add(v).add(msg).toString();
                        }
                    });
                }
            });

            if (Objects.nonNull(invMsResult)) {
                return invMsResult;
            }

            Long orgId = dto.getOrgId();

            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, orgId);

            // Holds the organizations to recalculate. It is then passed to dealNoPermOrg and
            // getEffectiveEntity, whose return values are discarded, and in whatever state it has
            // afterwards it goes to the recalculation service.
            Set<Long> orgSet;
            // With the includeSub range the set holds every non-leaf descendant plus the
            // organization itself, and leaf members are left out; for example, children X
            // (non-leaf) and Y (leaf) give {org, X}. Any other range gives only the organization.
            if (dto.getCalcRange() == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
                orgSet = entityMember.getAllChildren().stream().filter(node -> !node.isLeaf()).map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                orgSet.add(orgId);
            } else {
                orgSet = Sets.newHashSet(orgId);
            }
            // 1.3 处理无权限的组织
            InvRelationSearchService.dealNoPermOrg(orgSet, modelId);
            // 1.4 过滤有效的组织
            InvRelationSearchService.getEffectiveEntity(orgSet, modelId, scenarioId, dto.getYearId(), periodId);
            // 2. 校验通过，再做重算的校验及计算
            InvRelationSearchConfig config = new InvRelationSearchConfig(modelId, scenarioId, dto.getYearId(), periodId,
                    orgId);

            // 2.1 构建重算预处理类
            InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config, dto.isCalcStaticStock(),
                    dto.isCalcDynamicStock(), dto.getCalcType(), dto.getCalcRange(), orgSet);

            // 2.2 校验静态、动态是否有配置，没有配置不可以执行重算
            List<String> checkRs = reCalService.doCheck();
            // Messages returned by doCheck are joined with line breaks and thrown; the catch below
            // turns them into a failed result carrying that text, so doCalculate never runs on a
            // failed check.
            if (!checkRs.isEmpty()) {
                // 校验不通过，抛出校验信息
                throw new KDBizException(String.join("\n", checkRs));
            }

            // 2.3 执行计算重算逻辑
            reCalService.doCalculate();

            // The log is written only after doCalculate finishes; its entity is the base tree node
            // of the requested organization, not each member of orgSet.
            InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId, dto.getYearId(), periodId,
                    MemberReader.findEntityMemberById(modelId, orgId).getBaseTreeNode().getId());

            InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            invRelationLogService.logReCalculate(dto.isCalcStaticStock(), dto.isCalcDynamicStock(),
                    dto.getCalcType(), dto.getCalcRange(), reCalService.isSupportRuleExc());
            invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.MS_API_CALCULATE);

        } catch (Exception e) {
            log.error(e);
            return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_EXCEPTION).setData(e.getMessage());
        }

        return InvMsResult.success();
    }

    /**
     * 构建数据到 字符串，config和show，方便返回给页面
     *
     * @param effectTemp                 生效的模板实体集
     * @param showTxtAndConfigConsumer 返回值（showText, config, confignumber）
     */
    public static void buildShowTxtAndConfig(Collection<DynamicObject> effectTemp, TripleConsumer<String, String, String> showTxtAndConfigConsumer) {
        // A null consumer means nothing is built; a null collection reports three empty strings.
        if (showTxtAndConfigConsumer == null) {
            return;
        }
        if (effectTemp == null) {
            showTxtAndConfigConsumer.accept("", "", "");
            return;
        }
        // Three parallel strings are built: display text, id-based config and number-based config.
        // Each kept template adds one at-sign item to each, and items are joined with commas.
        // Example: id 101, name A, number T1, isexcept 1 gives show A@ plus the except name,
        // config 101@1 and number config T1@1; a second template appends a comma and its own item.
        StringJoiner configRowJoiner = new StringJoiner(",");
        StringJoiner configRowNumberJoiner = new StringJoiner(",");
        StringJoiner showTxtRowJoiner = new StringJoiner(",");
        for (DynamicObject dy : effectTemp) {
            DynamicObject dynamicObject = dy.getDynamicObject("temp");
            String isExcept = dy.getString("isexcept");
            InvStaticStockRatioConstant.ExceptEnum exceptEnum = InvStaticStockRatioConstant.ExceptEnum.getExceptByCode(isExcept);
            // Rows with an unknown isexcept code or no template are skipped in all three strings,
            // so the strings stay aligned item by item.
            if (exceptEnum != null && dynamicObject != null) {
                StringJoiner showTxtJoiner = new StringJoiner("@");
                StringJoiner configNumberJoiner = new StringJoiner("@");
                StringJoiner configJoiner = new StringJoiner("@");
                long id = dynamicObject.getLong("id");
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                // showText为name@exceptName,同一行的模板通过@分隔
                showTxtJoiner.add(name).add(exceptEnum.getName());
                // configNumberJoiner 和 configJoiner为@分隔，代表一个模板，模板之间通过,分隔
                configNumberJoiner.add(number).add(isExcept);
                // The id comes first and the isexcept code second, which is the layout
                // analysisEachRow parses back.
                configJoiner.add(String.valueOf(id)).add(isExcept);
                // 模板之间用,拼接
                showTxtRowJoiner.add(showTxtJoiner.toString());
                configRowNumberJoiner.add(configNumberJoiner.toString());
                configRowJoiner.add(configJoiner.toString());
            }
        }
        showTxtAndConfigConsumer.accept(showTxtRowJoiner.toString(), configRowJoiner.toString(), configRowNumberJoiner.toString());
    }

    /**
     * 构建数据到 字符串，config和show，方便返回给页面 - 新方案
     *
     * @param effectTempNew                 生效的新模板实体集
     * @param showTxtAndConfigConsumer 返回值（showText, config, confignumber）
     */
    public static void buildShowTxtAndConfigNew(Collection<DynamicObject> effectTempNew, TripleConsumer<String, String, String> showTxtAndConfigConsumer) {
        if (showTxtAndConfigConsumer == null) {
            return;
        }
        if (effectTempNew == null) {
            showTxtAndConfigConsumer.accept("", "", "");
            return;
        }
        // Same layout as buildShowTxtAndConfig, except that names and numbers are prefixed with
        // the sheet template's name or number and a '|', and each config item gains the sheet
        // template id as a third part, e.g. 55@1@9 for entry 55 in sheet template 9.
        StringJoiner configRowJoiner = new StringJoiner(",");
        StringJoiner configRowNumberJoiner = new StringJoiner(",");
        StringJoiner showTxtRowJoiner = new StringJoiner(",");
        for (DynamicObject dy : effectTempNew) {
            DynamicObject dynamicObject = dy.getDynamicObject("temp");
            String isExcept = dy.getString("isexcept");
            InvStaticStockRatioConstant.ExceptEnum exceptEnum = InvStaticStockRatioConstant.ExceptEnum.getExceptByCode(isExcept);
            if (exceptEnum != null && dynamicObject != null) {
                StringJoiner showTxtJoiner = new StringJoiner("@");
                StringJoiner configNumberJoiner = new StringJoiner("@");
                StringJoiner configJoiner = new StringJoiner("@");
                long id = dynamicObject.getLong("id");
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                // The owning sheet template supplies the prefixes for display text and number and
                // the extra id in the config.
                DynamicObject sheetTemplate = dynamicObject.getDynamicObject("sheettemplate");
                String tempId = sheetTemplate.getString("id");
                String tempName = sheetTemplate.getString("name");
                String tempNumber = sheetTemplate.getString("number");
                // showText为tmpName|sheetName@exceptName,同一行的模板通过@分隔
                showTxtJoiner.add(tempName + "|" + name).add(exceptEnum.getName());
                // configNumberJoiner 和 configJoiner为@分隔，代表一个模板，模板之间通过,分隔
                configNumberJoiner.add(tempNumber + "|" + number).add(isExcept);
                configJoiner.add(String.valueOf(id)).add(isExcept).add(tempId);
                // 模板之间用,拼接
                showTxtRowJoiner.add(showTxtJoiner.toString());
                configRowNumberJoiner.add(configNumberJoiner.toString());
                configRowJoiner.add(configJoiner.toString());
            }
        }
        showTxtAndConfigConsumer.accept(showTxtRowJoiner.toString(), configRowJoiner.toString(), configRowNumberJoiner.toString());
    }


    /**
     * 解析行数据
     *
     * @param rowData config数据
     * @return <key(行sort), tempId>
     */
    public static Table<Integer, Long, String> analysisEachRow(String rowData) {
        // Rows are keyed by their position in the comma list, columns by template id, and the
        // value is the isexcept code. Example: '101@1,x,102@0@9' gives (0,101,'1') and
        // (2,102,'0'); x has no at-sign and is skipped, leaving position 1 empty, and a third part
        // such as a sheet template id is ignored. A blank string gives an empty table.
        Table<Integer, Long, String> config = HashBasedTable.create();
        if (StringUtils.isBlank(rowData)) {
            return config;
        }
        String[] rowsNew = rowData.split(",");
        // 入库顺序需和保存顺序一致
        for (int i = 0; i < rowsNew.length; i++) {
            String row = rowsNew[i];
            String[] rowSplit = row.split("@");
            if (rowSplit.length > 1) {
                String id = rowSplit[0];
                Long idLong = LongUtil.toLong(id);
                String isExcept = rowSplit[1];
                config.put(i, idLong, isExcept);
            }
        }
        return config;
    }

    /**
     * 加载模板记录
     *
     * @param config               模板配置信息
     * @param entityName              实体名称
     * @param clearEntity          需要清除数据实体 - 防止重复的数据 - 非必选
     * @param consumerEachRowTemp 填充每行数据的函数
     */
    public static void loadTemp(Table<Integer, Long, String> config, String entityName, VoidFunction clearEntity, TripleConsumer<Integer, DynamicObject, String> consumerEachRowTemp) {
        // columnKeySet holds each template id once even when several rows use it, so all templates
        // are loaded in one cache call from the given entity.
        if (config == null) {
            return;
        }
        Set<Long> tempIds = config.columnKeySet();
        Map<Object, DynamicObject> id2Dy = BusinessDataServiceHelper.loadFromCache(tempIds.toArray(), entityName);
        // clearEntity runs only when at least one template was found, so existing rows stay when
        // nothing could be loaded; it runs before filling so refilled rows do not sit beside the
        // old ones.
        if (!id2Dy.isEmpty() && clearEntity != null) {
            clearEntity.doAction();
        }

        fillToRow(config, id2Dy, consumerEachRowTemp);
    }

    /**
     * 根据config填充实体行等其他数据
     *
     * @param config              config
     * @param id2Dy              模板信息
     * @param consumerEachRowTemp 填充每行数据的函数
     */
    public static void fillToRow(Table<Integer, Long, String> config, Map<Object, DynamicObject> id2Dy, TripleConsumer<Integer, DynamicObject, String> consumerEachRowTemp) {
        if (config == null || id2Dy == null || consumerEachRowTemp == null) {
            return;
        }
        // Counts only rows actually filled, so when a template id has no loaded record the later
        // rows move up and the numbers given to the consumer stay consecutive from 0.
        int rowNum = 0;
        // Row keys are walked in ascending order, keeping the order in which the config was saved;
        // an index with no row gives an empty map and adds nothing.
        for (int i = 0; i < config.size(); i++) {
            Map<Long, String> row = config.row(i);
            for (Map.Entry<Long, String> entry : row.entrySet()) {
                Long tempId = entry.getKey();
                DynamicObject dynamicObject = id2Dy.get(tempId);
                if (dynamicObject == null) {
                    continue;
                }
                consumerEachRowTemp.accept(rowNum, dynamicObject, entry.getValue());
                rowNum++;
            }
        }
    }

    /**
     * 收集模板ids，和对应的填充行处理方法，后续执行查询的时候，填充行
     *
     * @param tmpConfig           模板配置
     * @param effectTemp          动态实体属性
     * @param tempIdCollector   模板id收集器
     * @param fillRowCollector 填充行收集器
     */
    public static void collectTempAndFillRowAction(String tmpConfig, DynamicObjectCollection effectTemp, List<Long> tempIdCollector, List<Consumer<Map<Object, DynamicObject>>> fillRowCollector) {
        // Nothing is queried here: the parsed config is captured in a deferred action and its ids
        // go into the shared collector. Many configs can then be resolved with one query in
        // queryDataAndDoFillRowAction, which must run after all collecting calls.
        if (effectTemp == null || tempIdCollector == null || fillRowCollector == null) {
            return;
        }
        Table<Integer, Long, String> temConfigMap = analysisEachRow(tmpConfig);
        fillRowCollector.add(id2Dy ->
                fillToRow(temConfigMap, id2Dy, (seq, tempDy, isExcept) -> {
                    // Each found template appends a new row to effectTemp, typed
                    // bcm_invelimtemplatebase, holding the template id and its isexcept code.
                    DynamicObject rowDy = effectTemp.addNew();
                    rowDy.set("temtype", "bcm_invelimtemplatebase");
                    rowDy.set("temp", tempDy.getLong("id"));
                    rowDy.set("isexcept", isExcept);
                })
        );
        tempIdCollector.addAll(temConfigMap.columnKeySet());
    }

    /**
     * 收集新模板数据(影响单元格)
     *
     * @param tmpConfig           模板配置
     * @param effectTemp          动态实体属性
     * @param tempIdCollector   模板id收集器
     * @param fillRowCollector 填充行收集器
     */
    public static void collectTempNewAndFillRowAction(String tmpConfig, DynamicObjectCollection effectTemp, List<Long> tempIdCollector, List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowCollector) {
        if (effectTemp == null || tempIdCollector == null || fillRowCollector == null) {
            return;
        }
        // Works like collectTempAndFillRowAction but for sheet template entries; the deferred
        // action also receives the sheet template map so each row can carry its sheet's group.
        Table<Integer, Long, String> temConfigMap = analysisEachRow(tmpConfig);
        fillRowCollector.add((id2Dy, sheet2Dy) ->
                fillToRow(temConfigMap, id2Dy, (seq, sheetEntryDy, isExcept) -> {
                    DynamicObject rowDy = effectTemp.addNew();

                    rowDy.set("temtype", "bcm_invsheetttplentrys");

                    rowDy.set("temp", sheetEntryDy.getLong("id"));
                    rowDy.set("isexcept", isExcept);
                    // The entry number is copied so the row can later be matched again by group
                    // and number in getSheetTempDy.
                    rowDy.set("number", sheetEntryDy.getString("number"));
                    // The group comes from the sheet template that owns the entry; if that sheet
                    // was not returned by the query, 0 is stored.
                    long sheetId = sheetEntryDy.getLong("sheettemplate.id");
                    Object group = Optional.ofNullable(sheet2Dy.get(sheetId)).map(sheetTempDy -> sheetTempDy.get("group")).orElseGet(() -> 0L);
                    rowDy.set("group", group);
                })
        );
        tempIdCollector.addAll(temConfigMap.columnKeySet());
    }

    /**
     * 收集模板ids，和对应的填充行处理方法，后续执行查询的时候，填充行
     *
     * @param tempIds             模板id集合
     * @param fillRowActions    填充行写入数据的方法
     * @param tempNewIds         模板id集合（sheetTemplateEntry）
     * @param fillRowNewActions 填充行写入数据的方法
     */
    public static void queryDataAndDoFillRowAction(List<Long> tempIds, List<Consumer<Map<Object, DynamicObject>>> fillRowActions,
                                                   List<Long> tempNewIds, List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions) {
        // Old templates and sheet template entries are queried and filled independently; an empty
        // id or action list makes that half do nothing.
        queryThenDoAction(tempIds, fillRowActions);
        queryNewThenDoAction(tempNewIds, fillRowNewActions);
    }

    /**
     * 查询模板数据，并执行fillRow的填充方法
     *
     * @param tempIds             模板ids
     * @param fillRowActions 填充方法
     */
    private static void queryThenDoAction(List<Long> tempIds, List<Consumer<Map<Object, DynamicObject>>> fillRowActions) {
        if (CollectionUtil.isEmpty(tempIds) || CollectionUtil.isEmpty(fillRowActions)) {
            return;
        }
        // Only id is selected, since the fill actions read nothing else from these records.
        QFBuilder qfTempBuilder = new QFBuilder("id", "in", tempIds);
        DynamicObjectCollection tempDys = QueryServiceHelper.query("bcm_invelimtemplatebase", "id",
                qfTempBuilder.toArray());
        // Every action receives the same id map and picks out its own ids, so a template shared by
        // several configs is loaded once.
        Map<Object, DynamicObject> id2Dy = tempDys.stream().collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy));
        fillRowActions.forEach(action -> action.accept(id2Dy));
    }

    /**
     * 查询新模板数据，并执行fillRow的填充方法
     *
     * @param tempNewIds             模板ids
     * @param fillRowNewActions 填充方法
     */
    @SuppressWarnings("DuplicatedCode")
    private static void queryNewThenDoAction(List<Long> tempNewIds, List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions) {
        if (CollectionUtil.isEmpty(tempNewIds) || CollectionUtil.isEmpty(fillRowNewActions)) {
            return;
        }
        QFBuilder qfTempNewBuilder = new QFBuilder("id", "in", tempNewIds);
        // number and sheettemplate.id are selected because the fill action copies the entry number
        // and uses the sheet id to find its group.
        String tempNewFields = String.join(",", "id", "number", "sheettemplate.id");
        DynamicObjectCollection tempNewDys = QueryServiceHelper.query("bcm_invsheetttplentrys", tempNewFields,
                qfTempNewBuilder.toArray());
        Map<Object, DynamicObject> id2DyNew = tempNewDys.stream().collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy));

        // 关联实体
        Set<Long> sheetIds = tempNewDys.stream().map(dy -> dy.getLong("sheettemplate.id")).collect(Collectors.toSet());
        // A second query loads the group of every sheet template referenced by the entries that
        // were found.
        String selectFields = String.join(",", "id", "group");
        QFBuilder qfBuilder = new QFBuilder("id", "in", sheetIds);
        DynamicObjectCollection sheetDys = QueryServiceHelper.query("bcm_papertemplate", selectFields,
                qfBuilder.toArray());
        Map<Object, DynamicObject> sheet2Dy = sheetDys.stream().collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy));

        // Each action receives the entry map first and the sheet map second.
        fillRowNewActions.forEach(action -> action.accept(id2DyNew, sheet2Dy));
    }

    /**
     * 获取模板和模板新的集合，分别从dy中获取模板和模板新的集合，并做辅助
     * @param dy 持股单元比例规则dy
     * @param temId2Dy tempId->temp 关系
     * @param findNewTempAction 根据number和group 找到新模板
     * @return 返回老的模板 <第一个值> 和新的模板集合 <第二个值>
     */
    public static Pair<DynamicObjectCollection, DynamicObjectCollection> getTempAndTempNewPair(
            DynamicObject dy, Map<Object, DynamicObject> temId2Dy, BiFunction<Long, String, DynamicObject> findNewTempAction) {
        // Both collections start empty, so a null rule yields a pair of empty collections rather
        // than null.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        DynamicObjectCollection dynamicObjectsNew = new DynamicObjectCollection();
        if (dy == null) {
            return Pair.onePair(dynamicObjects, dynamicObjectsNew);
        }
        DynamicObjectCollection effectTemp = dy.getDynamicObjectCollection("effecttemp");
        for (DynamicObject dynamicObject : effectTemp) {
            String tempType = dynamicObject.getString("temtype");
            // Rows typed bcm_invelimtemplatebase go to the first collection unchanged; every other
            // row is treated as a sheet template entry row.
            if ("bcm_invelimtemplatebase".equals(tempType)) {
                dynamicObjects.add(dynamicObject);
                continue;
            }
            // 此时非bcm_invelimtemplatebase的，均为sheetTemp
            DynamicObject tempDy = getSheetTempDy(dynamicObject, findNewTempAction);
            DynamicObject sheet;
            // A sheet row is kept only when its template resolves and that template's id is a key
            // of temId2Dy, such as the map built by getNewTempId2Dy; its temp is then replaced by
            // the record from the map. Rows failing either step are left out of both collections.
            if (tempDy != null
                    && (sheet = temId2Dy.get(tempDy.getLong("id"))) != null) {
                dynamicObject.set("temp", sheet);
                dynamicObjectsNew.add(dynamicObject);
            }
        }
        return Pair.onePair(dynamicObjects, dynamicObjectsNew);
    }

    /**
     * 根据是否支持处理sheet模板的 - findNewTempAction 获取sheetTemp
     * @param dynamicObject 配置规则行实体
     * @param findNewTempAction findNewTempAction
     * @return tempSheet
     */
    private static DynamicObject getSheetTempDy(DynamicObject dynamicObject, BiFunction<Long, String, DynamicObject> findNewTempAction) {
        // Uses the row's own temp when it is set. Only when it is empty and a finder is given is
        // the entry looked up by the row's group and number; the result is written back into the
        // row's temp, so the caller's row object is changed.
        DynamicObject tempDy = dynamicObject.getDynamicObject("temp");
        if (tempDy == null && findNewTempAction != null) {
            long groupId = dynamicObject.getLong("group");
            String tempNumber = dynamicObject.getString("number");
            DynamicObject tempByNumberAndGroupId = findNewTempAction.apply(groupId, tempNumber);
            dynamicObject.set("temp", tempByNumberAndGroupId);
            tempDy = tempByNumberAndGroupId;
        }
        return tempDy;
    }

    /**
     * 根据 静、动态 集合 获取 newTempId->Temp 关系
     * @param staticOrDynStockRatios  静、动态 集合
     * @return id2DyNew
     */
    public static Map<Object, DynamicObject> getNewTempId2Dy(Collection<DynamicObject> staticOrDynStockRatios) {
        // Gathers the temp ids of every sheet-entry row across all given rules, skipping rows with
        // no temp, and loads those entries in one cache call. Rows whose temp is filled only later
        // by the finder are not in this id list.
        Object[] pkArray = staticOrDynStockRatios.stream().map(dy -> dy.getDynamicObjectCollection("effecttemp"))
                .flatMap(dys -> dys.stream()
                        .filter(dy -> "bcm_invsheetttplentrys".equals(dy.get("temtype")))
                        .map(dy -> dy.getDynamicObject("temp"))
                        .filter(Objects::nonNull)
                        .map(dy -> dy.getLong("id"))).toArray();

        return BusinessDataServiceHelper.loadFromCache(pkArray, EntityMetadataCache.getDataEntityType("bcm_invsheetttplentrys"));
    }
}
