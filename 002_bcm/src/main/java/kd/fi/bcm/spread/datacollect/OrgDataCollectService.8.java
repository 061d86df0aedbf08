package kd.fi.bcm.spread.datacollect;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;

/**
 * 组织数据采集核心逻辑
 */
public class OrgDataCollectService {
    private OrgDCContext _ctx;
    private List<Long> sortTempids;
    private Map<Long, DynamicObject> reportMap;
    private int failacctSum = 0;
    private int tipLogSum = 0;
    private AtomicInteger successacctSum = new AtomicInteger(0);
    private int dcsize = 10000;
    /**
     * Upper bound on log rows written per save call.
     */
    private int batchlogsize = 1;
    private Sheet sheet;
    boolean isStringCheck = true;
    // 初始容量,默认10
    int INIT_TEN = 10;


    /**
     * Writes at most one entry per formula. The first child expression with an error becomes a
     * fail log; one with only a tip becomes a tip log. For the same expression the error is
     * checked before the tip. Index i must address the same formula in statusList as in the
     * caller's formula list.
     */
    private void collectErrorMesg(long tmp, List<DynamicObject> logs, List<DynamicObject> tips, List<ExpressStatus> statusList,
                                  CollectCalculateService collectCalculateService, int i, String[] rowcols, String[] dimMems, String formulaStr) {
        // 收集异常公式日志
        Map<String, String> errorMsg = collectCalculateService.get_cs().getErrorMsg();
        Map<String, String> tipLogs = collectCalculateService.get_cs().getTipLogMsg();
        if (errorMsg.size() != 0 || tipLogs.size() != 0) {
            for (String e : statusList.get(i).getChildParseExpr()) {
                if (errorMsg.get(e) != null) {
                    logs.add(getLog(formulaStr, errorMsg.get(e), tmp, rowcols, dimMems, 0));
                    break;
                } else if (tipLogs.get(e) != null) {
                    tips.add(getTipLog(formulaStr, tipLogs.get(e), tmp, rowcols, dimMems, 0));
                    break;
                }

            }

        }
    }


    // 校验公式字符串数据类型
    private List<AbstractFormula> checkCM014(List<AbstractFormula> batchCalFromula) {
        // With isStringCheck true every formula passes. Formulas carrying a message are removed
        // only when it is false.
        return batchCalFromula.stream()
                .filter(formula -> isStringCheck || formula.getMsg() == null).collect(Collectors.toList());
    }

    private void saveFailLog(List<AbstractFormula> failFormula, List<DynamicObject> logs) {
        if (!logs.isEmpty()) {
            failacctSum += logs.size();
            // failacctSum counts every log, but only the first batchlogsize rows are written. For
            // example, 5 logs add 5 to the count and save one row.
            logs = logs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
        }
        saveLog(failFormula);

    }

    private void saveTipLog(List<AbstractFormula> tipFormula, List<DynamicObject> tips) {
        if (!tips.isEmpty()) {
            tipLogSum += tips.size();
            // tipLogSum counts every tip, but only the first batchlogsize rows are written here.
            // Tips built from tipFormula are added to the count separately.
            tips = tips.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(tips.get(0).getDynamicObjectType(), tips.toArray());
        }
        saveTipLog(tipFormula);
    }

