/*
 * Runs enabled check formulas against a calculation context and keeps the check reports
 * (bcm_chkreport) in step with the results. check() drives the sequence: beforeCheck fills and
 * validates the context, stale reports are deleted, formulas become ChkResultModel objects, the
 * CalculateService evaluates them, checkResult pairs each model and process with an existing or
 * new report, and afterCheck prunes and saves the reports and the status builder. The steps share
 * state through the context's property bag under keys such as "csb", "report_process",
 * "reportHasTxt" and "allresultkey". Subclasses change behaviour through protected hooks such as
 * customOperation, getCurrency, checkReport and deleteInvalidReports.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.ChkCtxConstant;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractChkCheckService implements ChkCheckService {

    @Override
    public CheckResultenum check(CalculateService service) {
        ICalContext ctx = service.get_ctx();
        beforeCheck(ctx);
        List<DynamicObject> formulaSettings = getAllFormulaSettings(ctx);
        // Stale reports are deleted before the formula check, so a run with no enabled formulas
        // still clears invalid and last-run reports.
        deleteReports(ctx);
        ChkStatusBuilder csb = new ChkStatusBuilder(ctx);
        // With no formulas, the builder is still stored under "csb" and saved, and NOFORMULA is
        // returned without any calculation.
        if (CollectionUtils.isEmpty(formulaSettings)){
            //如果没有公式，则只删除无效报错
            ctx.setProperty("noFormula",true);
            ctx.setProperty("csb", csb);
            csb.save();
            return CheckResultenum.NOFORMULA;
        }
        ChkCheckServiceHelper.removeRptProcess(ctx);
        // Nothing is calculated when both the context process list and the "report_process_list"
        // property are empty.
        if (CollectionUtils.isEmpty(ctx.getProcessList()) && CollectionUtils.isEmpty((Collection<?>) ctx.getProperty("report_process_list"))) {
            ctx.setProperty("csb", csb);
            csb.save();
            return CheckResultenum.SUCCESS;
        }
        List<ChkResultModel> chkResultModels = initFormulaModel(service, formulaSettings);
        if (CollectionUtils.isEmpty(chkResultModels)) {
            ctx.setProperty("csb", csb);
            csb.save();
            return CheckResultenum.SUCCESS;
        }
        // Batch mode is the inverse of the cube's "isSingleChkCheck" parameter, so the default
        // false gives a batch calculation.
        boolean isBatch = !ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "isSingleChkCheck");
        service.batchCalculate(isBatch);
        List<DynamicObject> newReportAfterCheck = new ArrayList<>();
        List<DynamicObject> oldReportAfterCheck = new ArrayList<>();
        // checkResult fills both lists: reports created in this run go to the new list, and
        // matched stored reports go to the old list. afterCheck then prunes and saves them.
        CheckResultenum result = checkResult(service, csb, chkResultModels, newReportAfterCheck, oldReportAfterCheck);
        afterCheck(ctx, csb, newReportAfterCheck, oldReportAfterCheck);
        return result;
    }

    protected CheckResultenum checkResult(CalculateService service, ChkStatusBuilder csb, List<ChkResultModel> chkResultModels, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        ICalContext ctx = service.get_ctx();
        Map<String, List<DynamicObject>> oldresultmap = getOldresultmap(ctx);
        // The keys of the earlier results are published under "allresultkey" for later steps to
        // read.
        ctx.setProperty("allresultkey", new ArrayList<>(oldresultmap.keySet()));
        return checkResult(service, csb, chkResultModels, newReportAfterCheck, oldReportAfterCheck, oldresultmap);

    }


    /**
     * Member data for all settings is loaded in one batch before the models are built, and the
     * customOperation hook may then change the list.
     */
    protected List<ChkResultModel> initFormulaModel(CalculateService service, List<DynamicObject> formulaSettings) {
        List<ChkResultModel> chkResultModels = new ArrayList<>();
        Map<String, Map<Long, DynamicObject>> memberMap = ChkCheckServiceHelper.batchGetMemberDataForLoadDynaObj2Model(formulaSettings);
        ChkCheckServiceHelper.addFormulaModel(service, formulaSettings, chkResultModels, memberMap);
        customOperation(service.get_ctx(), chkResultModels);
        return chkResultModels;
    }

    /**
     * Empty hook that subclasses can override to add, drop or change models before calculation.
     */
    protected void customOperation(ICalContext ctx, List<ChkResultModel> chkResultModels) {
    }


    /**
     * Empty hook that afterCheck calls with the matched stored reports before any pruning.
     */
    protected void deleteInvalidReports(ICalContext ctx, List<DynamicObject> oldReportAfterRecheck) {
    }


    /**
     * Works in two passes. The first pass computes the full left and right formulas for every
     * model and groups them by setting id. The second pass checks each model once per applicable
     * process, and the worst result wins.
     */
    protected CheckResultenum checkResult(CalculateService service, ChkStatusBuilder csb, List<ChkResultModel> chkResultModels, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap) {
        ICalContext ctx = service.get_ctx();
        Map<String, Boolean> allChkResultModel = new HashMap<>();
        Map<String, Set<String>> leftAndRightFormulas = new HashMap<>();
        for (ChkResultModel resultModel : chkResultModels) {
            //计算报表维度下成员的完全维度表达式
            String fulllformula = ChkCheckServiceHelper.getFulllformula(service, ctx, resultModel);
            String fullrformula = ChkCheckServiceHelper.getFullrformula(service, ctx, resultModel);
            resultModel.setFulllformula(fulllformula);
            resultModel.setFullrformula(fullrformula);
            String chkId = String.valueOf(resultModel.getSetid());
            // Pairs are joined with "@@@". For example, setting 42 with left "A" and right "B"
            // adds "A@@@B" to the set under "42".
            leftAndRightFormulas.computeIfAbsent(chkId, k -> new HashSet<>()).
                add(fulllformula+"@@@"+fullrformula);
        }
        checkIfChkSettingSame(oldresultmap, allChkResultModel, leftAndRightFormulas);
        CheckResultenum issuccess = CheckResultenum.SUCCESS;
        for (ChkResultModel resultModel : chkResultModels) {
            Map<Long, List<String>> processList = (Map<Long, List<String>>) ctx.getProperty("report_process");
            // Only models whose setting id has a non-empty process list in "report_process" are
            // checked; all other models are skipped.
            if (CollectionUtils.isNotEmpty(processList.get(resultModel.getSetid()))) {
                String filledProcess = resultModel.getProcess();
                // A model without a process is checked once per listed process, and the same model
                // object is reused with its process and currency overwritten each time. In MIX
                // mode, a process whose currency differs from the model's current currency is
                // skipped.
                if (filledProcess ==null) {
                    for (String process : processList.get(resultModel.getSetid())) {
                        String currency = getCurrency(ctx, process);
                        if (ChkCheckReportModeEnum.MIX.getMode()
                            .equals(ctx.getProperty("report_process_mode")) && !currency.equals(resultModel.getCurrency()))
                            continue;
                        resultModel.setProcess(process);
                        resultModel.setCurrency(currency);
                        CheckResultenum result = getCheckResult(service, csb, newReportAfterCheck, oldReportAfterCheck,
                            oldresultmap, resultModel, allChkResultModel);
                        //当存在不通过记录时，返回不通过
                        issuccess = dealCheckResult(issuccess, result);
                    }
                }else {
                    // A model that already names its process is checked only for that process.
                    String currency = getCurrency(ctx, filledProcess);
                    resultModel.setCurrency(currency);
                    CheckResultenum result = getCheckResult(service, csb, newReportAfterCheck, oldReportAfterCheck,
                        oldresultmap, resultModel, allChkResultModel);
                    //当存在不通过记录时，返回不通过
                    issuccess = dealCheckResult(issuccess, result);
                }
            }
        }
        return issuccess;
    }

    /**
     * Keeps whichever result has the larger index, so a larger-indexed outcome reached earlier is
     * never replaced by a smaller one.
     */
    private CheckResultenum dealCheckResult(CheckResultenum issuccess, CheckResultenum result) {
        if (result.getIndex() > issuccess.getIndex()) {
            issuccess = result;
        }
        return issuccess;
    }

    protected Map<String, List<DynamicObject>> getOldresultmap(ICalContext ctx) {
        List<QFilter> fl = oldResultMapFilter(ctx);
        return ChkCheckServiceHelper.getOldResultMap(fl);
    }

    /**
     * For each setting id, every old-result key that contains that id as a substring gets a flag
     * saying whether its stored records match the new formula pairs.
     * ChkCheckServiceHelper.getReport later reads these flags from allChkResultModel.
     */
    protected void checkIfChkSettingSame(Map<String, List<DynamicObject>> oldresultmap, Map<String, Boolean> allChkResultModel, Map<String, Set<String>> leftAndRightFormulas) {
        leftAndRightFormulas.forEach((chkId,formulas)->oldresultmap.forEach((k,v)->{
           if (k.contains(chkId)){
               boolean chkSettingSame = ChkCheckServiceHelper.isChkSettingSame(v, formulas);
               allChkResultModel.put(k,chkSettingSame);
           }
        }));

    }

    /**
     * When checkReport reports true (by default, only for a null report), the method returns
     * SUCCESS without touching anything. Otherwise it fills the report, applies any earlier forced
     * pass, writes the result and records the pass state in the status builder.
     */
    protected CheckResultenum getCheckResult(CalculateService service, ChkStatusBuilder csb, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck,
                                             Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel, Map<String, Boolean> allChkResultModel) {
        DynamicObject report = getReport(service, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
        if (checkReport(report,resultModel.getFulllformula(),resultModel.getFullrformula())){
            return CheckResultenum.SUCCESS;
        }
        ICalContext ctx = service.get_ctx();
        String process = resultModel.getProcess();
        String currency = resultModel.getCurrency();
        fillRepProperty(ctx, service, resultModel, report);
        ChkCheckServiceHelper.setProcess2Report(ctx, report, process, currency);
        checkPass(report, resultModel);
        CheckResultenum result = ChkCheckServiceHelper.fillCheckResult2Rep(resultModel, report);
        csb.collectStatus(resultModel.getSetid(), process, isReportPass(report));
        return result;
    }

    /**
     * For text models, the report id is also recorded in the lazily created "reportHasTxt" map,
     * and removeAllZero later never drops those reports.
     */
    protected void fillRepProperty(ICalContext ctx, CalculateService service, ChkResultModel resultModel, DynamicObject report) {
        ChkCheckServiceHelper.fillRepProperty(service, resultModel, report);
        if (resultModel.isText()){
            if (ctx.getProperty("reportHasTxt") != null){
               ((HashMap<Long, Boolean>) ctx.getProperty("reportHasTxt")).put(report.getLong("id"),true);
            }else {
                HashMap<Long, Boolean> reportHasTxt = new HashMap<>(16);
                reportHasTxt.put(report.getLong("id"),true);
               ctx.setProperty("reportHasTxt", reportHasTxt);
            }
        }
    }

    /**
     * Any type other than UNPASS counts as passed, FORCEPASS included.
     */
    private static boolean isReportPass(DynamicObject report) {
        return ChkResultTypeEnum.UNPASS.getIndex() != report.getInt("chkresulttype");
    }

    /**
     * Default short-circuit on a null report. The formula arguments exist for overriding
     * implementations.
     */
    protected  boolean checkReport(DynamicObject report, String fulllformula, String fullrformula) {
        return report == null;
    }

    /**
     * Reuses a stored report when the helper finds one. Otherwise it creates one from the context
     * and adds it to the new list so that afterCheck saves it, which means this default never
     * returns null.
     */
    protected DynamicObject getReport(CalculateService service, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck,
                                      Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel, Map<String, Boolean> allChkResultModel) {
        ICalContext ctx = service.get_ctx();
        DynamicObject report = ChkCheckServiceHelper.getReport(ctx, oldReportAfterCheck, oldresultmap, resultModel,allChkResultModel);
        if (report == null) {
            report = ChkCheckServiceHelper.initReportByCtx(ctx);
            newReportAfterCheck.add(report);
        }
        return report;
    }

    /**
     * If the model fails but the stored report was force-passed, the model is marked force-passed
     * so the manual override survives the recheck.
     */
    protected void checkPass(DynamicObject report, ChkResultModel resultModel) {
        if (!resultModel.isPass()) {
            int index = report.getInt("chkresulttype");
            if (ChkResultTypeEnum.FORCEPASS.getIndex() == index) {
                resultModel.setForcePass(true);
            }
        }
    }

    /**
     * Every process maps to the context currency here. In MIX mode this means a process is used
     * only when the model's currency equals the context currency.
     */
    protected String getCurrency(ICalContext ctx, String process) {
        // 统一使用本位币
        return ctx.getCurrency();
    }

    /**
     * Limits old results to the common context filter plus the formulas the context resolves to.
     */
    protected List<QFilter> oldResultMapFilter(ICalContext ctx) {
        List<Long> ids = ChkCheckServiceHelper.getAllFormulaIdsByCTX(ctx, null);
        List<QFilter> comFilter = ChkCheckServiceHelper.getComFilter(ctx);
        comFilter.add(new QFilter("chkformula", "in", ids));
        return comFilter;
    }

    /**
     * Deletes last run's reports under the dirty-data filters, but keeps any report that has a
     * note or is force-passed.
     */
    protected void deleteLastCheckReports(ICalContext ctx) {
        List<QFilter> fdl = ChkCheckServiceHelper.getDeleteDirtyFilters(ctx);
        fdl.add(new QFilter("note", "=", ""));
        fdl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
        if (CollectionUtils.isNotEmpty(fdl)) {
            DeleteServiceHelper.delete("bcm_chkreport", fdl.toArray(new QFilter[0]));
        }
    }

    /**
     * Only formulas with status enable take part in the check.
     */
    protected List<DynamicObject> getAllFormulaSettings(ICalContext ctx) {
        return ChkCheckServiceHelper.getFormulaListByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex());
    }

    /**
     * The currency is filled before the process list.
     */
    protected void fillCurrencyAndProcess2Ctx(ICalContext ctx, long modelId) {
        fillCurrency(ctx, modelId);
        fillProcess(ctx);
    }

    protected void fillProcessListByProcess(ICalContext ctx) {
        ChkCheckServiceHelper.fillProcessListByProcess(ctx);
    }


    /**
     * EC currency selects the ERpt process list and sets mcstatus CHECK_ORG_ERPT. Parent currency
     * selects the Rpt list with CHECK_ORG_RPT. Any other currency also gets the Rpt list but sets
     * no mcstatus.
     */
    protected void fillProcessListByCurrency(ICalContext ctx) {
        if (ChkCheckServiceHelper.isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency"))){
            ctx.setProperty("mcstatus",ChkCtxConstant.CHECK_ORG_ERPT);
            ctx.setProcessList(ParamConstant.ERptProcess);
        }else if (ChkCheckServiceHelper.isParentCurrency(ctx,(String)ctx.getProperty("pcCurrency"))){
            ctx.setProperty("mcstatus",ChkCtxConstant.CHECK_ORG_RPT);
            ctx.setProcessList(ParamConstant.RptProcess);
        }else {
            ctx.setProcessList(ParamConstant.RptProcess);
        }
    }


    protected void fillCurrency(ICalContext ctx, long modelId) {
        ChkCheckServiceHelper.fillCurrency(ctx, modelId);
    }

    /**
     * Starts "report_process" as an empty map keyed by setting id. checkResult checks only the ids
     * that have entries here.
     */
    protected void fillReportProcessProperty(ICalContext ctx) {
        ctx.setProperty("report_process", new HashMap<>());
    }


    protected void checkFlowStatus(ICalContext ctx) {
        ChkCheckServiceHelper.checkFlowStatus(ctx);
    }

    /**
     * Order: the invalid-report hook runs first, then passed and all-zero reports are pruned, then
     * the remaining new and old reports are saved, and the status builder is saved last.
     */
    protected void afterCheck(ICalContext ctx, ChkStatusBuilder csb, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        deleteInvalidReports(ctx, oldReportAfterCheck); //删除无效报错
        removePassedReport(newReportAfterCheck, oldReportAfterCheck); //只保存不通过的报错
        removeAllZeroReport(ctx, newReportAfterCheck, oldReportAfterCheck);//删除都为0且无附注的报错
        SaveServiceHelper.save(newReportAfterCheck.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(oldReportAfterCheck.toArray(new DynamicObject[0]));
        csb.save();
    }

    /**
     * Every new report is a candidate. Old reports are candidates only when they are not
     * force-passed and have no note.
     */
    protected void removeAllZeroReport(ICalContext ctx, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        removeAllZero(ctx,newReportAfterCheck);
        List<DynamicObject> oldReportPassed = oldReportAfterCheck.stream().filter(rel -> !String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()).equals(rel.getString("chkresulttype")) && !StringUtils.isNotEmpty(rel.getString("note"))).collect(Collectors.toList());
        removeAllZero(ctx, oldReportPassed);
    }

    /**
     * A report is dropped only if all of these hold: it is not flagged as text, its rightresult is
     * non-empty, it is not UNPASS, neither formula has an xdm part, every number in both results
     * is zero, and both formulas still have content after zeros and operators are stripped. For
     * example, results "0+0" and "0.00" with formula "A+B", which strips to "AB", is dropped; a
     * formula of "0", which strips to empty, is kept.
     */
    private void removeAllZero(ICalContext ctx, List<DynamicObject> reportAfterCheck) {
        HashMap<Long, Boolean> reportHasTxt = (HashMap<Long, Boolean>) ctx.getProperty("reportHasTxt");
        reportAfterCheck.removeIf(report -> {
            if (reportHasTxt != null && Boolean.TRUE.equals(reportHasTxt.get(report.getLong("id")))) {
                return false;
            }
            if (StringUtils.isEmpty(report.getString("rightresult"))) return false;
            if (ChkResultTypeEnum.UNPASS.getIndex() == report.getInt("chkresulttype")) return false;
            String fulllformula = report.getString("fulllformula");
            String fullrformula = report.getString("fullrformula");
            if (ChkFormulaServiceHelper.hasXdmFormula(fulllformula) || ChkFormulaServiceHelper.hasXdmFormula(fullrformula)) {
                return false;
            }
            String leftresult = report.getString("leftresult");
            String rightresult = report.getString("rightresult");
            // 判断 leftresult 和 rightresult 中的数值是否都为零
            Matcher leftMatcher = ParamConstant.PATTERN_NUMBER.matcher(leftresult);
            Matcher rightMatcher = ParamConstant.PATTERN_NUMBER.matcher(rightresult);
            boolean allZero = checkIfAllZero(leftMatcher) && checkIfAllZero(rightMatcher);
            if (!allZero){
                return false;
            }
            // 去掉数字0和运算符后，左右公式都仍有内容时才删除
            return !fulllformula.replaceAll("[0%.+*/\\-]", "").trim().isEmpty()
                    && !fullrformula.replaceAll("[0%.+*/\\-]", "").trim().isEmpty();
        });
    }


    /**
     * Returns true only when at least one number is found and every number compares equal to zero
     * as a BigDecimal, so "0.00" counts as zero. A result with no numbers returns false and is
     * kept.
     */
    private boolean checkIfAllZero(Matcher matcher) {
        boolean anyMatch = false;

        while (matcher.find()) {
            anyMatch = true; // 确保有匹配到数字
            String group = matcher.group();
            // 如果匹配到的数字不为0，则立即返回false
            if (BigDecimal.ZERO.compareTo(new BigDecimal(group)) != 0) {
                return false;
            }
        }
        return anyMatch;
    }

    // 移除检查通过的报错
    protected void removePassedReport(List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        // Runs only when the global "isOnlySaveFailChk" is on. New PASS reports are dropped before
        // saving. Old PASS reports without a note are removed from the list and deleted by id.
        // Force-passed and failed reports stay.
        boolean isOnlySaveFailChk = ConfigServiceHelper.getGlobalBoolParam("isOnlySaveFailChk");
        if (isOnlySaveFailChk) {
            newReportAfterCheck.removeIf(rel -> String.valueOf(ChkResultTypeEnum.PASS.getIndex()).equals(rel.getString("chkresulttype")));
            List<DynamicObject> oldReportPassed = oldReportAfterCheck.stream()
                .filter(rel -> String.valueOf(ChkResultTypeEnum.PASS.getIndex()).equals(rel.getString("chkresulttype")) && StringUtils.isEmpty(rel.getString("note")))
                .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(oldReportPassed)) {
                oldReportAfterCheck.removeAll(oldReportPassed);
                List<Long> id = oldReportPassed.stream().map(rel -> rel.getLong("id")).collect(Collectors.toList());
                DeleteServiceHelper.delete("bcm_chkreport", new QFilter[] {new QFilter("id", "in", id)});
            }
        }
    }

    /**
     * Rejects a context with no currency code before any status check or deletion.
     */
    protected void valid(ICalContext ctx) {
        if (ctx.getCurrency() == null){
            throw new KDBizException(ResManager.loadKDString("币别编码不能为空。",
                "AbstractChkCheckService_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Runs once per context, and a context that is already marked filled is left as is. The fill
     * steps run in this fixed sequence.
     */
    private void prepare(ICalContext ctx){
        if (!ctx.isFilled()) {
            fillCommonProperty2CTX(ctx);
            fillBpNumber2Id(ctx);
            fillCurrencyAndProcess2Ctx(ctx, ctx.getModelId());
            fillReportProcessProperty(ctx);
            fillCslScheme(ctx);
            fillEffectiveOrg(ctx);
        }
    }

    private void fillEffectiveOrg(ICalContext ctx) {
        ChkCheckServiceHelper.fillEffectiveOrg(ctx);
    }

    private void fillCslScheme(ICalContext ctx) {
        ChkCheckServiceHelper.fillCslScheme(ctx);
    }

    private void fillBpNumber2Id(ICalContext ctx) {
        ChkCheckServiceHelper.fillBpNumber2Id(ctx);
    }

    /**
     * Prepare comes first, because valid and the status checks read the filled context. Any of
     * these steps can throw and stop the check before anything is deleted.
     */
    protected void beforeCheck(ICalContext ctx) {
        prepare(ctx);
        valid(ctx);
        checkStatus(ctx);
    }

    /**
     * With no explicit process, the list is derived from the currency; otherwise it comes from the
     * given process. In both cases the process ids are then resolved from the resulting list.
     */
    protected void fillProcess(ICalContext ctx) {
        if (StringUtils.isEmpty(ctx.getProcess())) {
            fillProcessListByCurrency(ctx);
        } else {
            fillProcessListByProcess(ctx);
        }
        ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
    }

    /**
     * Invalid reports are removed first, then the previous run's reports.
     */
    private void deleteReports(ICalContext ctx) {
        deleteInvalidReports(ctx);
        deleteLastCheckReports(ctx);
    }

    /**
     * Invalid reports are those with chkformula 0. Even these are kept when they have a note or
     * are force-passed.
     */
    protected void deleteInvalidReports(ICalContext ctx) {
        List<QFilter> fl = ChkCheckServiceHelper.getComFilter(ctx);
        fl.add(new QFilter("chkformula", "=", 0));
        fl.add(new QFilter("note", "=", ""));
        fl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
        DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
    }


    private void fillCommonProperty2CTX(ICalContext ctx) {
        ChkCheckServiceHelper.fillCommonProperty2CTX(ctx);
    }


    /**
     * A "skipcheck" property aborts the run with its own text as the message. Otherwise the period
     * status, flow status and quote lock are checked in that order.
     */
    private void checkStatus(ICalContext ctx) {
        if (ctx.getProperty("skipcheck") != null) {
            throw new KDBizException((String) ctx.getProperty("skipcheck"));
        }
        ChkCheckServiceHelper.checkPeriodStatus(ctx);
        checkFlowStatus(ctx);
        ChkCheckServiceHelper.checkIsQuoteLocked(ctx);
    }

}
