package kd.fi.bcm.spread.datacollect;

import com.google.common.base.Joiner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.formula.AccountCheckParser;
import kd.fi.bcm.business.model.formula.ParseFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;
import org.apache.commons.collections4.CollectionUtils;

public class OrgDataCollectService {

    private OrgDCContext _ctx; // 主实体与合并个体关联上下文

    private List<AbstractFormula> formulas = new ArrayList<>();

    private int failacctSum = 0; // 计算失败件数

    private AtomicInteger successacctSum = new AtomicInteger(0); // 计算成功件数

    private int dcsize = 10000;// 每批次取数件数
    private Sheet sheet;
    private SpreadManager spreadManager;
    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
    private long tmpId;

    boolean openBatchCal = false;//是否开启表格批量计算

    boolean isAutoConventMyCompany =  false;

    /**
     * 保存公式计算报错日志
     *
     * @param formulas 报错公式
     */
    public void saveLog(List<AbstractFormula> formulas) {
        // 保存公式计算报错日志
        List<DynamicObject> logs = new ArrayList<>();
        formulas.forEach(f -> logs.add(getLog(f)));
        // All logs are saved under the type of the first one, so they are expected to share one
        // type. An empty list skips the save.
        if (!logs.isEmpty()) BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray()); // 1.保存所有计算日志信息
        // Counts the input formulas as failures even when the list is empty (adds 0).
        failacctSum += formulas.size(); // 2.记录出错件数
    }

    /**
     * 获取采集失败科目数
     */
    public int getFailacctSum() {
        return failacctSum;
    }

    /**
     * 获取采集成功科目数
     */
    public int getSuccessacctSum() {
        return successacctSum.get();
    }

    /**
     * 获取采集成功公式
     */
    public List<AbstractFormula> getFormulas() {
        return formulas;
    }	

    private class BatchFormulaList {
        private List<AbstractFormula> acctFloatList;

        private long tmp;

        private int accountreclass;

        private String currency;

        private Sheet sheet;

        int size() {
            return acctFloatList.size();
        }

        BatchFormulaList(long tmp, int accountreclass, String currency, Sheet sheet) {
            acctFloatList = new ArrayList<>();
            this.tmp = tmp;
            this.accountreclass = accountreclass;
            this.currency = currency;
            this.sheet = sheet;
        }


        void add(AbstractFormula formula) {
            acctFloatList.add(formula);
            checkAndRun();
        }


        void addAll(Collection<? extends AbstractFormula> c) {
            acctFloatList.addAll(c);
            checkAndRun();
        }

        private void checkAndRun() {
            // Flushes as soon as the buffer reaches dcsize (10000), so at most about one batch is
            // held at a time. addAll can push it past dcsize before flushing.
            if (acctFloatList.size() >= dcsize) {
                run();
            }
        }

        /**
         * Flushes the buffer through calculateOtherFormula and clears it so it can refill. Callers
         * must call this once at the end, because checkAndRun only fires at dcsize and a smaller
         * remainder would never be calculated.
         */
        private void run() {
            if (!acctFloatList.isEmpty()) {
                LOGGER.info(
                        String.format("bcm_calculateByTemplate %s entity's template %s: begin calculateOtherFormula",
                                _ctx.getOrg(), OrgDataCollectService.this.tmpId));

                calculateOtherFormula(tmp, accountreclass, acctFloatList, currency, sheet);
                LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: end calculateOtherFormula",
                        _ctx.getOrg(), OrgDataCollectService.this.tmpId));

                acctFloatList.clear();
            }
        }
    }

    public static void analyNotAcctFormula(BatchFormulaList acctFloatList, AbstractFormula formula,
                                           Map<String, Set<String>> dimToMembs) {
        // 目前非科目维浮动仅能支持一个维度,维度可能由多个成员
        if (dimToMembs.size() == 1) {
            for (Map.Entry<String, Set<String>> entry : dimToMembs.entrySet()) {
                for (String floatMember : entry.getValue()) {
                    // 处理datafrom成员
                    String datafrom = formula.getFormulaStr();
                    datafrom = datafrom.replaceAll("@", floatMember);
                    // 处理membkey成员
                    String membkey = Joiner.on("|").join(formula.getRowcolMemNum()); // @_acc|@_prod|sitg|sitf|100000
                    membkey = membkey.replaceAll("@", floatMember);
                    // 构造公式对象
                    AbstractFormula dy = getFloatFormula(formula, datafrom, membkey);
                    acctFloatList.add(dy);
                }
            }
        }
    }

    /**
     * Expands one formula into the cartesian product of the members of every dim, one dim per
     * recursion layer. Only the last layer emits results. For example, dims [A, B] with 2 and 3
     * members give 6 formulas. An empty dims list emits nothing.
     */
    public static void analyParamFloatFormula(List<String> dims, Map<String, Set<String>> dim2mems,
                                              Map<String, List<String>> dim2params,
                                              AbstractFormula formula, int layer,
                                              BatchFormulaList resultFormulas,
                                              List<AbstractFormula> logs) {
        int dimSize = dims.size();
        if (layer == dimSize) {
            return;
        }
        String formulaStr = formula.getFormulaStr();
        String dim = dims.get(layer);
        List<String> params = dim2params.get(dim);
        int paramIndex = getParamIndex(formula, logs, formulaStr, params);
        // On -1, an error entry has already been added to logs and this branch produces no
        // formulas.
        if (paramIndex == -1) {
            return;
        }
        String param = params.get(paramIndex);
        // param is used in the regex unescaped. It replaces "param|@" with "param|member" for this
        // layer's dim only.
        String regex = param + "\\|@";
        String[] rowcolMemNum = formula.getRowcolMemNum();
        List<String> rowcols = Arrays.asList(formula.getRowcols());
        // dim must appear in rowcols, otherwise the index is -1 and the array assignment below
        // throws.
        int index = rowcols.indexOf(dim);
        int layerIndex = dimSize - 1;
        for (String mem : dim2mems.get(dim)) {
            String tmpFormula = formulaStr.replaceAll(regex, param + "|" + mem);
            String[] cloneRowColMem = rowcolMemNum.clone();
            cloneRowColMem[index] = mem;
            AbstractFormula newFormula = getFloatFormula(formula, tmpFormula, cloneRowColMem);
            if (layer == layerIndex) {
                resultFormulas.add(newFormula);
            } else {
                analyParamFloatFormula(dims, dim2mems, dim2params, newFormula, layer + 1, resultFormulas, logs);
            }
        }
    }

    private static int getParamIndex(AbstractFormula formula, List<AbstractFormula> logs, String formulaStr,
                                     List<String> params) {
        if (CollectionUtils.isEmpty(params)) {
            return returnErrorIndex(formula, logs, ResManager.loadKDString("参数缺少维度映射", "OrgDataCollectService_14", "fi-bcm-business" ,new Object[]{}));
        }

        // The first param whose "param|@" occurs in the text wins, so the order of params matters.
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            if (formulaStr.contains(param + "|@")) {
                return i;
            }
        }

        // If an "@" remains without a matching param, the parameter lacks a dimension mapping. If
        // there is no "@" at all, the dimension lacks a parameter mapping.
        if(formulaStr.contains("@")){
            return returnErrorIndex(formula, logs, ResManager.loadKDString("参数缺少维度映射","OrgDataCollectService_14", "fi-bcm-business" ,new Object[]{}));
        }

        return returnErrorIndex(formula, logs, ResManager.loadKDString("维度缺少参数映射","OrgDataCollectService_16", "fi-bcm-business" ,new Object[]{}));
    }

    private static int returnErrorIndex(AbstractFormula formula, List<AbstractFormula> logs, String msg) {
        AbstractFormula logDy = genFormulaLog(formula, formula.getFormulaStr(), msg);
        logs.add(logDy);
        return -1;
    }

    private static void functionTypeCheck(String formula, AtomicBoolean isCheck, Predicate predicate) {
        Expression exp = null;
        try {
            exp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            logger.error(e);
        }
        // If parsing fails, the error is logged and a null expression is still passed on.
        AnalysisFormulaUtil.functionTypeCheckByExpression(exp, isCheck, predicate);
    }

    public static AbstractFormula getFloatFormula(AbstractFormula baseFormula, String datafrom, String membkey) {
        AbstractFormula formulaModel = genFormula(baseFormula, datafrom);
        formulaModel.setRowcolMemNum(membkey.split("\\|"));
        return formulaModel;
    }

    public static AbstractFormula getFloatFormula(AbstractFormula baseFormula, String datafrom, String[] cloneRowColMem) {
        AbstractFormula formulaModel = genFormula(baseFormula, datafrom);
        formulaModel.setRowcolMemNum(cloneRowColMem);
        return formulaModel;
    }

    private static AbstractFormula genFormula(AbstractFormula baseFormula, String datafrom) {
        // The formula is re-parsed with the base formula's params. rowcolMemNum is not copied
        // here, so each getFloatFormula sets it.
        AbstractFormula formulaModel = ParseFormula.parse(datafrom, baseFormula.getParams(), new AccountCheckParser());
        formulaModel.setTempleId(baseFormula.getTempleId());
        formulaModel.setOrgMemberId(baseFormula.getOrgMemberId());
        formulaModel.setOrgMemberNum(baseFormula.getOrgMemberNum());
        formulaModel.setRowcols(baseFormula.getRowcols());
        formulaModel.setCellID(baseFormula.getCellID());
        formulaModel.setCellID(baseFormula.getCellID());
        formulaModel.setAutoConvent(baseFormula.getAutoConvent());
        return formulaModel;
    }

    /**
     * 分析并单独计算浮动区域公式
     */
    private Pair<List<AbstractFormula>, List<AbstractFormula>> anayFloatAndCaculateFormula(long tmp, int accountreclass,
                                                                                           Collection<AbstractFormula> allformulas, String currency, Sheet sheet,
                                                                                           Map<String, Long> filterDimSetting) {

        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin anayFloatAndCaculateFormula",
                _ctx.getOrg(), tmp));
        // Starts as a copy of every formula. groupFloatFormula removes the float formulas, so what
        // is left is calculated as-is in the final addAll.
        List<AbstractFormula> allFloatFormulas = new ArrayList<>(allformulas);
        List<AbstractFormula> formulaByoldVersion = new ArrayList<>(16);
        List<AbstractFormula> formulaByNewBatchAcct = new ArrayList<>(16);
        DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
        Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
        HashMap<String, Integer> formulaArea2AutoConvent = new HashMap<>(16);
        allformulas.forEach(f -> {
                    String floatarea = f.getFloatarea();
                    if (StringUtils.isNotEmpty(floatarea)) {
                        BasePointInfo base = null;
                        PositionInfo position = null;
                            // A formula counts as floating only if it has a float area and its
                            // text contains "@". Others stay in allFloatFormulas unchanged.
                            if (f.getFormulaStr().contains("@")) {
                                setMyCompanyAutoConvent2formula(formulaArea2AutoConvent, f, floatarea, base, position);
                                groupFloatFormula(formulaByoldVersion, allFloatFormulas, formulaByNewBatchAcct, f);
                            }
                    }
                }
        );
        // Batch-capable float formulas are calculated here, before the old-style expansions below
        // fill the buffer.
        if (formulaByNewBatchAcct.size() > 0) {
            collectFloatCal(tmp, accountreclass, currency, formulaByNewBatchAcct, glDimToBcmDim, filterDimSetting);
        }
        BatchFormulaList acctFloatList = new BatchFormulaList(tmp, accountreclass, currency, sheet);
        List<AbstractFormula> logs = new ArrayList<>(16);
        List<AbstractFormula> tipLogs = new ArrayList<>(16);
        //处理旧公式
        Map<String, List<AbstractFormula>> formulaByFloatArea = formulaByoldVersion.stream().collect(Collectors.groupingBy(formula -> formula.getFloatarea()));
        for (Map.Entry<String, List<AbstractFormula>> area2formulas : formulaByFloatArea.entrySet()) {
            String floatArea = area2formulas.getKey();
            Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(tmp, floatArea, filterDimSetting);
            List<AbstractFormula> formulas = area2formulas.getValue();
            for (AbstractFormula formula : formulas) {
                Map<String, List<String>> floatDim2ParamMap = AnalysisFormulaUtil.getFloatDim2ParamMap(_ctx.getModelId());
                List<List<String>> dimValue = new ArrayList<>();
                Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTips = generateFloatAcctDy(glDimToBcmDim, acctFloatList, formula, dimToMembs, dimValue, floatDim2ParamMap);
                logs.addAll(errorAndTips.p1);
                tipLogs.addAll(errorAndTips.p2);
            }
        }
        // The remaining non-float formulas share the buffer with the expanded float formulas. The
        // run() after it flushes whatever is below dcsize.
        acctFloatList.addAll(allFloatFormulas);
        acctFloatList.run();

        return new Pair<>(logs, tipLogs);
    }

    private void groupFloatFormula(List<AbstractFormula> floatAcctList, List<AbstractFormula> acctList,
                                   List<AbstractFormula> batchCalList, AbstractFormula f) {
        if (openBatchCal && CollectCalculateHelp.canBatchCal(f)) {
            batchCalList.add(f);
        } else {
            floatAcctList.add(f);
        }
        // Removal uses the formula's equals and scans the list, once per float formula.
        acctList.remove(f);
    }

    private void setMyCompanyAutoConvent2formula(HashMap<String, Integer> formulaArea2AutoConvent, AbstractFormula f, String floatarea, BasePointInfo base, PositionInfo position) {
        // The first formula seen in an area decides the conversion and later formulas in that area
        // reuse it. An area that is not found is never cached, so each of its formulas rescans the
        // areas.
        if (formulaArea2AutoConvent.containsKey(floatarea)) {
            f.setAutoConvent(formulaArea2AutoConvent.get(floatarea));
        } else {
            collectFormulaArea2MyCompanyConvent(formulaArea2AutoConvent, f, floatarea, base, position);
        }
    }

    /**
     * base and position come in as null and are only reassigned locally. The caller never sees the
     * match.
     */
    private void collectFormulaArea2MyCompanyConvent(HashMap<String, Integer> formulaArea2AutoConvent, AbstractFormula f, String floatarea, BasePointInfo base, PositionInfo position) {
        for (PositionInfo positionInfo : spreadManager.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                String spreadArea = basePointInfo.getOriginalDynaRange();
                if (SpreadAreaUtil.isInArea(floatarea, spreadArea)) {
                    base = basePointInfo;
                    position = positionInfo;
                    break;
                }
            }

            // Ends the outer scan once the inner loop has found the first base point whose range
            // contains the float area.
            if (base != null)
                break;
        }

        if (base == null) {
            f.setMsg("Float area not exist");
        } else {
            boolean myCompanyInRowCol = Arrays.asList(f.getRowcols()).contains(DimTypesEnum.MYCOMPANY.getNumber());
            if (myCompanyInRowCol) {
                //MyCompany隐藏并浮动时，取数维度转换健壮性判断，  参数找“Entity”
                BasePointInnerLineInfo mcLine = base.getBasePointInnerLineInfo().stream().filter(l -> "MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
                // A hidden floating MyCompany line whose members come from Entity converts to the
                // source currency (ECUR). Any other MyCompany setup gets -1.
                if (mcLine != null && mcLine.isFloated() && mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())) {
                    //取对应行列配置转换为源币
                    f.setAutoConvent(PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
                    formulaArea2AutoConvent.put(floatarea, PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
                } else {
                    f.setAutoConvent(-1);
                    formulaArea2AutoConvent.put(floatarea, -1);
                }

            } else {
                // Without MyCompany in the row or column dimensions, the area's own MyCompany
                // setting applies only when isAutoConventMyCompany is on. Otherwise it is -1.
                if (isAutoConventMyCompany) {
                    int autoConvent = base.getMyCompanyAutoConvent(position).getIndex();
                    f.setAutoConvent(autoConvent);
                    formulaArea2AutoConvent.put(floatarea, autoConvent);
                } else {
                    f.setAutoConvent(-1);
                    formulaArea2AutoConvent.put(floatarea, -1);
                }
            }
        }
    }
}