    private void saveTipLog(List<AbstractFormula> tipFormula) {
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        tipFormula.forEach(f -> tipLogs.add(getTipLog(f)));
        if (!tipLogs.isEmpty()) {
            BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());
        }
        tipLogSum += tipLogs.size();
    }

    private void collectCalFormula(List<AbstractFormula> batchCalList, CollectCalculateService collectCalculateService,
                                   List<ExpressStatus> statusList, List<AbstractFormula> batchCalFromula,
                                   List<AbstractFormula> failFormula, List<AbstractFormula> tipFormula) {
        // Formulas that already carry a message fail without parsing. Those that parse are
        // appended to statusList and batchCalFromula together, which keeps the two lists
        // index-aligned.
        for (AbstractFormula formula : batchCalList) {
            if (StringUtils.isNotEmpty(formula.getMsg())) {
                failFormula.add(formula);
                continue;
            }
            ExpressStatus expressStatus = collectCalculateService
                    .addCollectCalculateExpress(formula.getFormulaStr());
            if (expressStatus.hasException()) {
                formula.setMsg(expressStatus.getException().getMessage());
                // A NotificationException makes the formula a tip and any other exception a
                // failure. The message is kept on the formula either way.
                if ((Object) expressStatus.getException() instanceof NotificationException) {
                    tipFormula.add(formula);
                } else {
                    failFormula.add(formula);
                }
                continue;
            }
            statusList.add(expressStatus);
            batchCalFromula.add(formula);
        }
    }

    private String[] fillDimMems(String[] rowcolMemNum, PackKey key) {

        // 取公式行列存放的成员编码
        String[] cloneMems = rowcolMemNum.clone();
        // 给@赋值
        for (String bcmMem : key.getBcmMems()) {
            if (StringUtil.isEmptyString(bcmMem)) {
                continue;
            }
            for (int j = 0; j < cloneMems.length; j++) {
                if ("@".equals(cloneMems[j])) {
                    cloneMems[j] = bcmMem;
                    break;
                }
            }
        }
        return cloneMems;
    }

    private void collectValue2Olap(long tmp, String[] rowcols, List<DynamicObject> logs, String[] cloneMems,
                                   String formulaStr, Object value) {

        // Exceptions are recorded as fail logs and are not counted as successes.
        if (value instanceof Exception) {// 取值出错了,错误信息已经封装到异常对象中
            logs.add(getLog(formulaStr, DataCollectUtil.getErrorMsg((Exception) value), tmp, rowcols, cloneMems, 0));
        } else {
            if (value instanceof Number) {
                // Any numeric zero, including 0.0, -0.0 and BigDecimal zero, is stored as null but
                // still counted as a success.
                if (((Number) value).doubleValue() == 0.0) {
                    // 0.0当null处理
                    DataCollectServiceHelper.saveSpreadData(tmp, rowcols, cloneMems, null, _ctx.getOrg(), _ctx, dcsize);
                    successacctSum.getAndIncrement();
                } else {
                    DataCollectServiceHelper.saveSpreadData(tmp, rowcols, cloneMems, value, _ctx.getOrg(), _ctx, dcsize);
                    successacctSum.getAndIncrement();
                }
            } else {
                DataCollectServiceHelper.saveSpreadData(tmp, rowcols, cloneMems, value, _ctx.getOrg(), _ctx, dcsize);
                successacctSum.getAndIncrement();
            }
        }
    }

    private ICollectResultHandle getiCollectResultHandle(Map<String, String> glDimToBcmDim, RefParamResult refParamResult, Table<String, String, String> param2BcmDim) {

        ICollectResultHandle handle = new ICollectResultHandle() {
            public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
                // A result that is not a Map leaves the formula value unset.
                if (collects instanceof Map) {
                    List<String> keys = (List<String>) (dynaKey.getKey(formula, glDimToBcmDim,
                            refParamResult.getGlDimBcmMem2GlMems(), param2BcmDim));
                    BigDecimal value = BigDecimal.ZERO;
                    // keys must not be empty, since keys.get(0) is read for a single key. With
                    // several keys the values are summed and nulls are skipped. A value that fails
                    // conversion sets the formula's exception while the rest still add up, e.g.
                    // 10, null and 5 give 15.
                    if (keys.size() > 1) {
                        // 映射到多个成员时给出提示,采集结果取汇总值
                        String msg = String.format(ResManager.loadKDString("%1s 映射多个核算维度成员 %2s。", "OrgDataCollectService_12",
                                "fi-bcm-business"), ((PackKey)dynaKey).getBcmMems(), String.join(",", keys));
                        formula.setTipLogMsg(msg);
                        // 汇总值
                        for (String key : keys) {
                            try {
                                Object v = ((Map) collects).get(key);
                                if (v == null) {
                                    continue;
                                }
                                BigDecimal bigDecimal = NumberUtil.toBigDecimal(v);
                                value = value.add(bigDecimal);
                            } catch (Exception e) {
                                formula.setException(e);
                            }
                        }
                        formula.setValue(value);
                    } else {
                        formula.setValue(((Map) collects).get(keys.get(0)));
                    }
                }
            }
        };
        return handle;
    }

    private CollectCalculateService getCollectCalculateService(long tmp, int accountreclass, String currency, RefParamResult refParamResult) {
        ICalContext ctx = getCalCtx(accountreclass, tmp, currency);
        ctx.setExternalDataProvider(new SheetDataProvider(sheet));
        ctx.setProperty("is_calc_collect_ref_param", refParamResult.getRefParam());
        ctx.setProperty("is_calc_collect_float_param", refParamResult.getFloatParam());
        ctx.setFormulaHandle(f -> SpecialCalLogic.dealAccountForAcct(ctx, f));
        CollectCalculateService collectCalculateService = new CollectCalculateService(ctx);
        return collectCalculateService;
    }


    /**
     * Expands an account float formula into one formula per member combination and appends them to
     * acctFloatList. dimValue is filled in place. Returns the error logs as p1 and the tip logs as
     * p2.
     */
    private static Pair<List<AbstractFormula>, List<AbstractFormula>> generateFloatAcctDy(Map<String, String> glDimToBcmDim, BatchFormulaList acctFloatList, AbstractFormula formula, Map<String, Set<String>> dimToMembs, List<List<String>> dimValue, Map<String, List<String>> floatDim2ParamMap) {
        List<AbstractFormula> logs = new ArrayList<>(10);
        List<AbstractFormula> tipLogs = new ArrayList<>(10);
        Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTip = new Pair<>(logs, tipLogs);
        String acct = formula.getFormulaStr();
        AtomicBoolean isAcct = new AtomicBoolean(false);
        functionTypeCheck(acct, isAcct, startsWithAcct());
        if (!isAcct.get()) {
            // Non-account formulas with one float dimension go to analyNotAcctFormula. With more
            // float dimensions, only param-float formulas pass without an error log. Neither case
            // adds formulas here.
            if (dimToMembs.size() == 1) {
                // 只有一个浮动维度
                analyNotAcctFormula(acctFloatList, formula, dimToMembs);
                return errorAndTip;
            } else {
                AtomicBoolean isParamFloatFormula = new AtomicBoolean(false);
                functionTypeCheck(acct, isParamFloatFormula, containParamFloatFormula());
                if (!isParamFloatFormula.get()) {
                    AbstractFormula logDy = genFormulaLog(formula, acct, ResManager.loadKDString("公式只支持单个浮动",
                            "OrgDataCollectService_13", "fi-bcm-business"));
                    logs.add(logDy);
                }
                return errorAndTip;

            }
        }
        // 浮动维度集合
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);
        // 循环参数生成公式,维度有顺序 bcmdimseq
        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        // 需要进行参与动态算维度, 把浮动维度及浮动成员取出

        for (String key : pair.p2) {
            // glDimToBcmDim 值对应的bcm维度 在dimtomem中获取成员值
            if (dimToMembs.get(glDimToBcmDim.get(key)) != null) {
                List<String> floatMembs = new ArrayList<>(dimToMembs.get(glDimToBcmDim.get(key)));
                if (!bcmDimSeq.contains(glDimToBcmDim.get(key))) {
                    bcmDimSeq.add(glDimToBcmDim.get(key));
                    dimValue.add(floatMembs);
                } else {
                    // 映射到同一bcm维度的,记下已有维度的位置
                    gldim2DimIndex.put(key, bcmDimSeq.indexOf(glDimToBcmDim.get(key)));
                }
            }
        }
        if (dimValue.isEmpty()) {
            return errorAndTip;
        }
        List<List<String>> result = new ArrayList<>();
        // 递归实现笛卡尔集,指定开始子列表索引,实现笛卡尔集,算出所有组合
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        // 核算维度 -> 成员集合
        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
        // 取值
        for (List<String> list : result) {
            for (int i = 0; i < list.size(); i++) {
                assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(i));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey()))
                        assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(entry.getValue()));
                }
            }
        }
        HashMultimap<String, String> orgToAssgrpMap = AnalysisFormulaUtil.getAssgrpMapValue(assgrpToDimvalueMap, null);
        // 替换计算
        Set<String> glDims = new HashSet<>();
        for (List<String> list : result) {
            HashMultimap<String, String> group = HashMultimap.create();
            int dimMemListSize = list.size();
            for (int i = 0; i < dimMemListSize; i++) {
                String key = String.join("_-", pair.p2.get(i), list.get(i));
                Set<String> vals = orgToAssgrpMap.get(key);
                for (String val : vals) {
                    group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), val, list.get(i)));
                    glDims.add(pair.p1.get(i));
                }
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        String key = String.join("_-", pair.p2.get(i), s);
                        Set<String> vals = orgToAssgrpMap.get(key);
                        for (String val : vals) {
                            group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), val, s));
                            glDims.add(pair.p1.get(i));
                        }
                    }
                }
            }
            int groupSize = group.size();
            // A combination is kept only if its multimap holds at least as many distinct pairs as
            // member positions. A member with no mapped value leaves the group short, and the
            // whole combination is then dropped. HashMultimap ignores duplicate pairs, so repeated
            // mappings do not make up the count.
            if (groupSize <= 0 || groupSize < dimMemListSize) {
                continue;
            }
            replaces.add(group);
        }
        // 所有总账维度都要有替换值
        if (pair.p1.size() != glDims.size()) {
            return errorAndTip;
        }
        for (String s : pair.p1) {
            if (!glDims.contains(s)) {
                return errorAndTip;
            }
        }

        String dimkey = Joiner.on("|").join(formula.getRowcols());
        String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
        for (HashMultimap<String, String> replace : replaces) {
            String tipMsg = "";
            // These are split again for each combination. Every generated formula therefore starts
            // from the parent's "@" placeholders, not from members written for the previous
            // combination.
            String[] dims = dimkey.split("\\|");
            String[] mems = membkey.split("\\|");

            String datafrom = formula.getFormulaStr();
            String notAcctFloatMem = " ";
            // 采集一次,修改dy.datafrom,dy.memberkey(含有@,则拿父公式的), 循环替换浮动维度,
            for (Map.Entry<String, String> entry : replace.entries()) {
                // Values are built as glDim|mappedValue|member, so params[0] is the gl dimension,
                // params[1] the mapped value and params[2] the float member.
                String[] params = entry.getValue().split("\\|");
                for (int i = 0; i < mems.length; i++) {
                    if ("@".equals(mems[i])) {
                        for (Map.Entry<String, String> dimentry : glDimToBcmDim.entrySet()) {
                            if (dimentry.getKey().equals(params[0]) && dims[i].equals(dimentry.getValue())) {
                                String param = params[2];
                                notAcctFloatMem = params[2];
                                mems[i] = param;
                            }
                        }
                    }
                }
                // All mapped values of one gl dimension are merged into one segment. For example,
                // values v1 and v2 for dim d give "d|v1,v2". A member mapped to more than one
                // value also yields a tip message.
                StringBuilder astMembStr = new StringBuilder(String.join("|", params[0], params[1]));
                List<String> glMems = new ArrayList<>(5);
                for (String v : replace.get(entry.getKey())) {
                    String[] subparams = v.split("\\|");
                    if (params[0].equals(subparams[0]) && !params[1].equals(subparams[1])) {
                        astMembStr.append(",").append(subparams[1]);
                        glMems.add(params[1]);
                    }
                }

                if (!glMems.isEmpty()) {
                    glMems.add(params[2]);
                    tipMsg = String.format(ResManager.loadKDString("%1s 映射多个核算维度成员 %2s。", "OrgDataCollectService_12",
                            "fi-bcm-business"), params[2], String.join(",", glMems));
                }
                datafrom = datafrom.replace("|" + entry.getKey(), "|" + astMembStr);
            }

            // Any remaining "@" takes the last float member written into an "@" slot, or a single
            // space if none was written.
            if (datafrom.contains("@")) {
                datafrom = datafrom.replace("@", notAcctFloatMem);
            }
            String memberkey = String.join("|", mems);
            if (StringUtils.isNotEmpty(memberkey)) {
                memberkey = memberkey + "|";
            }
            if (StringUtils.isNotEmpty(tipMsg)) {
                AbstractFormula logDy = getFloatFormula(formula, datafrom, memberkey);
                logDy.setMsg(tipMsg);
                tipLogs.add(logDy);
            }
            // The tip copy above goes only to the tip list. This separate copy is the one queued
            // for collection.
            AbstractFormula dy = getFloatFormula(formula, datafrom, memberkey);
            // 仍含@的公式不参与采集
            if (!dy.getFormulaStr().contains("@")) {
                acctFloatList.add(dy);
            }
        }
        return errorAndTip;
    }

    /**
     * 生成一个log
     */
    private static AbstractFormula genFormulaLog(AbstractFormula formula, String acct, String msg) {
        AbstractFormula logDy = getFloatFormula(formula, acct, "");
        logDy.setMsg(msg);
        return logDy;
    }

    /**
     * 获取采集顺序临时id
     */
    private List<Long> getSortTempids() {
        // Computed once and cached, including an empty result.
        if (sortTempids == null) {
            sortTmp();
        }
        return sortTempids;
    }

    /**
     * 查询存在采集顺序临时id
     */
    private void sortTmp() {
        // When sorting is off the result is an empty list.
        if (_ctx.isSort()) {

            Set<Long> groupIds = getGroupIds();
            // 取临时id的最大的顺序 MAX
            int maxNum = getMaxNum(groupIds);
            DynamicObjectCollection allSortGroups = getAllSortGroups(maxNum);
            // 组别 -> 临时id
            Map<String, Long> map = getMap();

            List<Long> isReCollectTempIds = new ArrayList<>(INIT_TEN);
            List<Long> isNotReCollectTempIds = new ArrayList<>(INIT_TEN);
            List<Long> isWeavingTempIds = new ArrayList<>(INIT_TEN);

            for (DynamicObject sortGroup : allSortGroups) {
                String group = sortGroup.getString("group");
                Long templateid = map.get(group);
                // 组别没有对应的临时id
                if (templateid == null) {
                    continue;
                }
                isReCollectTempIds.add(templateid);
                isNotReCollectTempIds.add(templateid);
                String reportStatus = ReportStatusEnum.UNWEAVE.status();
                if (reportMap.get(templateid) != null) {
                    reportStatus = reportMap.get(templateid).getString("reportstatus");
                }
                // 采集临时id中包含有编制中状态的临时id
                if (_ctx.getRealselectTmp() != null && _ctx.getRealselectTmp().contains(templateid) || (StringUtils.isEmpty(reportStatus) || !reportStatus.equals(ReportStatusEnum.WEAVING.status()))) {
                    continue;
                }
                isWeavingTempIds.add(templateid);
            }

            // Re-collect keeps every mapped template in setorder. Otherwise, weaving templates not
            // selected for this run are dropped.
            isNotReCollectTempIds.removeAll(isWeavingTempIds);

            if (_ctx.isSort()) {
                if (_ctx.isReCollect()) {
                    sortTempids = isReCollectTempIds;
                } else {
                    sortTempids = isNotReCollectTempIds;
                }
            }
        }
        if (sortTempids == null) {
            sortTempids = new ArrayList<>();
        }
    }

    /**
     * 得到组别id
     */
    private Set<Long> getGroupIds() {
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter idQFilters = new QFilter("id", "in", _ctx.getAllExcuteTempIds());

        String selectFields = "id,group";

        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields,
                new QFilter[] { modelQFilter, idQFilters }, null);

        // Duplicate group ids collapse in the set.
        Set<Long> groupIds = Sets.newHashSet();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        return groupIds;
    }


    /**
     * 得到最大的顺序
     */
    private int getMaxNum(Set<Long> groupIds) {

        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter groupQFilter = new QFilter("group", "in", groupIds);
        String selectFields = "id,setorder";
        DynamicObjectCollection allGroupTemp = QueryServiceHelper.query("bcm_datacollectorder", selectFields,
                new QFilter[] { modelQFilter, groupQFilter }, "setorder asc");

        // Starts at 1, so the limit is 1 when no order rows match. setorder must parse as an int,
        // or a NumberFormatException is thrown.
        int maxNum = 1;
        for (DynamicObject temp : allGroupTemp) {
            int setorder = Integer.parseInt(temp.getString("setorder"));
            maxNum = setorder > maxNum ? setorder : maxNum;
        }
        return maxNum;
    }

    /**
     * 由最大的采集顺序,得到所有的采集组
     */
    private DynamicObjectCollection getAllSortGroups(int maxNum) {
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String selectFields = "id,group,template";
        // Takes every group of the model up to the limit, not only those of the executed
        // templates. Groups without a template are skipped later.
        QFilter maxQFilter = new QFilter("setorder", "<=", maxNum);
        return QueryServiceHelper.query("bcm_datacollectorder", selectFields,
                new QFilter[] { modelQFilter, maxQFilter }, "setorder asc");
    }

}
