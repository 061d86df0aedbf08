package kd.fi.bcm.spread.datacollect;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.formula.AcctJudgeFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.Parser;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import org.apache.commons.collections4.CollectionUtils;

public class OrgDataCollectService {
    private OrgDCContext _ctx;
    private  int                    failacctSum      = 0,tipLogSum = 0;
	private AtomicInteger			successacctSum	 		= new AtomicInteger(0);

	private   Map<String, String> dimNumMap;

	private   DataTrace2FromService dtfs;

	boolean isOpenTrace;

	private int dcsize = 10000;

	/**
	 * calculateOtherFormula saves at most this many entries from each log list per template.
	 */
	private int batchlogsize = 1;

	private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

	private long tmpId;
	boolean isStringCheck = true;
	boolean errorLogLevel = false;
	boolean iSDistZeroAndNull = false;
	boolean isAutoConventMyCompany = false;
	int INIT_TEN =10;


	/**
	 * Formulas are registered first, calculated in one batch, then read back one by one. Only
	 * AcctJudgeFormula entries with no message take part.
	 */
	private void calculateOtherFormula(long tmpId, int accountreclass, List<AbstractFormula> allformulas, String currency, Sheet sheet) {

		ICalContext ctx = getCalCtx(accountreclass,tmpId,currency);
		ctx.setExternalDataProvider(new SheetDataProvider(sheet));
		ctx.setProperty("isDistinguish0AndNull",iSDistZeroAndNull);

		CalculateService service = new CalculateService(ctx);
		service.setOpenTrace(isOpenTrace);
		Map<String,String> dim2Number = new HashMap<>();
		SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, dim2Number);
		Map<Long, Map<String, String>> ctxmap = getTmpMemberMap();
		AtomicInteger success = new AtomicInteger();
		IDNumberTreeNode truePeriod = MemberReader.findPeriodMemberById(ctx.getCubeNumber(),
				Long.valueOf(_ctx.getPeriodId()));
		service.setIgnoreError(isStringCheck);
		/**
		 * 解析公式
		 */
		List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
		List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
		for (AbstractFormula f : allformulas) {
			f.setMsg(null);
			if (f instanceof AcctJudgeFormula) {
				String forstr = f.getFormulaStr();
				if (isStringCheck) {
					f.setMsg(null);
				}
				if (StringUtils.isEmpty(f.getMsg())) {
					Map<String, String> c = ctxmap.get(f.getTempleId());
					// 模板维度
					dim2Number.clear();
					// Keys in c were lowercased by getTmpMemberMap, so row/col dimension names are
					// lowercased to override the same entries. c stays changed for later formulas
					// of the same template.
					if (c != null && f.getRowcolMemNum().length == f.getRowcols().length) {
						for (int i = 0; i < f.getRowcols().length; i++) {
							c.put(f.getRowcols()[i].toLowerCase(Locale.ENGLISH),f.getRowcolMemNum()[i]);
						}
						dim2Number.putAll(c);
					}
					((AcctJudgeFormula) f).setResultStatus(service.addCalculateExpress(forstr));
					((Map<String,String>)_ctx.getComMemMaps().get(f.getTempleId())).put("Period",truePeriod.getNumber());
				}
			}
		}
		/**
		 * 批量计算
		 */
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin batchCalculate", ctx.getOrg(), tmpId));
		// Must run after every addCalculateExpress in the loop above and before any evalExpress
		// below.
		service.batchCalculate();
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: end batchCalculate", ctx.getOrg(), tmpId));
		Parser formalParser = new AntlrParser(service.getCalculateEngine().getBigfel());
		/**
		 * 计算结果
		 */
		Map<String,String> comMemMap = _ctx.getComMemMaps().get(tmpId);
		Table<String, String, String> assoMembs = (Table<String, String, String>)ThreadCache.get("assoMembInModel", () -> {
			return AssoStorageMemUtil.getAllAssoMembers(ctx.getCubeNumber());
		});
		boolean myCompanyInPage = false;
		boolean isMyCompanyInPage = false;
		// MyCompany conversion applies to the page only when auto-conversion is on and the page
		// carries a MyCompany member.
		if(isAutoConventMyCompany &&comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
			myCompanyInPage = true;
			isMyCompanyInPage = "MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()));
		}
		Map<String, DataTypeAcctCacheInfo> cachemap = _ctx.getCachemap();
		/**
		 * 取日志信息
		 */
		Map<String, String> logMsgMap = service.getLogMsg();
		List<DynamicObject> logMsgs = new ArrayList<>(INIT_TEN);
		// Calculation log messages are collected only when error-level logging is on and the
		// engine produced any.
		boolean logLevel = !logMsgMap.isEmpty() && errorLogLevel;
		for (AbstractFormula f : allformulas) {
			if (f instanceof AcctJudgeFormula && StringUtils.isEmpty(f.getMsg())) {
				ExpressStatus resultStatus = ((AcctJudgeFormula) f).getResultStatus();
				FelNode accts1 =formalParser.parse(resultStatus.getParseExpr());
				if(logLevel) {
					// The message for the whole expression is used first. Child expressions are
					// checked only when there are at least two, and only the first child with a
					// message is logged.
					String logStr = logMsgMap.get(accts1.toString());
					if (StringUtils.isNotEmpty(logStr)) {
						logMsgs.add(getLog(f.getFormulaStr(), logStr, f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID()));
					} else {
						if (CollectionUtils.isNotEmpty(resultStatus.getChildParseExpr()) && resultStatus.getChildParseExpr().size() > 1) {
							for(String childExpr : ((AcctJudgeFormula) f).getResultStatus().getChildParseExpr()) {
								String childLog = logMsgMap.get(childExpr);
								if (StringUtils.isNotEmpty(childLog)) {
									logMsgs.add(getLog(f.getFormulaStr(), childLog, f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID()));
									break;
								}
							}
						}
					}
				}

				Object result = f.getResult() ;
				f.setMsg(null);
				// weakCheckFormar writes warnings into sb; an exception during the check becomes
				// the formula message instead.
				if(isStringCheck) {
					StringBuffer sb = new StringBuffer();
					ExpressStatus ex = ((AcctJudgeFormula) f).getResultStatus();
					if (ex.getException() == null) {
						try {
							FormarResultServiceHelper.weakCheckFormar(accts1, service, sb);
							f.setMsg(sb.toString());
							sb.setLength(0);
						} catch (Exception e) {
							f.setMsg(e.getMessage());
							logger.error("parse formal error:\n" + e);
						}
					}
				}
				Object res = service.evalExpress(((AcctJudgeFormula) f).getResultStatus());
				// 数据追踪相关
				DataTraceFrom dc = service.getFormulaForTrace(((AcctJudgeFormula) f).getResultStatus());
				// 转换我的公司
				if ((!myCompanyInPage || (isAutoConventMyCompany && myCompanyInPage)) && !(res instanceof Exception)) {
					dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, f, _ctx.getOrg());
				}
				if (res instanceof Number) {
					double value = ((Number) service.evalExpress(((AcctJudgeFormula) f).getResultStatus())).doubleValue();
					// With zero and null not distinguished, 0.0 is stored as an empty cell while
					// 12.5 is stored as 12.5; the ctx result map still receives 0.0.
					if(!iSDistZeroAndNull && value == 0){
						f.setResult(null);
					}else {
						f.setResult(value);
					}
					result = value;
					// A non-empty message here comes from weakCheckFormar, so the value is still
					// saved but counted as a failure, not a success.
					if (StringUtils.isNotEmpty(f.getMsg())) {
						logs.add(getLog(f));
					} else {
						success.getAndIncrement();
					}
					f.setMsg(null);
					saveOneSpread(f);
					traceFormula(f, tmpId, dc);
				} else if (res instanceof Exception) {
					String msg = DataCollectUtil.getErrorMsg((Exception) res);
					f.setMsg(msg);
					collectExceptionLogs(logs, tipLogs, f, res);
				
				} else if (res == null) {
					if(iSDistZeroAndNull){
						f.setMsg(null);
						f.setResult(null);
						saveOneSpread(f);
						traceFormula(f, tmpId, dc);
					}else {
						f.setMsg(ResManager.loadKDString("取值为空。", "OrgDataCollectService_1", "fi-bcm-business", new Object[0]));
						logs.add(getLog(f));
					}
				} else {
					String value = service.evalExpress(((AcctJudgeFormula) f).getResultStatus()).toString();
					//智能表
					if (_ctx.isHasDim()) {
						//单元格类型校验
						Map<String, String> rowColMems = new HashMap<>(INIT_TEN);
						rowColMems.putAll(comMemMap);
						for (int i = 0; i < f.getRowcols().length; i++) {
							rowColMems.put(f.getRowcols()[i], f.getRowcolMemNum()[i]);
						}

						DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(Long.valueOf(_ctx.getModelId()), rowColMems, cachemap);
						if (DataTypeEnum.DEFAULT == typeEnum
								|| DataTypeEnum.UNCURRENCY == typeEnum
								|| DataTypeEnum.CURRENCY == typeEnum) {
							logs.add(getLog(f.getFormulaStr(),
									String.format(ResManager.loadKDString("取值 %s 与单元格数据类型不一致。", "OrgDataCollectService_10", "fi-bcm-business", new Object[0]), value),
									f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID()));
							// Skips saving, tracing and the ctx result update for this formula,
							// because text was found in a cell whose type is numeric.
							continue;
						}
					}
					result = value;
					f.setMsg(null);
					DataCollectServiceHelper.saveSpreadData(f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), value,
							f.getOrgMemberNum(), _ctx, dcsize);
					traceFormula(f, tmpId, dc);
					success.getAndIncrement();
				}
				// Results are keyed by formula text, so identical formulas overwrite each other in
				// the map.
				if(!_ctx.isHasDim()) {
					_ctx.getResult().put(f.getFormulaStr(),result);
				}
			}
		}
		// getCellDataType may have added entries to cachemap, so it is written back.
		_ctx.setCachemap(cachemap);
		if (!logs.isEmpty()) {
			// Every log counts towards failacctSum, but only the first batchlogsize entries are
			// saved.
			failacctSum += logs.size();
			logs=  logs.stream().limit(batchlogsize).collect(Collectors.toList());
			BusinessDataWriter.save(logs.get(0).getDynamicObjectType(),logs.toArray());
		}
		if (!tipLogs.isEmpty()) {
			tipLogSum += tipLogs.size();
			tipLogs =tipLogs.stream().limit(batchlogsize).collect(Collectors.toList());
			BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(),tipLogs.toArray());
		}
		// These messages are saved but not added to any counter.
		if (!logMsgs.isEmpty()) {
			logMsgs =logMsgs.stream().limit(batchlogsize).collect(Collectors.toList());
			BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(),logMsgs.toArray());
		}
		successacctSum.set(successacctSum.get() + success.get());

	}

	/**
	 * NO maps MyCompany through the association table, falling back to MyCompany; MCNONE gives
	 * MCNone; ECUR gives the org number; any other value keeps MyCompany. A result of $Cur is
	 * turned back into MyCompany.
	 */
	private static String getRedirectMyCompany(Table<String, String, String> assoMembs,AbstractFormula f,String orgNum) {
		String redirectMyCompany ="MyCompany";
		if(PositionInfo.MyCompanyAutoConvent.NO.getIndex() ==  f.getAutoConvent()){
			redirectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(),"MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(),"MyCompany"):"MyCompany";
		} else if(PositionInfo.MyCompanyAutoConvent.MCNONE.getIndex() == f.getAutoConvent()){
			redirectMyCompany ="MCNone";
		} else if(PositionInfo.MyCompanyAutoConvent.ECUR.getIndex() == f.getAutoConvent()){
			redirectMyCompany =orgNum;
		}
		if("$Cur".equals(redirectMyCompany)) {
			redirectMyCompany ="MyCompany";
		}
		return redirectMyCompany;
	}

	private ICalContext getCalCtx(int accountreclass,long tmpId,String currency ) {
		// A non-zero template id replaces the passed currency with the template's own currency.
		if(tmpId != 0) {
			currency = _ctx.getCurrency(tmpId);
		}
		ICalContext ctx = new CalContext(_ctx.getModelNum(), _ctx.getOrg(),
				_ctx.getFyNum(), _ctx.getPeriodNum(), _ctx.getScenariodNum(), currency);
		ctx.setProperty("accountreclass",accountreclass);
		ctx.setProperty("orgpnumber",MemberReader.findEntityMemberById(_ctx.getModelNum(),Long.valueOf(_ctx.getOrgId())).getParent().getNumber());
		if(_ctx.isIgnoreError()) {
			ctx.setProperty("rptignorerror",true);
		}
		ctx.setProperty("orgId", LongUtil.toLong(_ctx.getOrgId()));
		ctx.setProperty("dcsize",dcsize);
		// The cellCal property holds the opposite of the model's cellCal parameter.
		ctx.setProperty("cellCal",!ConfigServiceHelper.getBoolParam(_ctx.getModelNum(),"cellCal"));
		ctx.setProperty("calErrorLogLevel",errorLogLevel);
		// Template properties are skipped for id 1, but a member map entry for tmpId, including 0
		// and 1, is still needed for Process below.
		if(tmpId != 1l) {
			TemplateModel  template = TemplateServiceHelper.getTemplateModelById(tmpId);
			ctx.setProperty("template",template.getNumber());
			ctx.setProperty("templateId",tmpId);
			ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(),_ctx.getComMemMaps().get(tmpId).get("Process"));
		}
		ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(),_ctx.getComMemMaps().get(tmpId).get("Process"));
		ctx.setProperty("noPermOrgs",_ctx.getNoPermOrgs());
		ctx.setProperty("rateOrgs", _ctx.getRateOgrs());
		return ctx;
	}

	private void traceFormula(AbstractFormula f,long temId,DataTraceFrom dc) {
		if (!isOpenTrace||dc == null) {
			return;
		}
		// Requires a SaveCommandInfo for temId; fixed dimensions come first, then row/col members
		// override them.
		SaveCommandInfo info = _ctx.getTemCmdInfos().get(temId);
		Map<String,String> mems = new HashMap<>(f.getRowcols().length);
		info.getFixedDimensions().forEach(fix->mems.put(fix.getName(),fix.getValue()));
		String originalOrg = null;
		for(int i = 0; i < f.getRowcols().length;i++) {
			mems.put(f.getRowcols()[i],f.getRowcolMemNum()[i]);
			if(f.getRowcols()[i].equals(DimTypesEnum.ENTITY.getNumber())) {
				originalOrg = f.getRowcolMemNum()[i];
			}
		}
		if (CurrencyTool.isTransCurrency(mems.get(DimTypesEnum.CURRENCY.getNumber()))) {
			Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelId(),
					_ctx.getOrgId(), mems.get(DimTypesEnum.PROCESS.getNumber()),
					mems.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
			mems.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
			mems.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
		}
		// An entity given explicitly on the row or column wins over the translated entity, so then
		// only the translated currency is kept.
		if(originalOrg !=null) {
			mems.put(DimTypesEnum.ENTITY.getNumber(),originalOrg);
		}

		dtfs.saveCellDataTemp(mems,dc,1);
	}

	private Map<Long,Map<String,String>> getTmpMemberMap() {
		Map<Long,Map<String,String>> allmap =new HashMap<>(_ctx.getComMemMaps().size());
		for(Map.Entry<Long,Map<String,String>> mp :  _ctx.getComMemMaps().entrySet()) {
			Map<String,String> map =new HashMap<>(mp.getValue().size());
			for(Map.Entry<String,String> m : mp.getValue().entrySet()) {
				// Locale.ENGLISH keeps lowercasing the same under every default locale. The copy
				// keeps changes made during calculation out of _ctx.
				map.put(m.getKey().toLowerCase(Locale.ENGLISH),m.getValue());
			}
			allmap.put(mp.getKey(),map);
		}
		return allmap;
	}

	private void calculateGroupByOrg() {
		if (this._ctx.isWithoutTmp()) {
			this.caculateWithoutTmp();
		} else {
			boolean openMq = ConfigServiceHelper
					.getGlobalBoolParam(ConfigEnum.IS_OPENMQCAL.getNumber());
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(this._ctx.getModelNum(), this._ctx.getOrg());
			List<Long> tmpids =new ArrayList<>(_ctx.getComMemMaps().keySet());
			// 校验模板
			checkModel(orgNode, tmpids);
			List<DynamicObject> logs =new ArrayList<>(INIT_TEN);
			List<DynamicObject> tipLogs =new ArrayList<>(INIT_TEN);
			for(int i = 0; i < getSortTempids().size(); i++) {
				long tmp = getSortTempids().get(i);
				if(this._ctx.getAllExcuteTempIds().contains(tmp)) {
					Pair<List<DynamicObject>,List<DynamicObject>> logPair = this.caculateByTemplate(tmp);
					logs.addAll(logPair.p1);
					tipLogs.addAll(logPair.p2);
					// A template can appear more than once in the sorted list; it is calculated at
					// every occurrence but marked complete only at its last one.
					if (getSortTempids().lastIndexOf(tmp) <= i) {
						markComplete(tmp);
					}
				}
			}

			List<Long> openThreadTmps = new ArrayList<>();
			for (Long tmp : this._ctx.getAllExcuteTempIds()) {
				if ((_ctx.isReCollect() || _ctx.getRealselectTmp() == null
					|| _ctx.getRealselectTmp().contains(tmp)) && !getSortTempids().contains(tmp)) {
					// Only a top-level run (tmpId 0) that is not started from a report hands
					// templates to the MQ thread pool; nested runs calculate inline.
					if (openMq && !isFromRpt() && tmpId == 0L) {
						openThreadTmps.add(tmp);
					} else {
						Pair<List<DynamicObject>,List<DynamicObject>> logPair = this.caculateByTemplate(tmp);
						logs.addAll(logPair.p1);
						tipLogs.addAll(logPair.p2);
						markComplete(tmp);
					}
				}
			}

			// Logs from sequential templates here are saved in full, unlike the per-formula limit
			// in calculateOtherFormula.
			if (!logs.isEmpty()) {
				BusinessDataWriter.save(logs.get(0).getDynamicObjectType(),logs.toArray());
				failacctSum += logs.size();
			}
			if (!tipLogs.isEmpty()) {
				BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(),tipLogs.toArray());
				tipLogSum += tipLogs.size();
			}
			if (!openThreadTmps.isEmpty()) {
				try {
					CountDownLatch latch = new CountDownLatch(openThreadTmps.size());
					for (Long tmp : openThreadTmps) {
						ThreadPoolService.runDataCollectThread(() -> {
							try {
								// Each worker gets its own service and template context, so no
								// counters or lists are shared with this instance.
								OrgDataCollectService ocs = new OrgDataCollectService(
										OrgDataCollectService.this.getTmpCtx(tmp));
								ocs.setTmpId(tmp);
								ocs.excute();
							} catch (Exception e1) {
								throw new KDBizException(tmp +"datacollect error");
							} finally {
								// Counting down in finally keeps await from blocking forever when
								// a worker fails.
								latch.countDown();
							}
						});
					}
					latch.await();
				} catch (Exception e) {
					throw new KDBizException("datacollect error");
				}
			}
		}
	}




}
