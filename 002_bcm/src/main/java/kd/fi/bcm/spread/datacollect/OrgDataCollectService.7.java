package kd.fi.bcm.spread.datacollect;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * 整个单据的采集
 */
public class OrgDataCollectService {

    /**
     * 整个上下文
     */
    private OrgDCContext _ctx;

    /**
     * 采集是否成功(是否有公式)
     */
    private AtomicInteger successacctSum = new AtomicInteger(0);

    private DataTrace2FromService dtfs;

    boolean isOpenTrace;

    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    /* 合并公司 升降管控映射 */
    boolean isAutoConventMyCompany = false;

    int INIT_TEN = 10;

    private void collectFloatCal(long tmp, int accountreclass, String currency, List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim,
                                 Map<String, Long> filterDimSetting) {
        // groupingBy rejects a null key, so every formula handed in must carry a float area.
        Map<String, List<AbstractFormula>> formulaByArea = batchCalList.stream().collect(Collectors.groupingBy(AbstractFormula::getFloatarea));
        TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(tmp);
        // toMap rejects a null value, so each area needs a non-null scope map.
        Map<String, Map<String, List<DynaMembScopeInfo>>> area2scope = formulaByArea.keySet().stream().collect(Collectors.toMap(area -> area, area -> AnalysisFormulaUtil.getFloatDimmScope(templateModel, area)));
        Map<String, List<String>> sameScopeArea = groupAreaByFloatDim(area2scope);
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish groupAreaByFloatDim %d", _ctx.getOrg(), tmp, sameScopeArea.size()));
        // 获取全部关联公司成员
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(_ctx.getModelNum()));
        // 关联公司
        boolean myCompanyInPage = false;
        // 为默认公司
        boolean isMyCompanyInPage = false;
        // Read only when isAutoConventMyCompany is set. With it set, a template missing from the
        // context map fails here.
        Map<String, String> comMemMap = (Map<String, String>) _ctx.getComMemMaps().get(tmp);
        // 参数设置 且 页面选择关联公司 再做处理
        if (isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
            myCompanyInPage = true;
            isMyCompanyInPage = "MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber())) ? true : false;
        }
        List<AbstractFormula> failFormula = Lists.newArrayList(), tipFormula = Lists.newArrayList();
        List<DynamicObject> logs = new ArrayList<>(INIT_TEN), tips = new ArrayList<>(INIT_TEN);
        // 维度两边的属性的绑定关系
        Table<String, String, String> param2BcmDim = AnalysisFormulaUtil.getParam2BcmDim(_ctx.getModelId());
        for (List<String> areas : sameScopeArea.values()) {
            List<AbstractFormula> formulaList = new ArrayList<>(INIT_TEN);
            for (String area : areas) {
                formulaList.addAll(formulaByArea.get(area));
            }
            //prepared before collect cal and key set
            RefParamResult refParamResult = CollectCalculateHelp.packRefParam(formulaList, glDimToBcmDim, param2BcmDim, filterDimSetting);

            // 无匹配的公式成员 refParamResult.getFloatParam()  取浮动成员
            if (MapUtils.isEmpty(refParamResult.getRefParam()) && MapUtils.isEmpty(refParamResult.getFloatParam())) {
                // With nothing to match, only the first formula of the group is reported; the rest
                // of the group is skipped without its own message. The list is never empty because
                // each area came from groupingBy.
                AbstractFormula abstractFormula = formulaList.get(0);
                abstractFormula.setMsg(ResManager.loadKDString("无匹配的浮动成员，请检查公式和维度映射配置。", "OrgDataCollectService_17",
                        "fi-bcm-business", new Object[0]));
                failFormula.add(abstractFormula);
                continue;
            }
            CollectCalculateService collectCalService = getCollectCalculateService(tmp, accountreclass, currency, refParamResult);
            // Every area's formulas are registered on the same service before calculateCollect, so
            // one collect pass covers the whole group.
            List<Pair<List<ExpressStatus>, List<AbstractFormula>>> statusAndBatchFormuls = addBatchFormula(formulaByArea, failFormula,
                    tipFormula, areas, collectCalService);
            // Must run before the result set and parameter index are read below.
            collectCalService.calculateCollect();
            Map<String, Object> collectResultSet = collectCalService.getCollectResultSet();
            Map<String, Integer> formulaKey2ParamIndex = collectCalService.getFormulaKey2ParamIndex();
            ICollectResultHandle refresultHandler = getiCollectResultHandle(glDimToBcmDim, refParamResult, param2BcmDim);
            //every batch formula

            for (Pair<List<ExpressStatus>, List<AbstractFormula>> statusAndBatchFormul : statusAndBatchFormuls) {
                List<ExpressStatus> statusList = statusAndBatchFormul.p1;
                List<AbstractFormula> batchCalFromula = statusAndBatchFormul.p2;
                List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList, batchCalFromula, collectResultSet
                        , _ctx.getModelId(), refParamResult.getGlMem2BcmMems(), failFormula, formulaKey2ParamIndex, param2BcmDim);
                // The emptiness check runs after this filter; a batch reduced to nothing is
                // skipped without logging.
                batchCalFromula = checkCM014(batchCalFromula);
                if (batchCalFromula.isEmpty()) {
                    continue;
                }
                LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish batchCaculateFormula, statusListSize %d"
                        , _ctx.getOrg()
                        , tmp
                        , batchCalFromula.size()));

                //caution every packkey can be overwrite key/mem
                HashMap<String, String> protoComMems = new HashMap<String, String>(16);
                // 输出层级页面维度
                Map<String, String> comMems = (Map<String, String>) _ctx.getComMemMaps().get(tmp);
                for (Map.Entry<String, String> entry : comMems.entrySet()) {
                    String dim = entry.getKey();
                    if (ObjectUtils.equals(dim, batchCalFromula.get(0).getRowcols())) {
                        continue;
                    }
                    protoComMems.put(dim, entry.getValue());
                }
                // Formula dimension pairs are keyed by batch position and later looked up with the
                // same index i used for statusList.
                Map<Integer, Pair<Map<String, List<String>>, List<String>>> index2formulaGlDim = new HashMap<>(INIT_TEN);
                for (int i = 0; i < batchCalFromula.size(); i++) {
                    String formulaStr = batchCalFromula.get(i).getFormulaStr();
                    Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formulaStr);
                    index2formulaGlDim.put(i, pair);
                }
                boolean isEntityFloat = false;
                int entityIndex = -1;
                if (!batchCalFromula.isEmpty()) {
                    AbstractFormula f = batchCalFromula.get(0);
                    List<String> rowcolList = new ArrayList<>(INIT_TEN);
                    String[] rowcols = f.getRowcols();
                    CollectionUtils.addAll(rowcolList, rowcols);
                    entityIndex = rowcolList.indexOf(DimTypesEnum.ENTITY.getNumber());
                    if (entityIndex != -1) {
                        List<String> rowcoMemlList = new ArrayList<>(INIT_TEN);
                        String[] rowcolMemNum = f.getRowcolMemNum();
                        CollectionUtils.addAll(rowcoMemlList, rowcolMemNum);
                        String entityNum = rowcoMemlList.get(entityIndex);
                        // "@" marks the entity member as floating, to be filled from each pack
                        // key.
                        isEntityFloat = "@".equals(entityNum);
                    }
                }
                // 不是浮动的 就认为维度禁用
                if (!isEntityFloat) {
                    // 页面上没有关联公司 参数设置有映射配置且管控计算
                    for (AbstractFormula formula : batchCalFromula) {
                        // Skips a formula only when the page carries the related-company dimension
                        // but auto conversion is off.
                        if (myCompanyInPage && (!myCompanyInPage || !isAutoConventMyCompany)) continue;
                        dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, formula, _ctx.getOrg());
                    }
                }
                LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: packKyesSize : %d个", _ctx.getOrg(), tmp, packKeys.size()));

                //every pack key should eval express
                for (IPackKey key : packKeys) {
                    // Each pack key gets a fresh service state. Expressions are re-registered in
                    // formula order so statusList index i matches batchCalFromula index i.
                    // packKeys were already built from the earlier statusList contents.
                    statusList.clear();
                    collectCalService.reset();
                    collectCalService.get_cs().setOpenTrace(isOpenTrace);
                    for (AbstractFormula formula : batchCalFromula) {
                        statusList.add(collectCalService.addCollectCalculateExpress(formula.getFormulaStr()));
                    }

                    // 值维度是浮动且存在配置 确定一个组织就能确定其他的组织
                    String orgNum = getOrgNum(batchCalFromula, isEntityFloat, entityIndex, (PackKey) key);
                    for (int i = 0; i < statusList.size(); i++) {
                        AbstractFormula formula = batchCalFromula.get(i);
                        String[] rowcols = formula.getRowcols();
                        String[] rowcolMemNum = formula.getRowcolMemNum();
                        String[] dimMems = fillDimMems(rowcolMemNum, (PackKey) key);
                        // !myCompanyInPage && formula.getAutoConvent() != -1  页面不存在关联公司 且 参数设置下存在映射配置  AutoConvent = -1 设置为不控制的
                        // 页面存在关联公司 且 启用了关联公司管控配置  添加关联组织 添加关联公司维度
                        if ((!myCompanyInPage || myCompanyInPage && isAutoConventMyCompany) && isEntityFloat && StringUtils.isNotEmpty(orgNum)) {
                            Pair<List<String>, List<String>> pair = dealMycompanyByRowCol(assoMembs, myCompanyInPage, isMyCompanyInPage, orgNum, formula, rowcols, dimMems);
                            rowcols = ((List<String>) pair.p1).toArray(new String[0]);
                            dimMems = ((List<String>) pair.p2).toArray(new String[0]);
                        }

                        String formulaStr = formula.getFormulaStr();
                        // Evaluation errors come back as an Exception value rather than being
                        // thrown, so one failing formula does not stop the rest of the key.
                        Object value = collectCalService.evalExpress(statusList.get(i), key, refresultHandler);
                        if (value instanceof Exception) {
                            AbstractFormula abstractFormula = formula;
                            abstractFormula.setMsg(((Exception) value).getMessage());
                            failFormula.add(abstractFormula);
                        } else {
                            collectValue2Olap(tmp, rowcols, logs, dimMems, formulaStr, value);
                            collectTraceData(statusList.get(i), collectCalService, protoComMems, rowcols, dimMems, index2formulaGlDim.get(i), glDimToBcmDim,
                                    refParamResult.getGlDimBcmMem2GlMems(), param2BcmDim);
                            collectErrorMesg(tmp, logs, tips, statusList, collectCalService, i, rowcols, dimMems, formulaStr);
                        }
                    }
                    // Counts the group's formulas once, only while nothing has succeeded yet and
                    // no log rows exist. logs accumulates across all groups and keys.
                    if (successacctSum.get() == 0 && logs.size() == 0) {
                        successacctSum.addAndGet(formulaList.size());
                    }
                }
            }
            LOGGER.info(String.format("bcm_calculateByTemplate %s entity's %s template finish packKey calculate", _ctx.getOrg(), tmp));
        }
        // Failure and tip logs are written once, after every group has been processed.
        saveFailLog(failFormula, logs);
        saveTipLog(tipFormula, tips);
    }

    private List<Pair<List<ExpressStatus>, List<AbstractFormula>>> addBatchFormula(Map<String, List<AbstractFormula>> formulaByArea, List<AbstractFormula> failFormula,
                                                                                   List<AbstractFormula> tipFormula, List<String> areas, CollectCalculateService collectCalculateService) {
        List<Pair<List<ExpressStatus>, List<AbstractFormula>>> statusAndBatchFormuls = new ArrayList<>(INIT_TEN);
        for (String area : areas) {
            List<ExpressStatus> statusList = new ArrayList<>(INIT_TEN);
            List<AbstractFormula> batchCalFromula = new ArrayList<>(INIT_TEN);
            collectCalFormula(formulaByArea.get(area), collectCalculateService, statusList, batchCalFromula,
                    failFormula, tipFormula);
            Pair<List<ExpressStatus>, List<AbstractFormula>> pair = new Pair<>(statusList, batchCalFromula);
            statusAndBatchFormuls.add(pair);
        }
        return statusAndBatchFormuls;
    }

    /**
     * Groups float areas whose floating dimensions and member scopes match, so one collect pass
     * serves them all. The first area of a match becomes the key, and sameArea stops an area
     * joining two groups. If A and C share scopes and B differs, the result is {A:[A,C], B:[B]}.
     * Which area becomes the key follows map iteration order.
     */
    private static Map<String, List<String>> groupAreaByFloatDim(Map<String, Map<String, List<DynaMembScopeInfo>>> area2scope) {
        Map<String, List<String>> sameScopeArea = new HashMap<>(16);
        ArrayList<String> sameArea = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<DynaMembScopeInfo>>> entity : area2scope.entrySet()) {
            Map<String, List<DynaMembScopeInfo>> scope = entity.getValue();
            Set<String> dims = scope.keySet();
            String area = entity.getKey();
            for (Map.Entry<String, Map<String, List<DynaMembScopeInfo>>> entityScope : area2scope.entrySet()) {
                String scopeArea = entityScope.getKey();
                if (sameArea.contains(scopeArea)) continue;
                if (ObjectUtils.equals(area, scopeArea)) {
                    sameScopeArea.computeIfAbsent(area, e -> new ArrayList<>(10)).add(scopeArea);
                    sameArea.add(scopeArea);
                    continue;
                }
                Map<String, List<DynaMembScopeInfo>> scopeValue = entityScope.getValue();
                Set<String> scopeDims = scopeValue.keySet();
                if (dims.size() == scopeDims.size() && dims.containsAll(scopeDims)) {
                    boolean same = true;
                    for (String dim : dims) {
                        if (!same) break;
                        List<DynaMembScopeInfo> scopeInfos = scope.get(dim);
                        List<DynaMembScopeInfo> dynaMembScopeInfos = scopeValue.get(dim);
                        // Scope lists are compared by size plus containsAll, so order is ignored
                        // and matching relies on DynaMembScopeInfo equality.
                        if (scopeInfos.size() != dynaMembScopeInfos.size() || !scopeInfos.containsAll(dynaMembScopeInfos)) {
                            same = false;
                        }
                    }
                    if (same) {
                        sameScopeArea.computeIfAbsent(area, e -> new ArrayList<>()).add(scopeArea);
                        sameArea.add(scopeArea);
                    }
                }
            }
        }
        return sameScopeArea;
    }

    // 处理行列关联公司逻辑
    private Pair<List<String>, List<String>> dealMycompanyByRowCol(Table<String, String, String> assoMembs, boolean myCompanyInPage, boolean isMyCompanyInPage
            , String orgNum, AbstractFormula formula, String[] rowcols, String[] dimMems) {
        List<String> rowcolList = new ArrayList<>(INIT_TEN);
        List<String> rowcolMemNumlist = new ArrayList<>(INIT_TEN);
        CollectionUtils.addAll(rowcolList, rowcols);
        CollectionUtils.addAll(rowcolMemNumlist, dimMems);
        if (isMyCompanyInPage) {
            rowcolList.add(DimTypesEnum.MYCOMPANY.getNumber());
            String redirectMyCompany = getRedirectMyCompany(assoMembs, formula, orgNum);
            rowcolMemNumlist.add(redirectMyCompany);
        } else if (!myCompanyInPage && formula.getAutoConvent() != -1) {
            int myCompanyIndex = rowcolList.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
            if (myCompanyIndex != -1) {
                rowcolMemNumlist.set(myCompanyIndex, orgNum);
            }
        }
        return new Pair<>(rowcolList, rowcolMemNumlist);
    }

    // 获取公式中 值维度浮动的组织 按行成员  公式对应的行列成员数量、顺序是一样的
    private String getOrgNum(List<AbstractFormula> batchCalFromula, boolean isEntityFloat, int entityIndex, PackKey key) {
        String orgNum = "";
        if (isEntityFloat) {
            AbstractFormula formula = batchCalFromula.get(0);
            String[] rowcolMemNum = formula.getRowcolMemNum();
            String[] dimMems = fillDimMems(rowcolMemNum, key);
            orgNum = dimMems[entityIndex];
        }
        return orgNum;
    }

    /**
     * Rewrites the formula's rowcols and member numbers in place before the pack-key loop, so
     * later fillDimMems calls see the added or replaced related-company member.
     */
    private static void dealFormulaMyCompany(Table<String, String, String> assoMembs, boolean myCompanyInPage, boolean isMyCompanyInPage, AbstractFormula
            formula, String org) {
        ArrayList<String> rowcolList = new ArrayList<>(10);
        String[] rowcols = formula.getRowcols();
        CollectionUtils.addAll(rowcolList, rowcols);

        // The formula already has the related-company dimension, so nothing is appended.
        // isMyCompanyInPage implies myCompanyInPage, so repeated calls never add the dimension
        // twice.
        if (myCompanyInPage && rowcolList.contains(DimTypesEnum.MYCOMPANY.getNumber())) {
            return;
        }

        boolean entityInPageView = true;
        if (rowcolList.contains(DimTypesEnum.ENTITY.getNumber())) {
            entityInPageView = false;
        }

        ArrayList<String> rowcolMemNumlist = new ArrayList<>(10);
        String[] rowcolMemNum = formula.getRowcolMemNum();
        CollectionUtils.addAll(rowcolMemNumlist, rowcolMemNum);
        // Uses the page organisation when entity is not on a row or column, otherwise the
        // formula's own entity member.
        String orgNum = entityInPageView ? org : rowcolMemNumlist.get(rowcolList.indexOf(DimTypesEnum.ENTITY.getNumber()));
        if (isMyCompanyInPage) {
            rowcolList.add(DimTypesEnum.MYCOMPANY.getNumber());
            String redirectMyCompany = getRedirectMyCompany(assoMembs, formula, orgNum);
            // A redirect of "$ECur" is replaced by the organisation number itself.
            // dealMycompanyByRowCol does not make this replacement.
            if ("$ECur".equals(redirectMyCompany)) {
                redirectMyCompany = orgNum;
            }
            rowcolMemNumlist.add(redirectMyCompany);
        } else if (!myCompanyInPage && formula.getAutoConvent() != -1) {
            int myCompanyIndex = rowcolList.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
            if (myCompanyIndex != -1) {
                rowcolMemNumlist.set(myCompanyIndex, orgNum);
            }
        }
        formula.setRowcols(rowcolList.toArray(new String[0]));
        formula.setRowcolMemNum(rowcolMemNumlist.toArray(new String[0]));
    }

    /**
     * 采集数据追溯
     *
     * @param status
     * @param collectCalService
     * @param protoComMems
     * @param rowcols
     * @param rowcolMemNum
     */
    private void collectTraceData(ExpressStatus status, CollectCalculateService collectCalService, HashMap<String, String> protoComMems, String[] rowcols, String[] rowcolMemNum,
                                  Pair<Map<String, List<String>>, List<String>> formulaGlDims, Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems,
                                  Table<String, String, String> param2BcmDim) {
        // Cloned so the prototype page members shared by every key and formula stay unchanged.
        HashMap<String, String> mems = (HashMap<String, String>) protoComMems.clone();
        if (isOpenTrace) {
            DataTraceFrom dc = collectCalService.get_cs().getCollectFormulaForTrace(status, Arrays.asList(rowcols), Arrays.asList(rowcolMemNum), formulaGlDims, glDimToBcmDim
                    , glDimBcmMem2GlMems, false, param2BcmDim);
            if (dc != null) {
                String originalOrg = null;
                for (int j = 0; j < rowcols.length; j++) {
                    mems.put(rowcols[j], rowcolMemNum[j]);
                    if (rowcols[j].equals(DimTypesEnum.ENTITY.getNumber())) {
                        originalOrg = rowcolMemNum[j];
                    }
                }
                // For a translation currency, entity and currency are taken from the translated
                // pair. Entity is then set back to the rowcol entity when one exists, so only
                // currency keeps the translated value in that case.
                if (CurrencyTool.isTransCurrency(mems.get(DimTypesEnum.CURRENCY.getNumber()))) {
                    Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelId(), _ctx.getOrgId(),
                            mems.get(DimTypesEnum.PROCESS.getNumber()), mems.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
                    mems.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
                    mems.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
                }
                if (originalOrg != null) {
                    mems.put(DimTypesEnum.ENTITY.getNumber(), originalOrg);
                }
                dtfs.saveCellDataTemp(mems, dc, 1);
            }
        }
    }
}
