/*
 * Runs business rule scripts for a consolidation context, for the context organization or for a
 * list of organizations. The public entry points load the rule scripts for a process (rule
 * catalog) from the rule store. They filter by deletion status and execute type. doExecute then
 * builds one parameter set per organization, binding the entity, year, period, scenario, currency
 * and process dimensions. runInThread passes each set to the OLAP script service, in parallel when
 * there is more than one organization. Errors from every run collect in one buffer and are thrown
 * together as a BcmTransferException after all runs finish.
 */
package kd.fi.bcm.business.allinone.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

public class BizRuleExecuteService implements IBizRuleExecuteService {
	
	/**
	 * Shared execution context; setTemplateIds and setFromRpt write into it, so they must be
	 * called before executing for the report-template filtering in getBizRuleList to take effect.
	 */
	private ExecuteContext ctx;
	/**
	 * Optional; when null, getOrgId and getOrgNumber fall back to the organization held by ctx.
	 */
	private OrgNode orgNode;
	/**
	 * Lazily loaded cache of the "Normal" catalog rules, fetched once per instance and reused by
	 * later calls.
	 */
	private List<Pair<Long, String>> commonRuleList;
	
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BizRuleExecuteService.class);
	
	/**
	 * Fixed at construction from the constructing thread's ThreadCache, so it does not follow
	 * later changes to that cache or other threads.
	 */
	private boolean isAllInOneTask=false;
	public  BizRuleExecuteService(ExecuteContext ctx,OrgNode orgNode) {
		this.ctx = ctx;
		this.orgNode = orgNode;
		this.isAllInOneTask = isAllInOneTask();
	}
	
	public BizRuleExecuteService(ExecuteContext ctx) {
		this.ctx = ctx;
		this.isAllInOneTask = isAllInOneTask();
	}

	/**
	 * 单组织执行 process类型为 'Normal', 不支持多组织
	 */
	
	@Override
	public boolean executeCommonRule(String process, String currency) {
		// The process argument is only bound as the process dimension; the rules themselves always
		// come from the "Normal" catalog via getCommonRuleList.
		return executeMultiOrgCommonRule(process, currency, PairList.newWithParam(getOrgId(), getOrgNumber()));
	}
	/**
	 * 多组织执行 process类型为 'Normal'
	 */
	@Override
	public boolean executeMultiOrgCommonRule(String process, String currency,  PairList<Long, String> orgNums) {
		// Copies the cached rules into a fresh list; when the catalog has no rules, nothing runs
		// and false is returned.
		List<Pair<Long, String>> bizRuleList = new ArrayList<>(10);
		bizRuleList.addAll(getCommonRuleList());
		if(bizRuleList.isEmpty())
			return false;
		doExecute(bizRuleList, process, currency, orgNums);
		return true;
	}
	/**
	 * 单组织执行
	 */
	@Override
	public boolean executeRule(List<String> processes, String currency) {
		return executeMultiOrgRule(processes, currency, PairList.newWithParam(getOrgId(), getOrgNumber()));
	}

	/**
	 * 单组织执行 带执行方式
	 */
	@Override
	public boolean executeRule(List<String> processes, String currency, BizRuleExecuteTypeEnum executeType) {
		return executeMultiOrgRule(processes, currency, PairList.newWithParam(getOrgId(), getOrgNumber()), executeType);
	}

	private String getOrgNumber() {
		if (orgNode==null) {
			return ctx.getOrg().getNumber();
		}
		return orgNode.getNumber();
	}

	private Long getOrgId() {
		if (orgNode==null) {
			return ctx.getOrg().getId();
		}
		return orgNode.getId();
	}

	/**
	 * 单组织执行
	 */
	@Override
	public boolean executeRule(String process, String currency) {
		return executeRule(Lists.newArrayList(process), currency);
	}

	

	/**
	 * 多组织执行 带执行方式，不支持普通脚本
	 */
	@Override
	public boolean executeMultiOrgRule(List<String> processes, String currency,
			PairList<Long, String> orgNums, BizRuleExecuteTypeEnum executeType) {
		// Becomes true as soon as any one process has at least one rule and is executed.
		boolean hasExecuteRule=false;

		for (String process : processes) {
			List<Pair<Long, String>> bizRuleList = new ArrayList<>(10);
			// The check runs inside the loop, so processes earlier in the list have already
			// executed when a later "Normal" entry throws.
			if (BizRuleCatalogEnum.Normal.getNumber().equals(process)) {
				throw new KDBizException(ResManager.loadKDString("执行通用规则请使用executeCommonRule()接口!","BizRuleExecuteService_0",
						"fi-bcm-business",new Object[0]));
			}
			bizRuleList.addAll(getBizRuleList(ctx, process,executeType));
			// Processes with no matching rules are skipped without error.
			if(bizRuleList.isEmpty()){
				continue;
			}
			doExecute(bizRuleList,process, currency, orgNums);
			hasExecuteRule=true;
		}
		return hasExecuteRule;
	}

	/**
	 * 多组织执行
	 * @param orgNums  一级是id 二级是编码
	 */
	@Override
	public boolean executeMultiOrgRule(List<String> processes, String currency, PairList<Long, String> orgNums){
		return executeMultiOrgRule(processes,currency,orgNums,BizRuleExecuteTypeEnum.ALL);
	}

	/**
	 * Rules are queried from queryCatalog but executed with usedCatalog as the process dimension,
	 * for all execute types; returns false without running when the query finds nothing.
	 */
	public boolean executeSpecialRule(String queryCatalog, String usedCatalog, String currency, PairList<Long, String> orgNums) {
		boolean hasExecuteRule=false;
		List<Pair<Long, String>> bizRuleList = new ArrayList<>(10);
		bizRuleList.addAll(getBizRuleList(ctx, queryCatalog));
		if(!bizRuleList.isEmpty()){
			hasExecuteRule=true;
			doExecute(bizRuleList,usedCatalog, currency, orgNums);
		}
		return hasExecuteRule;

	}

	private void doExecute(List<Pair<Long, String>> bizRuleList, String process, String currency, PairList<Long, String> orgNums) {
		// Keyed by organization number, so two pairs with the same number collapse into one entry
		// and the later id wins.
		Map<String, Long> num2IdMap = Maps.newHashMapWithExpectedSize(orgNums.size());
		boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(process);
		for (Pair<Long, String> p : orgNums.toList()) {
			String orgNum=p.p2;
			// 本位币编码不带公司时，为了公司货币币别取值正常，这里取出公司编码指代公式取值
			if(isRelaProcess && !p.p2.contains("_")){
				orgNum = MemberReader.findEntityMemberById(ctx.getModel().number, p.p1).getVirtualEntity();
			}
			num2IdMap.put(orgNum, p.p1);
		}
		BizRuleExecParam param=null;
		StringBuffer err = new StringBuffer();
		// One inner list per organization, each holding a single parameter set; the outer list's
		// size decides whether runInThread runs in parallel.
		List<List<BizRuleExecParam>> excuteParamList = new ArrayList<>(num2IdMap.size());
		for(Map.Entry<String, Long> e:num2IdMap.entrySet()){
			List<BizRuleExecParam> excuteParams = new ArrayList<>(num2IdMap.size());
			param=new BizRuleExecParam(ctx.getModel().number);
			param.setBizRuleList(bizRuleList);
			param.getCommonParam()
					.addCommonParamPair(PresetConstant.ENTITY_DIM, e.getValue(), e.getKey())
					.addCommonParamPair(PresetConstant.FY_DIM, ctx.getFy().id, ctx.getFy().number)
					.addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().id,  ctx.getPeriod().number)
					.addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenario().id, ctx.getScenario().number)
					.addCommonParamPair(PresetConstant.CURRENCY_DIM, MemberReader
							.findCurrencyMemberByNum(ctx.getModel().number, currency).getId(), currency);
			param.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, 
					MemberReader.findMemberByNumber(ctx.getModel().number, PresetConstant.PROCESS_DIM, process).getId(), process);

			excuteParams.add(param);
			excuteParamList.add(excuteParams);		
		}
		// err is filled by runInThread, including from worker threads; any content aborts the
		// whole call with a single exception, even if some organizations succeeded.
		runInThread(excuteParamList, err,bizRuleList);
		if (err.length() > 0) {
			 throw new BcmTransferException(err.toString());
		}
	}
	

	private void runInThread(List<List<BizRuleExecParam>> bizRuleParamList, StringBuffer errMsg, List<Pair<Long, String>> bizRuleList) {
		StringBuffer logInfos=new StringBuffer();
		// More than one parameter list runs on the thread pool and waits on a latch; exactly one
		// runs on the calling thread; an empty list runs nothing.
		if (bizRuleParamList.size() > 1) {
			CountDownLatch latch = new CountDownLatch(bizRuleParamList.size());
			for (List<BizRuleExecParam> p : bizRuleParamList) {
				// Each task catches its own exceptions into errMsg, and countDown sits in finally
				// so the await below returns even when a script throws.
				ThreadPoolService.runInSyncThread(() -> {
					try {
						executeScript(p, errMsg, logInfos,bizRuleList);
					} catch (Exception e1) {
						errMsg.append(ThrowableHelper.toString(e1));
					} finally {
						latch.countDown();
					}
				});
			}
			try {
				// An interruption is logged and also recorded in errMsg, so doExecute still
				// throws.
				latch.await();
			} catch (InterruptedException e) {
				logger.error(e);
				errMsg.append(ThrowableHelper.toString(e));
			}
		} else if (bizRuleParamList.size() == 1) {
			executeScript(bizRuleParamList.get(0), errMsg, logInfos, bizRuleList);
		}
		// The log key pairs the cached node prefix with the context organization's number, not
		// with the individual organizations just executed.
		String processId = (String) ThreadCache.get("cache_node_prefix");
		if(isAllInOneTask&&logInfos.length()>0){
			ScriptDebugLogInfoUtil.collectLog2Cache(processId + "|" + ctx.getOrg().number, logInfos.toString());
		}
	}
	private void executeScript(List<BizRuleExecParam> excuteParams, StringBuffer err, StringBuffer logInfos,List<Pair<Long, String>> bizRuleList) {
		// Any non-empty result map is treated as failure: each of its values is appended to err.
		Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(ctx.getModel().number, excuteParams,
				null,true);
		if (result != null && !result.isEmpty()) {
			result.forEach((key, value) -> err.append(value));
		}
		if(isAllInOneTask){
			// Formats the log from the first parameter set's common parameters and the ids of all
			// executed rules.
			String logInfo = ScriptDebugLogInfoUtil.formatBizLogInfo(excuteParams.get(0).getCommonParam().toString(),
					Lists.transform(bizRuleList, pair -> pair.p1));
			logInfos.append(logInfo);
		}
	}
	private boolean isAllInOneTask() {
		String processId = (String) ThreadCache.get("cache_node_prefix");
		return StringUtils.isNotEmpty(processId);
	}

	private List<Pair<Long, String>> getCommonRuleList() {
		if(commonRuleList==null)
			commonRuleList =getBizRuleList(ctx, "Normal");
		return commonRuleList;
	}
	
	private List<Pair<Long, String>> getBizRuleList(ExecuteContext ctx, String process){
		return getBizRuleList(ctx,process,BizRuleExecuteTypeEnum.ALL);
	}
	/**
	 * Always restricts to rules that are not deleted and match the execute type. For EIRpt/IRpt
	 * processes started from a report, it also keeps only rule ids linked to the context's
	 * template ids. Rules with empty content are dropped, so the returned list may be shorter than
	 * what the store holds.
	 */
	private List<Pair<Long, String>> getBizRuleList(ExecuteContext ctx, String process, BizRuleExecuteTypeEnum executeType) {
		boolean isFalse = false;
		List<Pair<Long, String>> list = new ArrayList<>(10);
		QFilter filter=new QFilter("bizrule.deletestatus", "=",isFalse);
		filter.and("bizrule.executetype", "=",executeType.getCode());
		//如果当前执行的规则是EI和I表，并且是从填报表过来的，需要找到所有填报表模板为当前填报表模板的业务规则并执行
		if(ctx.isFromRpt()&&(SysMembConstant.isEquals("EIRpt",process)||SysMembConstant.isEquals("IRpt",process))){
			filter.and(new QFilter("bizrule.id","in",BizRuleExecStarter.getRuleByTmp(ctx.getTempids())));
		}
		Collection<DynamicObject> rules =BizRuleServiceHelper.getBizRule(ctx.getModel().number,f->f.add(filter), process);
		rules.forEach(e->{
			if(StringUtils.isNotEmpty(e.getString("bizrule.content")))
				list.add(Pair.onePair(e.getLong("bizrule.id"), e.getString("bizrule.content")));
		});
		return list;
	}
	/**
	 * Stored on the shared context and read by getBizRuleList when a report-originated EIRpt/IRpt
	 * process is executed.
	 */
	public void setTemplateIds(List<Long> templateIds) {
		ctx.setTempids(templateIds);
	}

	/**
	 * Turns on the template-based rule filtering in getBizRuleList for EIRpt/IRpt processes.
	 */
	public void setFromRpt(boolean isFromRpt) {
		ctx.setFromRpt(isFromRpt);
	}

	

	
}
