/*
 * Runs the scheduled variant of the check-report service by overriding hooks of
 * AbstractChkCheckService, all reading and writing the same ICalContext. Earlier reports are
 * deleted by model, year, period, scenario, org, process and formula, but only rows without a note
 * and not force-passed. The process list is widened to whole report groups before process IDs are
 * re-derived. The currency falls back to the context's "ecCurrency" or "pcCurrency", and the
 * report mode is chosen by whether those two differ. Callers share the single instance returned by
 * getInstance.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class ChkCheckScheduleService extends AbstractChkCheckService {

	/**
	 * Single shared instance; the constructor is protected, so other code gets this object through
	 * getInstance, while subclasses can still be created.
	 */
	private static final ChkCheckScheduleService CHK_CHECK_SCHEDULE_SERVICE = new ChkCheckScheduleService();

	protected ChkCheckScheduleService() {

	}

	public static ChkCheckScheduleService getInstance() {
		return CHK_CHECK_SCHEDULE_SERVICE;
	}

    /**
     * 清除上一次勾稽报告
     */
    @Override
    protected void deleteLastCheckReports(ICalContext ctx) {
        // Each filter narrows the delete on bcm_chkreport; the org and process lists come from
        // context properties filled before this hook runs.
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("model", "=", ctx.getModelId()));
        fl.add(new QFilter("year", "=", ctx.getYearId()));
        fl.add(new QFilter("period", "=", ctx.getPeriodId()));
        fl.add(new QFilter("scenario", "=", ctx.getScenarioId()));
        fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
        fl.add(new QFilter("process", "in", ctx.getProperty("processIds")));

        Long orgparent = (Long) ctx.getProperty("orgparent");
        if (orgparent != null) {
            // With a parent org set, rows stored under that parent and rows stored with parent 0
            // are both removed.
            fl.add(new QFilter("orgparent", "=", orgparent).or("orgparent", "=", 0));
        }

        Set<Long> ids = ChkCheckServiceHelper.getAllFormulaIds(ctx);
        fl.add(new QFilter("chkformula", "in", ids));
        // Reports that carry a note, or whose result type is forced pass, survive the delete so
        // manual work is kept.
        fl.add(new QFilter("note","=","")); // 无备注的才删除
        fl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()))); // 不等于强制通过
        if (CollectionUtils.isNotEmpty(fl)) {
            DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
        }
    }

    @Override
    protected void fillProcess(ICalContext ctx) {
    	List<String> processList = ctx.getProcessList();
    	// The intersections show which members of each report group the user picked.
    	List erpt = ListUtils.intersection(processList,ParamConstant.ERptProcess);
    	List rpt = ListUtils.intersection(processList,ParamConstant.RptProcess);
    	Set<String> newProcess = new HashSet<>(processList);
    	// A partly selected group is completed: if a group had three processes and one was picked,
    	// all three are added.
    	if(!erpt.isEmpty() && erpt.size() != ParamConstant.ERptProcess.size() && erpt.size() < ParamConstant.ERptProcess.size()) {
    		newProcess.addAll(ParamConstant.ERptProcess);
    	}
    	if(!rpt.isEmpty() && rpt.size() != ParamConstant.RptProcess.size() && rpt.size() < ParamConstant.RptProcess.size()) {
    		newProcess.addAll(ParamConstant.RptProcess);
    	}
    	// Runs after the group expansion, so removing the Rpt processes wins even when they were
    	// just added.
    	if(ChkCheckServiceHelper.notChkRptProcess(ctx)) {
    		ParamConstant.RptProcess.forEach(newProcess::remove);
    	}
    	// The widened list is stored both as the process list and as "report_process_list";
    	// process IDs are filled last, after the list is replaced.
    	ctx.setProcessList(new ArrayList<>(newProcess));
    	ctx.setProperty("report_process_list", newProcess);
    	ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
	}

    @Override
    protected void fillCurrency(ICalContext calContext, long modelId) {
        super.fillCurrency(calContext, modelId);
        // Only when the base class set no currency and processes exist: the "ecCurrency" value
        // becomes the currency, and its member ID is then looked up in the cube.
        if (calContext.getCurrency() == null && CollectionUtils.isNotEmpty(calContext.getProcessList())) { // ec币种
            calContext.setProperty("currency", calContext.getProperty("ecCurrency"));
            if (StringUtils.isNotEmpty(calContext.getCurrency())) {
                long currencyId = MemberReader.findCurrencyMemberByNum(calContext.getCubeNumber(), calContext.getCurrency()).getId();
                calContext.setProperty("currencyId", Long.valueOf(currencyId));
            }
        }
    }

    @Override
    protected void valid(ICalContext ctx) {
        // Any negative model, year, period, scenario or single-org ID stops the run with a
        // business exception.
        if(ctx.getModelId() < 0 ||ctx.getYearId()<0|| ctx.getPeriodId() <0|| ctx.getScenarioId() <0|| ctx.getOrgId()<0){
            throw new KDBizException(ResManager.loadKDString("存在无效维度成员","ChkCheckScheduleService_4","fi-bcm-business" ));
        }
    }

    /**
     *@description：获取关联报表差异结果类型
     */
	@Override
	protected void fillReportProcessProperty(ICalContext ctx){
		super.fillReportProcessProperty(ctx);
		// Differing entity and parent currencies give MIX mode; equal ones give ONLY_ERPT.
		if (!ctx.getProperty("ecCurrency").equals(ctx.getProperty("pcCurrency"))) {
			ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.MIX.getMode());
		} else {
			ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.ONLY_ERPT.getMode());
		}
	}

	@Override
	protected String getCurrency(ICalContext ctx, String process) {
		// The base class result wins; when it is null, processes in ERptProcess use "ecCurrency"
		// and all others use "pcCurrency".
		String currency = super.getCurrency(ctx, process);
		if (currency == null) {
			if (ParamConstant.ERptProcess.contains(process)) {
				currency = (String) ctx.getProperty("ecCurrency");
			} else {
				currency = (String) ctx.getProperty("pcCurrency");
			}
		}
		return currency;
	}
}
