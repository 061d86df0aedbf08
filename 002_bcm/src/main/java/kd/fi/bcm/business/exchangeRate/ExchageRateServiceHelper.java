/*
 * Keeps exchange rates in step between the bcm_exchagerate rate rows and the OLAP cube, and
 * supplies query helpers for rate organisations and user-defined rate accounts.
 * calcaluateRateFormula loads the model's enabled rate formulas and the rate rows of organisations
 * whose period is open for writing. It evaluates each formula row by row through CalculateService,
 * with a RateFormulaProvider feeding rate data to the engine, and sets the reciprocal on each
 * row's mutual row. It then saves the rows, rebuilds triangle rates and writes the changed columns
 * to the cube. sysImportRate merges an imported source × target table into the context's rate rows
 * in a single transaction. The static columns map, shared by the cube writers, turns rate column
 * names into Account members.
 */
package kd.fi.bcm.business.exchangeRate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.ctx.RateFormulaProvider;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang.math.NumberUtils;

public class ExchageRateServiceHelper {

    /**
     * Maps a rate column name to the Account member that stores it in the cube. It is filled once,
     * from fixed positions 2 to 7 of PresetConstant.ACCOUNT_MEMS. saveExchangeRate4Rows falls back
     * to the property itself for names that are not in the map.
     */
    private static Map<String, String> columns = new HashMap();
    static {
        columns.put("beginyear", PresetConstant.ACCOUNT_MEMS.get(2));
        columns.put("periodend", PresetConstant.ACCOUNT_MEMS.get(3));
        columns.put("average", PresetConstant.ACCOUNT_MEMS.get(4));
        columns.put("userdefine", PresetConstant.ACCOUNT_MEMS.get(5));
        columns.put("boyaveragerate", PresetConstant.ACCOUNT_MEMS.get(6));
        columns.put("boyuserdefinedrate", PresetConstant.ACCOUNT_MEMS.get(7));
    }

    /**
     * Writes one cube cell. Fixed dimensions come from pairs, and the cell key is account (looked
     * up through columns), the row's source number and the row's target number. The money measure
     * holds rate.
     */
    public static void saveExchangeRate(List<Pair<String, String>> pairs, DynamicObject row, String property,
                                        BigDecimal rate, String modelNumber) {
        SaveCommandInfo info = new SaveCommandInfo();
        addFiexdDimension(info, pairs);
        info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // 维度信息
        String[] dimKey = new String[] { DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PROCESS.getNumber(),
                DimTypesEnum.CURRENCY.getNumber() };
        info.setDimensions(dimKey);
        // rowDomain中的顺序与info中dimensions字段的顺序一致
        String[] rowDomain = new String[] { columns.get(property), row.getDynamicObject("source").getString("number"),
                row.getDynamicObject("target").getString("number") };
        CellSet cellSets = new CellSet(dimKey, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        cellSets.setFromQuery(false);
        cellSets.set(rowDomain, FacTabFieldDefEnum.FIELD_MONEY.getField(), rate);
        OlapServiceHelper.saveData(info, cellSets, modelNumber);
    }

    /**
     * Batch writer. The account becomes a fixed dimension, and each row is written once per
     * scenario, keyed by source, target and scenario. Empty rows return before any cube call. An
     * empty sceneNumbers still calls saveData, but with an empty cell set.
     */
    public static void saveExchangeRate4Rows(List<Pair<String, String>> pairs, List<DynamicObject> rows,
                                             String property, String modelNumber, boolean isDelete, Set<String> sceneNumbers, OlapSourceEnum sourceEnum) {
        if (rows.isEmpty()) {
            return;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        addFiexdDimension(info, pairs);
        String account = columns.get(property);
        // Properties not in columns are used as the account number as they are, for example a
        // user-defined rate account number.
        account = account == null ? property : account;
        info.addfixedDimension(new String[] { DimTypesEnum.ACCOUNT.getNumber(), account });
        // 度量信息
        info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // Also attaches the data-source measure for sourceEnum. Callers in this class pass S1 for
        // formula results and M1 for imports.
        OlapCommandUtil.addSourceMeasure(modelNumber, info, sourceEnum);
        // 维度信息
        List<String> dimKeys = Lists.newArrayList(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.CURRENCY.getNumber(),
                DimTypesEnum.SCENARIO.getNumber());
        info.setDimensions(dimKeys.toArray(new String[dimKeys.size()]));
        // dimensions 数量要等于rowDomain数量， dimensions顺序需与rowDomain中顺序一致
        CellSet cellSets = new CellSet(dimKeys.toArray(new String[dimKeys.size()]),
                new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // Each scenario adds its own cells to the same set, so three rows and two scenarios give
        // up to six cells in a single save.
        for (String scenenum : sceneNumbers) {SetData(rows, property, isDelete, cellSets, scenenum);}
        OlapServiceHelper.saveData(info, cellSets, modelNumber, false);
    }

    /**
     * Adds one cell per row whose source and target numbers are both non-empty; other rows are
     * skipped. With isDelete the cell value is null. Otherwise it is the row's value for property,
     * rounded HALF_UP to 15 decimals.
     */
    private static void SetData(List<DynamicObject> rows, String property, boolean isDelete, CellSet cellSets, String scenenum) {
        for (DynamicObject row : rows) {
            // rowDomain中的顺序与info中dimensions字段的顺序一致
            List<String> rowDomain = Lists.newArrayList();
            if (StringUtils.isEmpty(row.getString("source.number"))||StringUtils.isEmpty(row.getString("target.number"))) {continue;}
                rowDomain.add(row.getString("source.number"));
                rowDomain.add(row.getString("target.number"));
                rowDomain.add(scenenum);
                if (isDelete) {
                    cellSets.set(rowDomain.toArray(new String[rowDomain.size()]), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                } else {
                    // The property is lower-cased with the English locale before the field read,
                    // so a mixed-case account number such as "PeriodEnd" reads field "periodend".
                    // A value of 6.5 is stored as 6.500000000000000.
                    cellSets.set(rowDomain.toArray(new String[rowDomain.size()]), FacTabFieldDefEnum.FIELD_MONEY.getField(),
                            row.getBigDecimal(property.toLowerCase(Locale.ENGLISH)).setScale(15, RoundingMode.HALF_UP));
                }
        }}

    /**
     * Each pair becomes one fixed dimension, with p1 as the dimension number and p2 as the member
     * number, as in the account pair added in saveExchangeRate4Rows.
     */
    private static void addFiexdDimension(SaveCommandInfo info, List<Pair<String, String>> pairs) {
        for (Pair<String, String> t : pairs) {
            info.addfixedDimension(new String[] { t.p1, t.p2 });
        }
    }

    /**
     * Narrows a member filter in place according to the member entity. Entity trees drop
     * exchange-rate organisations, and version members drop those flagged actual. Any other
     * entity, or a null filter, leaves the filter unchanged.
     */
    public static void delExchangeRatePlanFilter(QFilter filter, String membermodel) {
        if (filter == null) {
            return;
        }
        if ("bcm_entitymembertree".equals(membermodel)) {
            filter.and(new QFilter("isexchangerate", "=", "0"));
        } else if ("bcm_eb_versionmember".equals(membermodel)) {
            filter.and(new QFilter("isactual", "!=", "1"));
        } else if ("bcm_eb_versionmembertree".equals(membermodel)){
        }
    }

    /**
     * True when the entity member with this id has at least one child that is not an exchange-rate
     * organisation. queryOne returns the first match or null.
     */
    public static boolean ifOrgHaveChildExceptExc(Object id){
        boolean isFalse = false;// 不为汇率组织
        QFBuilder qf = new QFBuilder();
        qf.add("parent","=", id);
        qf.add("isexchangerate", "=", isFalse);
        Object obj = QueryServiceHelper.queryOne("bcm_entitymembertree","id", qf.toArray());
        return obj != null;

    }

    /**
     * Finds the model's ExchangeRate account and keeps those children of its base node whose
     * numbers pass isuserdefinedAcct, keyed by number. A model id of 0, or no ExchangeRate
     * account, gives an empty map. Duplicate child numbers would make Collectors.toMap throw.
     */
    public static Map<String, IDNumberTreeNode> getUserdefinedrateAccount(long modelId) {
        if (modelId != 0) {
            IDNumberTreeNode accountNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Account","ExchangeRate");
            if (accountNode != IDNumberTreeNode.NotFoundTreeNode) {
                return accountNode.getBaseTreeNode().getChildren().stream()
                        .filter(e -> isuserdefinedAcct(e.getNumber()))
                        .collect(Collectors.toMap(k -> k.getNumber(), v -> v));
            }

        }
        return Collections.emptyMap();

    }

    /**
     * The two base names themselves return false. Only numbers that extend them count, so
     * "UserdefinedRate01" and "BOYUserdefinedRate2" are true. The check is case-sensitive.
     */
    public static boolean isuserdefinedAcct(String acctNumber) {// 用户自定义科目、
        if (!("BOYUserdefinedRate".equals(acctNumber)||"UserdefinedRate".equals(acctNumber))){
            return  ((acctNumber.startsWith("BOYUserdefinedRate")||acctNumber.startsWith("UserdefinedRate")));
        }
        return false;
    }

    /**
     * The base names are excluded in any case, but the prefix test compares against lower-case
     * prefixes. So "userdefinedrate01" returns true, while "UserdefinedRate01" returns false.
     */
    public static boolean isuserdefinedAcctWithIgnoreCase(String acctNumber) {// 用户自定义科目、
            if (!("BOYUserdefinedRate".equalsIgnoreCase(acctNumber)||"UserdefinedRate".equalsIgnoreCase(acctNumber))){
                return  ((acctNumber.startsWith("BOYUserdefinedRate".toLowerCase(Locale.ENGLISH))
                                ||acctNumber.startsWith("UserdefinedRate".toLowerCase(Locale.ENGLISH))));
            }
            return false;
    }

    /**
     * Cached per thread under a key that includes the model id, so repeated calls in the same
     * thread reuse the first set built.
     */
    public static Set<String> getUserdefinedrateAccountIgnoreCase(long modelId) {// 获取用户定义科目列表并忽略大小写
        return ThreadCache.get("getUserdefinedrateAccountIgnoreCase" + modelId, () -> getUserdefinedrateAccount(modelId).keySet().stream()
                .map(e -> e.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()));
    }

    /**
     * Keys are lower-cased numbers and values are member names. When two numbers differ only in
     * case, the first one encountered is kept.
     */
    public static Map<String, String> getUserdefinedrateNum2NameIgnoreCase(long modelId) {// 获取用户定义科目列表（number、name）并忽略大小写
        return ThreadCache
                .get("getUserdefinedrateNum2NameIgnoreCase" + modelId, () -> getUserdefinedrateAccount(modelId).values().stream()
                        .collect(Collectors.toMap(k -> k.getNumber().toLowerCase(Locale.ENGLISH), v -> v.getName(), (v1, v2) -> v1)));
    }

    /**
     * 根据实体-币种 计算方案，计算所有计算公式
     */
    public static ResultBox calcaluateRateFormula(FixedItem ctx) {
        // 准备汇率计算公式
        QFilter qFilter = new QFilter("model", "=", ctx.getModelId());
        // Only formulas with status "1" are loaded, with all fields, ordered by executionorder and
        // then id. That order is the order in which they are applied below.
        qFilter.and("status", "=", "1");
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_rateformula").getAllFields().keySet();
        DynamicObject[] ratesconfig = BusinessDataServiceHelper.load("bcm_rateformula", String.join(",", fields),
                qFilter.toArray(), "executionorder,id");
        ResultBox result = ResultBox.of();
        // With no enabled formula, the method returns an empty result without reading any rate
        // data.
        if (ratesconfig.length == 0) {
            return result;
        }

        // 准备计算服务
        ICalContext calctx = new CalContext(ctx.getModelNum(), ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId(),
                ctx.getScenarioId());
        CalculateService calculateService = new CalculateService(calctx);
        RateFormulaProvider provider = new RateFormulaProvider(calctx);
        // The provider is registered as the calculation's external data provider. The same
        // provider later receives the grouped rate rows and, for each evaluated row, the current
        // row.
        calculateService.get_ctx().setExternalDataProvider(provider);

        // 准备获取所有汇率数据、根据汇率数据到汇率公式配置数据取宿主、
        Set<String> ratefields = EntityMetadataCache.getDataEntityType("bcm_exchagerate")
                .getAllFields().keySet();
        // Rate organisations the current user may fill in, see getWriteRateSchema. The two maps
        // translate between id and number; duplicate numbers would make toMap throw.
        DynamicObjectCollection writeRateSchemas = getWriteRateSchema(ctx.getModelId());
        Map<Long, String> writeEntityId2Numbers = writeRateSchemas.stream()
                .collect(Collectors.toMap(s -> s.getLong("id"), s -> s.getString("number")));
        Map<String, Long> writeEntityNumbers2Id = writeRateSchemas.stream()
                .collect(Collectors.toMap(s -> s.getString("number"), s -> s.getLong("id")));

        // By default every writable organisation counts as open. When the model's boolean
        // parameter CM012 is on, only organisations whose "datastatus" period status is open for
        // this scenario, year and period stay in the set.
        Set<String> openPeriodOrgs = new HashSet<>(writeEntityId2Numbers.values());
        if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012")) {
            openPeriodOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(),
                    new HashSet<>(writeEntityId2Numbers.values()), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
                    "datastatus");
        }
        Set<Long> openPeriodIds = openPeriodOrgs.stream().map(s -> writeEntityNumbers2Id.get(s))
                .collect(Collectors.toSet());
        // 不往下刷新的非数据填报组织
        Set<String> nowriteNumbers = new HashSet<>(writeEntityId2Numbers.values());
        nowriteNumbers.removeAll(openPeriodOrgs);

        // Only rows of open organisations are loaded. If there are none, the result is returned
        // before any formula runs.
        Map<Object, DynamicObject> data = getExchangeRateData(ctx, "0", openPeriodIds, ratefields);
        if (data.size() == 0) {
            return result;
        }
        // Rows are grouped by organisation id and each group is sorted by fromid before being
        // handed to the provider. changedEntityIds gathers the organisations to save at the end.
        // changeCols gathers every rate column a formula wrote.
        Map<Long, List<DynamicObject>> entity2rates = data.values().stream().collect(Collectors.groupingBy(s -> s.getLong("entity.id")));
        Map<Long, List<DynamicObject>> sortedRates = new HashMap<>(entity2rates.size());
        entity2rates.forEach((a, b) -> sortedRates.put(a,
                b.stream().sorted(Comparator.comparing(s -> s.getLong("fromid"))).collect(Collectors.toList())));
        provider.setOriginData(sortedRates);
        Set<Long> changedEntityIds = new HashSet<>(entity2rates.size());
        Set<String> changeCols = new HashSet<>(16);

        // 执行计算
        Arrays.stream(ratesconfig).forEach(realconfig -> {
            Long entityId = realconfig.getLong("entity.id");
            String entityNum = realconfig.getString("entity.number");
            if (LongUtil.isvalidLong(entityId)) {
                // 是其他已有数据的组织，往下计算
                if (nowriteNumbers.contains(entityNum)) {
                    result.add(String.format(
                            ResManager.loadKDString("计算公式中汇率组织%1$s期间关闭不参与计算。",
                                    "ExchageRateServiceHelper_1", "fi-bcm-business", new Object[0]),
                            entityNum));
                    return;
                }
                // 设置计算服务的组织id
                calctx.setProperty("orgId", entityId);
                changedEntityIds.add(entityId);
            } else {
                result.add(String.format(
                        ResManager.loadKDString("计算公式中汇率组织%1$s期间关闭不参与计算。",
                                "ExchageRateServiceHelper_1", "fi-bcm-business", new Object[0]),
                        String.join(",", nowriteNumbers)));
                // 把计算服务的组织id设置成无
                calctx.setProperty("orgId", 0L);
                changedEntityIds.addAll(openPeriodIds);
            }

            // 非数据填报组织不参与刷新
            if (LongUtil.isvalidLong(entityId) && !openPeriodIds.contains(entityId)) {
                return;
            }

            // The rows to evaluate come from the provider, after orgId has been set on the shared
            // context above.
            List<DynamicObject> mainData = provider.getMainData();

            // 执行计算公式
            String formula = realconfig.getString("formula");
            String account = realconfig.getString("account.number");
            // The formula's account number is mapped to the rate column of the row by
            // ExchangeRateShareSceneHelper. That column is remembered for the cube write.
            String realnumber = ExchangeRateShareSceneHelper.getRealRateNumber(account);
            changeCols.add(realnumber);
            for (DynamicObject cur : mainData) {
                // 生成的三角汇率不能参与计算
                if (StringUtils.isNotEmpty(cur.getString("triangle"))) {
                    continue;
                }
                // Starts with the stored value, which is used in the error text and restored when
                // evaluation fails.
                Object val = cur.getBigDecimal(realnumber);
                int precison = RateFormulaProvider.getPrecision(cur);
                try {
                    // An empty formula yields null, which the check below skips, so the row keeps
                    // its value.
                    if (StringUtils.isEmpty(formula)) {
                        val = null;
                    } else {
                        provider.setCurobj(cur);
                        val = calculateService.singleCalculate(formula);
                        // 异常没有被捕获， 当val是异常实例时，需要主动抛出异常
                        if (val instanceof Exception) {
                            throw new Exception(((Exception) val).getMessage());
                        }
                    }
                } catch (Exception e) {
                    String info = String.format(
                            ResManager.loadKDString("计算公式%1$s,科目%2$s,原值为%3$s时,报错%4$s",
                                    "ExchageRateServiceHelper_0", "fi-bcm-business", new Object[0]),
                            formula, account, val, e.getMessage());
                    result.addError(info);
                    // 计算异常时，不修改此汇率值
                    val = cur.getBigDecimal(realnumber);
                }
                // Null or non-numeric results, judged by NumberUtils.isNumber on their string
                // form, leave the row untouched.
                if (val == null || !NumberUtils.isNumber(val.toString())) {
                    continue;
                }
                // 处理精度
                BigDecimal newval = new BigDecimal(val.toString());
                // Rounded to the row's own precision: a result of 6.123456 with precision 4
                // becomes 6.1235. The mutual row then receives the reciprocal.
                BigDecimal realval = newval.setScale(precison, RoundingMode.HALF_UP);
                cur.set(realnumber, realval);
                DynamicObject mutual = provider.getMutualObj(cur.getLong("id"));
                updateMutual(mutual, realnumber, realval);
            }
        });

        // 保存汇率数据并生成三角汇率
        provider.getOriginData().forEach((k, v) -> {
            if (!changedEntityIds.contains(k)) {
                return;
            }
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(ctx.getModelId(), k);
            FixedItem savectx = FixedItem.newOne(ctx.getModel(),
                    ctx.getScenario(), ctx.getFy(), ctx.getPeriod(),
                    SimpleItem.newOne(k, entityNode.getNumber()));
            try {
                SaveServiceHelper.update(v.toArray(new DynamicObject[] {}));
                ExchangeRateShareSceneHelper.calcTriangleRate(savectx);
                ExchangeRateShareSceneHelper.saveOlap4Rows(v, false, ctx,
                        Lists.newArrayList(changeCols), OlapSourceEnum.S1);
            } catch (Exception e) {
                String info = String.format(ctx.getInfo() + e.getMessage());
                result.addError(info);
            }
        });
        // The result data is the comma-joined numbers of the changed organisations.
        result.setData(changedEntityIds.stream().map(s -> writeEntityId2Numbers.get(s))
                .collect(Collectors.joining(",")));
        return result;
    }

    /**
     * Sets the reverse-direction rate. Null stays null, and zero stays zero so there is no
     * division by zero. Otherwise the value is 1/val at the mutual row's precision; for example, 4
     * with precision 6 gives 0.250000.
     */
    private static void updateMutual(DynamicObject mutual, String realnumber, BigDecimal val) {
        if (mutual == null) {
            return;
        }
        int precison = RateFormulaProvider.getPrecision(mutual);
        if (val == null) {
            mutual.set(realnumber, null);
        } else if (val.compareTo(BigDecimal.ZERO) == 0) {
            mutual.set(realnumber, BigDecimal.ZERO);
        } else {
            mutual.set(realnumber, BigDecimal.ONE.divide(val, precison, RoundingMode.HALF_UP));
        }
    }

    // 获取汇率数据，共享场景的组织按场景0查询，其余按当前场景查询
    private static Map<Object, DynamicObject> getExchangeRateData(FixedItem ctx,
                                                                  String type,
                                                                  Set<Long> writeEntityIds, Collection<String> ratefields) {
        // Results from both loads are merged by primary key into one map.
        Map<Object, DynamicObject> data = new HashMap<>(8);
        Long modelId = ctx.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode node = MemberReader.findScenaMemberByNum(modelNum, ctx.getScenarioNum());
        Set<Long> unShareIds = new HashSet<>(writeEntityIds);
        // Organisations returned here are removed from unShareIds below, so each organisation is
        // read either from scene 0 or from the current scenario.
        Set<Long> shareIds = ExchangeRateShareSceneHelper.getRateShareIdsApplyScene(writeEntityIds, node.getId());
        if (shareIds.size() > 0) {
            Map<Object, DynamicObject> data1 = BusinessDataServiceHelper.loadFromCache(
                    "bcm_exchagerate", String.join(",", ratefields),
                    getQfilter(ctx, type, shareIds, Boolean.TRUE).toArray());
            data1.forEach((k, v) -> {
                DynamicObject object = data.put(k, v);
            });
        }
        unShareIds.removeAll(shareIds);
        if (writeEntityIds.size() > 0) {
            Map<Object, DynamicObject> data2 = BusinessDataServiceHelper.loadFromCache(
                    "bcm_exchagerate", String.join(",", ratefields),
                    getQfilter(ctx, type, unShareIds, Boolean.FALSE).toArray());
            data2.forEach((k, v) -> {
                DynamicObject object = data.put(k, v);
            });
        }
        return data;

    }

    /**
     * Filters on model, scene (0 for shared organisations, otherwise the context scenario id), the
     * year/period filter for type, and entity in the given ids.
     */
    private static QFBuilder getQfilter(FixedItem ctx, String type, Set<Long> writeEntityIds, Boolean isshare) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", ctx.getModelId());
        if (isshare) {
            qfBuilder.and(new QFBuilder("scene", "=", 0L));
        } else {
            qfBuilder.and(new QFBuilder("scene", "=", ctx.getScenarioId()));
        }
        QFBuilder fyandperiod = QCfilterUtils.getFyAndPeriodFilter(String.valueOf(ctx.getModelId()),
                String.valueOf(ctx.getFyId()), String.valueOf(ctx.getPeriodId()), type);
        qfBuilder.and(fyandperiod);
        qfBuilder.and(new QFBuilder("entity", "in", writeEntityIds));
        return qfBuilder;
    }

    /**
     * Exchange-rate organisations of the model. Users without root permission on the model also
     * lose the organisations they hold no-permission or read-only access on. Rows are ordered by
     * level and then id.
     */
    private static DynamicObjectCollection getWriteRateSchema(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("isexchangerate", "=", true));
        // 过滤掉无数据填报权限的汇率组织
        boolean adminUserBol = MemberPermHelper
                .ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch(
                    "bcm_entitymembertree", String.valueOf(modelId),
                    RequestContext.get().getUserId());
            Set<Long> ids = new HashSet(16);
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()));
            qFilter.and("id", "not in", ids);
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree",
                "id,name,number,longnumber,level,parent.id as parent_id,issharescene", qFilter.toArray(),
                "level, id");
        return dcs;
    }

    /**
     * Imported rows are source numbers, columns are target numbers, and values are period-end
     * rates. Matching rows are overwritten, and missing pairs become new rows appended after the
     * highest eseq. Triangle rows are then renumbered after the new rows. All saves and the cube
     * write share one transaction; a failure rolls back and puts the message in box. An empty
     * table returns an empty box at once.
     */
    public static ResultBox sysImportRate(FixedItem context, Table<String, String, BigDecimal> signedtable) {
        ResultBox box = ResultBox.of();
        if(signedtable.isEmpty()) return box;
        // 接口导入的汇率保存方法是覆盖原汇率数据，使用新的汇率数据
        String searchFields = "id,source,target,mutual,precision,fromid,triangle,periodend,eseq,modifier,modifytime";

        // Sorted by eseq, so the last row holds the highest sequence number.
        DynamicObject[] currentRates = BusinessDataServiceHelper.load("bcm_exchagerate",
                searchFields, new QFilter[] { getFilter(context, false) }, "eseq");

        // 如果维护的汇率还有新增的汇率数据，取出来固定
        Set<String> sourceNumber = signedtable.rowKeySet();
        Set<String> targetNumber = signedtable.columnKeySet();

        // Source members are read from the process tree and targets from the currency tree, by
        // number within the model. Both are indexed by number for building new rows.
        QFilter sourceQF = new QFilter("number", "in", sourceNumber)
                .and("model", "=", context.getModelId());
        QFilter targetQF = new QFilter("number", "in", targetNumber)
                .and("model", "=", context.getModelId());
        Map<Object, DynamicObject> source = BusinessDataServiceHelper
                .loadFromCache("bcm_processmembertree", sourceQF.toArray());
        Map<Object, DynamicObject> target = BusinessDataServiceHelper
                .loadFromCache("bcm_currencymembertree", targetQF.toArray());
        Map<String, DynamicObject> sourceNumber2Dy = new HashMap<>(source.size());
        Map<String, DynamicObject> targetNumber2Dy = new HashMap<>(target.size());
        source.values().stream().forEach(s -> sourceNumber2Dy.put(s.getString("number"), s));
        target.values().stream().forEach(s -> targetNumber2Dy.put(s.getString("number"), s));

        Long sceneId = context.getScenarioId();
        DynamicObject scene = null;
        // The scene is loaded only for a valid id; otherwise new rows get a null scene.
        if (LongUtil.isvalidLong(sceneId)) {
            scene = BusinessDataServiceHelper.loadSingle( sceneId,"bcm_scenemembertree");
        }
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(context.getEntityId(),
                "bcm_entitymembertree");
        DynamicObject fy = BusinessDataServiceHelper.loadSingle(context.getFyId(),
                "bcm_fymembertree");
        DynamicObject period = BusinessDataServiceHelper.loadSingle(context.getPeriodId(),
                "bcm_periodmembertree");

        int length = currentRates.length;
        // 需要更新的汇率
        List<DynamicObject> updateRates = new ArrayList<>(length);
        // 需要新增的汇率
        List<DynamicObject> waitAddRates = new ArrayList<>(length);

        // 数据表的数据
        Table<String, String, Long> datatable = HashBasedTable.create();
        Map<Long,DynamicObject> id2Dy= new HashMap<>(length);
        // The next sequence number is one past the last row: existing eseq values 1 to 5 give 6,
        // and no rows gives 1.
        int maxSeq = length > 0 ? currentRates[length - 1].getInt("eseq") + 1 : 1;

        // Lets a row id be found by (source number, target number). If a pair appears twice, the
        // later row's id wins.
        Arrays.stream(currentRates)
                .forEach(s->{
                    datatable.put(s.getString("source.number"),s.getString("target.number"),s.getLong("id"));
                    id2Dy.put(s.getLong("id"),s);
                });

        // 分出数据表中已有的需要更新的数据，和需要新增的数据
        Map<Long, DynamicObject> updateDys = new HashMap<>(length);
        // Matched cells update periodend (rounded to 15 decimals), modifier and modifytime on the
        // loaded row. Unmatched cells become new rows at the current maxSeq, which then advances.
        for (Table.Cell<String, String, BigDecimal> data : signedtable.cellSet()) {
            Long s = datatable.get(data.getRowKey(), data.getColumnKey());
            if (LongUtil.isvalidLong(s)) {
                DynamicObject changedObj = id2Dy.get(s);
                if (changedObj != null) {
                    updateDys.put(s, changedObj);
                    changedObj.set("periodend", data.getValue().setScale(15, RoundingMode.HALF_UP));
                    changedObj.set("modifier", RequestContext.get().getCurrUserId());
                    changedObj.set("modifytime", TimeServiceHelper.now());
                    updateRates.add(changedObj);
                }
            } else {
                waitAddRates.add(generateRowData(context.getModelId(), scene, entity, fy, period,
                        sourceNumber2Dy.get(data.getRowKey()), targetNumber2Dy.get(data.getColumnKey()), data.getValue(), maxSeq));
                maxSeq++;
            }
        }

        // 更新seq
        List<DynamicObject> triangleUpateSeq = new ArrayList<>(length);
        for (DynamicObject obj : currentRates) {
            if (!StringUtils.isEmpty(obj.getString("triangle"))) {
                DynamicObject updateDy = updateDys.get(obj.getLong("id"));
                if (updateDy != null) {
                    updateDy.set("eseq", maxSeq);
                } else {
                    obj.set("eseq", maxSeq);
                    triangleUpateSeq.add(obj);
                }
                maxSeq++;
            }
        }
        // 准备最后一批olap写入数据
        List<DynamicObject> allrates = new ArrayList<>();
        allrates.addAll(updateRates);
        allrates.addAll(waitAddRates);

        TXHandle tx = TX.required("bcm_sysImportExchangeRatePlan");
        try {
            SaveServiceHelper.save(waitAddRates.toArray(new DynamicObject[] {}));
            SaveServiceHelper.update(updateRates.toArray(new DynamicObject[] {}));
            OperateOption op = OperateOption.create();
            // These two variables, both set to "false", are passed only with the seq-only update
            // of triangle rows, not with the rate updates above.
            op.setVariableValue("updateModifyDate", "false");
            op.setVariableValue("currentUserId", "false");
            SaveServiceHelper.update(triangleUpateSeq.toArray(new DynamicObject[] {}),op);
            ExchangeRateShareSceneHelper.saveOlap4Rows(allrates, false, context,
                    Lists.newArrayList("periodend"), OlapSourceEnum.M1);
        } catch (Exception e) {
            tx.markRollback();
            box.addError(e.getMessage());
        } finally {
            // The handle is closed on every path; after markRollback, closing it discards the
            // work.
            if (tx != null)
                tx.close();
        }
        return box;
    }

    /**
     * Builds an unsaved rate row with precision 15. periodend is stored exactly as given, without
     * rounding, and the caller does the save.
     */
    public static DynamicObject generateRowData(Long modelId, DynamicObject scene, DynamicObject entity,
                                                DynamicObject fy, DynamicObject period, DynamicObject source, DynamicObject taget,
                                                BigDecimal periodend, int seq) {
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
        rate.set("source", source);
        rate.set("target", taget);
        rate.set("model", modelId);
        rate.set("entity", entity);
        rate.set("scene", scene);
        rate.set("fy", fy);
        rate.set("period", period);
        rate.set("periodend", periodend);
        rate.set("modifier", RequestContext.get().getCurrUserId());
        rate.set("modifytime", TimeServiceHelper.now());
        rate.set("eseq", seq);
        rate.set("precision", 15);
        return rate;
    }

    /**
     * Selects the context's rate rows. The scene is 0 when the organisation shares rates in this
     * scenario, otherwise the scenario id resolved from the scenario number. The period is the
     * current one, or the previous one when isLastPeriod is set, and the entity is added when its
     * id is valid.
     */
    public static QFilter getFilter(FixedItem context, boolean isLastPeriod) {
        QFilter filter = null;
        Long modelid = context.getModelId();
        Long entityId = context.getEntityId();
        IDNumberTreeNode node = MemberReader.findScenaMemberByNum(context.getModelNum(), context.getScenarioNum());
        Long sceneId = node.getId();
        Long yearId = context.getFyId();
        Long periodId = context.getPeriodId();
        // A model, year or period id of 0 returns a constant 1 = 0 filter instead of building the
        // model filter.
        if (modelid == 0 || yearId == 0 || periodId == 0) {
            return new QFilter("1", "=", 0L);
        }
        filter = new QFilter("model", "=", modelid);

        if (ExchangeRateShareSceneHelper.isInRateShare(entityId.toString(), sceneId.toString())) {
            filter = filter.and(new QFilter("scene", "=", 0L));
        } else {
            filter = filter.and(new QFilter("scene", "=", sceneId));
        }
        String type = PeriodTypeEnum.CURRENT.getIndex();
        if (isLastPeriod) {
            type = PeriodTypeEnum.PRE.getIndex();
        }
        QFBuilder builder = QCfilterUtils.getFyAndPeriodFilter(modelid.toString(), yearId.toString(), periodId.toString(), type);
        QFilter[] qfs = builder.toArray();
        for (QFilter qf : qfs) {
            filter.and(qf);
        }
        if (LongUtil.isvalidLong(entityId)) {
            filter = filter.and(new QFilter("entity", "=", entityId));
        }
        return filter;
    }
}
