/*
 * Runs data collection for one organisation: it evaluates template cell formulas and account-fetch
 * formulas, passes values to DataCollectServiceHelper.saveSpreadData, updates report records and
 * writes error and tip rows to bcm_datacollectlog. excute puts permission data on the shared
 * OrgDCContext, then calculateGroupByOrg either evaluates loose formulas per org or runs templates
 * in configured order, then the remaining selected ones, possibly one worker instance per
 * template. For each template caculateByTemplate rebuilds the sheet, calculates and harvests it,
 * then expands float-area formulas through BatchFormulaList or CollectCalculateService. Counters,
 * sheet and reportMap are instance state shared by these steps, and the finally block of excute
 * marks the run's status rows executed.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import com.google.common.collect.Table;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.model.formula.AcctJudgeFormula;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.Parser;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import org.apache.commons.collections4.CollectionUtils;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.Collections;
import kd.bos.dlock.DLock;
import kd.bos.olap.dataSources.FixedDimension;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.model.excel.DimsReq;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DataCollectUtils;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.model.formula.AccountCheckParser;
import kd.fi.bcm.business.model.formula.ParseFormula;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import com.google.common.collect.Lists;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import com.google.common.base.Joiner;
import java.util.Collection;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.util.CollectCalculateHelp;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.HashSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.FormulaMessage;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 单公司数据采集
 */
public class OrgDataCollectService {

	/**
	 * Template ids in configured collection order, built lazily by sortTmp through getSortTempids.
	 * It becomes an empty list when sorting is off. It can also hold ids that are not being
	 * executed, and calculateGroupByOrg filters those out.
	 */
	private List<Long> sortTempids;
	/**
	 * Template id to bcm_reportentity record for this org and period. checkModel loads it once,
	 * getNewReport and caculateByTemplate put created or updated records back, and sortTmp reads
	 * each record's reportstatus. caculateByTemplate dereferences it, so checkModel has to run
	 * first.
	 */
	private Map<Long, DynamicObject> reportMap;
	/**
	 * Cache from dimension number to short number for getDimensionText, so each dimension is
	 * looked up in bcm_dimension at most once per instance.
	 */
	private Map<String, String> shortNumbers;

	/**
	 * Field and property names reused across the queries and log records below.
	 */
	private static final String SCENARIO = "scenario";
	private static final String MODIFIER = "modifier";
	private static final String NUMBER = "number";
	private static final String CURRENCY = "currency";
	private static final String DATA_FROM = "datafrom";
	private static final String TEMPLATE = "template";
	private static final String MODEL = "model";
	private static final String PERIOD = "period";
	private static final String ERROR = "error";
	private static final String SPREAD_JSON = "spreadjson";
	private static final String MEMBKEY = "membkey";
	private static final String DCHANGE_TYPE = "dchangetype";
	
    /**
     * Pending formulas. add() appends, collectFormulas fills it through packFormulas, and
     * caculateByTemplate moves its content into a per-template multimap and clears it.
     * caculateWithoutTmp instead evaluates whatever callers put here with add before excute.
     * getFormulas hands out this same list.
     */
    private List<AbstractFormula> formulas = new ArrayList<>();
	/**
	 * Taken once at construction, so every log row written by one instance carries the same
	 * collect time.
	 */
	private Date collectTime;

	/**
	 * Error count. saveLog, saveFailLog, calculateOtherFormula and calculateGroupByOrg add to it,
	 * and excute copies it into the context only when the run ends normally.
	 */
	private int failacctSum = 0;// 失败单据数
	// 错误日志数（去掉重复的提示）
	private int tipLogSum = 0;

	//是否区分0和空值
	boolean iSDistZeroAndNull = false;

	/**
	 * Success count, updated in place by the sheet, batch and float stages. caculateByTemplate
	 * also reads it before and after the account-formula stage to tell whether a staging run
	 * produced new values.
	 */
	private AtomicInteger successacctSum = new AtomicInteger(0);
	// shortnumber, dimnumber
	private Map<String, String> dimNumMap; // 维度缓存
	/**
	 * Formula prefixes checkCellCanCal refuses. A cell whose trimmed formula starts with either
	 * one is left out of the sheet calculation; the comparison is case-sensitive.
	 */
	public static final String[] notCollectFormula = new String[]{"rptinfo", "rptdate"};
	
	/**
	 * checkCellCanCal skips any cell whose formula checkFormulaExits rejects.
	 */
	private FormulaChecker formulaChecker;


	// 数据流向
	private DataTrace2FromService dtfs;
	/**
	 * Global trace switch read at construction. When it is false, traceFormula, collectDataTrace
	 * and collectTraceData do nothing, so no trace rows are staged in dtfs.
	 */
	boolean isOpenTrace;
	/**
	 * Batch size. BatchFormulaList runs calculateOtherFormula once this many expanded formulas are
	 * queued, and the same number is passed to saveSpreadData and to each calculation context. The
	 * global bcm_configsetting row "dcsize" overrides the 10000 default.
	 */
	private int dcsize = 10000;
	/**
	 * Cap on log rows written per save in calculateOtherFormula, saveFailLog and saveTipLog(list,
	 * list). The counters add the full list size, but only the first batchlogsize rows are stored.
	 * Example: with the value 1 and five failing formulas, failacctSum grows by 5 and one row is
	 * saved.
	 */
	private int batchlogsize = 1;
	
	/**
	 * Sheet 0 of spreadManager. Report-driven runs take both from the context, while batch runs
	 * rebuild them for every template in caculateByTemplate. The float and sheet stages read them
	 * from these fields.
	 */
	private Sheet sheet;
	private SpreadManager spreadManager;

	/**
	 * LOGGER carries the start and end watch around caculateByTemplate. The second logger is the
	 * one the static helpers use.
	 */
	private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

	/**
	 * Run parameters and shared results: model, scenario, year, period, org, page members per
	 * template, cube command info, and the counters that excute hands back.
	 */
	private OrgDCContext _ctx;

	/**
	 * Template id used in log text and in the failure row written by excute. setTmpId sets it on
	 * thread-pool workers, and a value of 0 is what lets calculateGroupByOrg push templates onto
	 * the pool.
	 */
	private long tmpId;


	/**
	 * Whether the current org is a leaf entity. caculateByTemplate sets it for each template, and
	 * checkCellCanCal reads it to restrict calculation on non-leaf orgs.
	 */
	private boolean leaf = false;

	/**
	 * Staging mode. Cell values are flagged "csv" on the sheet instead of being passed to
	 * saveSpreadData. The report record is saved with empty data, and its id is put on the sheet
	 * as "cri".
	 */
	private boolean isCalStaging = false;// 是否启用采集预提交模式

	/**
	 * Dimensions whose member on a cell must equal the page member for the cell to be calculated.
	 * The exception is a Year member of CurrentYear, which checkCellCanCal lets through.
	 */
	private static final List<String> CELLDIMS = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),DimTypesEnum.YEAR.getNumber());
	/**
	 * Read from CM014. It is passed to the context and CalculateService as ignore-error, turns on
	 * the weak result check in calculateOtherFormula, and makes checkCM014 keep formulas that
	 * already carry a message.
	 */
	boolean isStringCheck = true;// 是否字符串初始化检查级次
	/**
	 * Model parameter calErrorLogLevel. When it is on, per-expression engine messages are turned
	 * into extra log rows.
	 */
	boolean errorLogLevel = false;
	//是否启用分组计算
	boolean openBatchCal = false;
	
	//是否启用主体折本位币
	boolean isAutoConventMyCompany = false;

	/**
	 * Initial capacity for the many short lists built here.
	 */
	int INIT_TEN = 10;

	/**
	 * Dimensions whose filter member genDimsReq sends as check dimensions in the DimsReq.
	 */
	private static DimTypesEnum[] CHECKDIMTYPES = {DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY,
			DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP};
	
	/**
	 * A run is report-driven when the context carries a SpreadManager. That decides whether tmpId
	 * and staging are set, whether the sheet is reused, where filter settings come from, whether
	 * business rules run and whether the thread pool may be used.
	 */
	private boolean isFromRpt() {
		return _ctx.getSpreadManager() != null;
	}

	/**
	 * Reads everything the run needs up front: the model's dimension short-number map, a trace
	 * service with a new global id, the batch size, and the model and global switches. A
	 * non-numeric dcsize config makes Integer.parseInt throw here, so the service is never built.
	 */
	public OrgDataCollectService(OrgDCContext _ctx) {
    	this._ctx = _ctx;
    	spreadManager = _ctx.getSpreadManager();
    	if (spreadManager != null) {
    		sheet = spreadManager.getBook().getSheet(0);
		}
		collectTime = TimeServiceHelper.now();
		shortNumbers = new HashMap<>();
		dimNumMap = new HashMap<>();
		// Short number to number for every dimension of the model. It is handed to
		// SpecialCalLogic.fixVFormulaHandle in both calculation paths.
		QueryServiceHelper.query("bcm_dimension", "number,shortnumber,dseq,issysdimension",
				new QFBuilder().add("model.number", "=", _ctx.getModelNum()).toArray())
				.forEach(e -> dimNumMap.put(e.getString("shortnumber"), e.getString("number")));
		formulaChecker = new FormulaChecker();
		dtfs = new DataTrace2FromService(_ctx.getModelId(), GlobalIdUtil.genGlobalLongId());
		isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
		String bcm_dcsize = getSize("dcsize");
		if (!StringUtils.isEmpty(bcm_dcsize)) {
			dcsize = Integer.parseInt(bcm_dcsize);
		}
		// Only report-driven runs take the first template id. Otherwise tmpId stays 0, and that 0
		// is what the failure log row saved by excute() records.
		if (isFromRpt() && _ctx.getAllExcuteTempIds() != null)
			tmpId = _ctx.getAllExcuteTempIds().get(0);

		// Staging is honoured only in report-driven runs, even when the model parameter is on.
		isCalStaging = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isCalStaging") && isFromRpt();

		isStringCheck = ConfigServiceHelper.getBoolChildParam(_ctx.getModelId(), "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
		errorLogLevel = ConfigServiceHelper.getBoolParam(_ctx.getModelNum(), "calErrorLogLevel");
		openBatchCal= ConfigServiceHelper.getBoolParam(_ctx.getModelId(),ConfigEnum.IS_OPEN_BATCH_CAL.getNumber());
		iSDistZeroAndNull=ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"isDistinguish0AndNull");
		isAutoConventMyCompany=ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"CM043");
    }

	/**
	 * Reads a global setting (model 0) from bcm_configsetting by number through the cache. A
	 * missing row yields the empty string, which the constructor treats as keeping the default.
	 */
	private String getSize(String number) {
		QFBuilder qf = new QFBuilder();
		qf.add("model","=",0L);
		qf.add("number","=",number);
		DynamicObject bcm_dcsizeDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting",
				"config", qf.toArray());
		if (bcm_dcsizeDy!=null){
			return bcm_dcsizeDy.getString("config");
		}
		return "";
	}

	/*
	首次调用时计算 unCollectTmp
	 */
	public List<Long> getUnCollectTmp() {
		// Computed on first use because checkCurrencyMcstatus walks getAllExcuteTempIds, which
		// checkModel may fill in only later. Callers must not reach this before that list is set.
		if (unCollectTmp == null) {
			unCollectTmp = checkCurrencyMcstatus();
		}
		return unCollectTmp;
	}

	
	/**
	 * Queues a formula for the next caculateByTemplate or caculateWithoutTmp pass.
	 */
	public void add(AbstractFormula model) {
		formulas.add(model);
	}

	
	/**
	 * Templates whose page currency sits under an already-submitted flow. caculateByTemplate
	 * refuses them, and packFormulas skips their formulas.
	 */
	private List<Long> unCollectTmp;
	/**
	 * 核心入口，先进行分组
	 */
	public void excute() {
		// Ignore-error and the permission data are set first because getCalCtx copies them into
		// every calculation context. Counters are copied to the context only when
		// calculateGroupByOrg returns normally.
		try {
			_ctx.setIgnoreError(isStringCheck);
			// 将无权限的公司全部传入
			Set<String> notPermEntityNums = DataCollectUtil.getNotPermNumsCache(_ctx.getModelId(), "Entity");
			_ctx.setNoPermOrgs(notPermEntityNums);
			// Rate entities are the Entity members whose long number contains "RateEntity". Every
			// other member maps to null, and that null is collected too, so the set can hold one
			// null entry.
			_ctx.setRateOgrs(MemberReader.getAllNodeByDimNum("Entity", _ctx.getModelNum()).stream().map(n -> {
				if (n.getLongNumber().contains("RateEntity"))
					return n.getNumber();
				return null;
			}).collect(Collectors.toSet()));
			calculateGroupByOrg();
			_ctx.setFailacctSum(failacctSum);
			_ctx.setTipLogSum(tipLogSum);
			_ctx.setSuccessacctSum(successacctSum.get());
		} catch (Exception e) {
			// Any failure is reduced to a single error log row for the base org and the template
			// in tmpId. The context's fail count is set to 1, and this instance's counters are not
			// copied.
			DynamicObject dy = DataCollectServiceHelper.getLog(_ctx,
					String.format(ResManager.loadKDString("批量取数失败：%s","OrgDataCollectService_0","fi-bcm-business",new Object[0]),DataCollectUtil.getErrorMsg(e)));
			dy.set("org",_ctx.getBaseOrgId());
			dy.set(TEMPLATE,tmpId);
			SaveServiceHelper.save(new DynamicObject[]{dy});
			_ctx.setFailacctSum(1);
		} finally {
			// 更新状态为执行完毕
			QFBuilder qfBuilder = new QFBuilder();
			// Runs on success and failure alike. Every bcm_datacollect row of this model,
			// scenario, year, period, org and the executed templates that is still EXCUTING or
			// READY becomes EXECUTED, stamped with the current time and the current user.
			qfBuilder.add(MODEL, "=", _ctx.getModelId());
			qfBuilder.add(SCENARIO, "=", _ctx.getScenarioId());
			qfBuilder.add("fy", "=", _ctx.getFyId());
			qfBuilder.add(PERIOD, "=", _ctx.getPeriodId());
			qfBuilder.add("org", "=", _ctx.getBaseOrgId());
			qfBuilder.add("template.id", "in", _ctx.getAllExcuteTempIds());
			qfBuilder.add("collectstatus", "in", new char[]{DataCollectRecordEnum.EXCUTING.index,DataCollectRecordEnum.READY.index});
			DynamicObject[] cols = BusinessDataServiceHelper.load("bcm_datacollect",
					"collectstatus,modifydate,modifier", qfBuilder.toArray());
			if (cols != null && cols.length > 0) {
				for (DynamicObject dynamicObject : cols) {
					dynamicObject.set("collectstatus", DataCollectRecordEnum.EXECUTED.index);
					dynamicObject.set("modifydate", TimeServiceHelper.now());
					dynamicObject.set(MODIFIER, RequestContext.get().getUserId());
				}
				SaveServiceHelper.save(cols);
			}

			// A nonzero group ties this run to a bcm_collectrecord row. Every matching row gets an
			// end time, and a count other than exactly one is logged as an error rather than
			// thrown.
			if(_ctx.getGroup() != 0){
				QFilter qFilter = new QFilter("model", "=", _ctx.getModelId()).and("group", "=", _ctx.getGroup());
				DynamicObject[] record = BusinessDataServiceHelper.load(
						"bcm_collectrecord", "model, count, remainder, createtime, endtime, group, creator.name",
						qFilter.toArray());

				if(record.length > 0) {
					for (DynamicObject dynamicObject : record)
						dynamicObject.set("endtime",new Date());
					BusinessDataWriter.update(record[0].getDataEntityType(), record);
				}
				if(record.length != 1)
					logger.error(String.format("bcm_datacollect group error groupid %d count %d", _ctx.getGroup(), record.length));
			}

		}
	}

	/**
	 * Marks one template's bcm_datacollect row EXECUTED right after it is calculated, without
	 * waiting for the final sweep in excute. loadSingle is expected to find the row, since set is
	 * called on its result straight away. Unlike that sweep, it leaves the modifier untouched.
	 */
	private void markComplete(long tmpId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(MODEL, "=", _ctx.getModelId());
		qfBuilder.add(SCENARIO, "=", _ctx.getScenarioId());
		qfBuilder.add("fy", "=", _ctx.getFyId());
		qfBuilder.add(PERIOD, "=", _ctx.getPeriodId());
		qfBuilder.add("org", "=", _ctx.getBaseOrgId());
		qfBuilder.add("template.id", "=", tmpId);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_datacollect",
				"collectstatus,modifydate,modifier,startdate", qfBuilder.toArray());
		dynamicObject.set("collectstatus", DataCollectRecordEnum.EXECUTED.index);
		dynamicObject.set("modifydate", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}


	/**
	 * Evaluates account-judge formulas in two passes. Every expression is first registered with
	 * one CalculateService and computed together by batchCalculate; then each result is read back,
	 * converted and saved one formula at a time. Numbers are saved through saveOneSpread, and
	 * exceptions become error or tip logs. A null result depends on the zero/null switch, and text
	 * is checked against the cell data type when the context has dimensions. sheet may be null, as
	 * it is when called from caculateWithoutTmp.
	 */
	private void calculateOtherFormula(long tmpId, int accountreclass, List<AbstractFormula> allformulas, String currency, Sheet sheet) {

		ICalContext ctx = getCalCtx(accountreclass,tmpId,currency);
		ctx.setExternalDataProvider(new SheetDataProvider(sheet));
		ctx.setProperty("isDistinguish0AndNull",iSDistZeroAndNull);

		CalculateService service = new CalculateService(ctx);
		service.setOpenTrace(isOpenTrace);
		Map<String,String> dim2Number = new HashMap<>();
		// The same dim2Number instance is handed over here and later cleared and refilled per
		// formula, so it is reused rather than replaced.
		SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, dim2Number);
		// Lower-cased copy of the page members per template, so row and column members written
		// into it below don't reach the context's own maps.
		Map<Long, Map<String, String>> ctxmap = getTmpMemberMap();
		AtomicInteger success = new AtomicInteger();
		// The context's period member. After each formula is registered, the template's page
		// Period entry is overwritten with its number.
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
					// Row and column members join the page members only when both arrays have the
					// same length. Keys are lower-cased to match the copy.
					if (c != null && f.getRowcolMemNum().length == f.getRowcols().length) {
						for (int i = 0; i < f.getRowcols().length; i++) {
							c.put(f.getRowcols()[i].toLowerCase(Locale.ENGLISH),f.getRowcolMemNum()[i]);
						}
						dim2Number.putAll(c);
					}
					((AcctJudgeFormula) f).setResultStatus(service.addCalculateExpress(forstr));
					_ctx.getComMemMaps().get(f.getTempleId()).put("Period",truePeriod.getNumber());
				}
			}
		}
		/**
		 * 批量计算
		 */
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin batchCalculate", ctx.getOrg(), tmpId));
		// One batch call computes every registered expression, and evalExpress below only reads
		// the results. That is why registration happens in a separate loop first.
		service.batchCalculate();
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: end batchCalculate", ctx.getOrg(), tmpId));
		// Parser over the engine's expression language, used to rebuild the FelNode for the log
		// lookup and the weak check.
		Parser formalParser = new AntlrParser(service.getCalculateEngine().getBigfel());
		/**
		 * 计算结果
		 */
		Map<String,String> comMemMap = _ctx.getComMemMaps().get(tmpId);
		// Association members are cached per thread under "assoMembInModel". The first caller in a
		// thread loads them, and collectSheetToSave and collectFloatCal reuse the same table.
		Table<String, String, String> assoMembs = (Table<String, String, String>)ThreadCache.get("assoMembInModel", () -> {
			return AssoStorageMemUtil.getAllAssoMembers(ctx.getCubeNumber());
		});
		// myCompanyInPage is set only when auto-conversion is on and the page carries MyCompany.
		// isMyCompanyInPage further requires the page member to be exactly "MyCompany".
		boolean myCompanyInPage = false;
		boolean isMyCompanyInPage = false;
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
		// Engine messages become extra rows only under calErrorLogLevel. The message keyed by the
		// whole parsed expression is tried first. Otherwise, when there are two or more child
		// expressions, the first child that has a message is used.
		boolean logLevel = !logMsgMap.isEmpty() && errorLogLevel;
		for (AbstractFormula f : allformulas) {
			if (f instanceof AcctJudgeFormula && StringUtils.isEmpty(f.getMsg())) {
				ExpressStatus resultStatus = ((AcctJudgeFormula) f).getResultStatus();
				FelNode accts1 =formalParser.parse(resultStatus.getParseExpr());
				if(logLevel) {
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

				// Remembered for the context's result map, which is written only when the context
				// has no dimensions.
				Object result = f.getResult() ;
				f.setMsg(null);
				// With CM014 on and no evaluation exception, weakCheckFormar writes warnings into
				// the buffer, which becomes the formula's message; a thrown check becomes the
				// message instead. A numeric result with such a message is still saved, but it is
				// logged and not counted as a success.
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
				// res decides the branch below. The numeric and text branches call evalExpress
				// again to get the value they store.
				Object res = service.evalExpress(((AcctJudgeFormula) f).getResultStatus());
				// 数据追踪相关
				DataTraceFrom dc = service.getFormulaForTrace(((AcctJudgeFormula) f).getResultStatus());
				// 转换我的公司
				if ((!myCompanyInPage || (isAutoConventMyCompany && myCompanyInPage)) && !(res instanceof Exception)) {
					dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, f, _ctx.getOrg());
				}
				// Zero is stored as null unless zero and null are distinguished; the reported
				// result keeps the number. Example: 0.0 with the switch off saves null, records
				// 0.0 in the result map, and counts a success when no weak-check message is
				// pending.
				if (res instanceof Number) {
					double value = ((Number) service.evalExpress(((AcctJudgeFormula) f).getResultStatus())).doubleValue();
					if(!iSDistZeroAndNull && value == 0){
						f.setResult(null);
					}else {
						f.setResult(value);
					}
					result = value;
					if (StringUtils.isNotEmpty(f.getMsg())) {
						logs.add(getLog(f));
					} else {
						success.getAndIncrement();
					}
					// The message is cleared before saveOneSpread, which only writes when the
					// message is empty. A failed write puts a new message on the formula.
					f.setMsg(null);
					saveOneSpread(f);
					traceFormula(f, tmpId, dc);
				} else if (res instanceof Exception) {
					// NotificationException results become tip rows and any other exception an
					// error row, both carrying the extracted message.
					String msg = DataCollectUtil.getErrorMsg((Exception) res);
					f.setMsg(msg);
					collectExceptionLogs(logs, tipLogs, f, res);
				
				} else if (res == null) {
					// With the switch on, null is a legitimate value and is saved and traced. With
					// it off, the formula is logged as an empty value and nothing is saved.
					// Neither case counts a success.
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
					// Non-numeric, non-null results are stored as text.
					String value = service.evalExpress(((AcctJudgeFormula) f).getResultStatus()).toString();
					//智能表
					if (_ctx.isHasDim()) {
						//单元格类型校验
						Map<String, String> rowColMems = new HashMap<>(INIT_TEN);
						// The cell's members are the page members overlaid by the formula's row
						// and column members. CellDataTypeUtil resolves the data type from that
						// set through the shared cache map.
						rowColMems.putAll(comMemMap);
						for (int i = 0; i < f.getRowcols().length; i++) {
							rowColMems.put(f.getRowcols()[i], f.getRowcolMemNum()[i]);
						}

						DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(Long.valueOf(_ctx.getModelId()), rowColMems, cachemap);
						// When the cell resolves to one of these three types, the text value is
						// rejected with a mismatch log and nothing is saved. The continue also
						// keeps it out of the result map.
						if (DataTypeEnum.DEFAULT == typeEnum
								|| DataTypeEnum.UNCURRENCY == typeEnum
								|| DataTypeEnum.CURRENCY == typeEnum) {
							logs.add(getLog(f.getFormulaStr(),
									String.format(ResManager.loadKDString("取值 %s 与单元格数据类型不一致。", "OrgDataCollectService_10", "fi-bcm-business", new Object[0]), value),
									f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID()));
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
				// Keyed by formula text, so two formulas with identical text leave only the later
				// result.
				if(!_ctx.isHasDim()) {
					_ctx.getResult().put(f.getFormulaStr(),result);
				}
			}
		}
		_ctx.setCachemap(cachemap);
		// The fail counter takes every failing formula, but only the first batchlogsize rows reach
		// the database.
		if (!logs.isEmpty()) {
			failacctSum += logs.size();
			logs=  logs.stream().limit(batchlogsize).collect(Collectors.toList());
			BusinessDataWriter.save(logs.get(0).getDynamicObjectType(),logs.toArray());
		}
		if (!tipLogs.isEmpty()) {
			tipLogSum += tipLogs.size();
			tipLogs =tipLogs.stream().limit(batchlogsize).collect(Collectors.toList());
			BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(),tipLogs.toArray());
		}
		if (!logMsgs.isEmpty()) {
			logMsgs =logMsgs.stream().limit(batchlogsize).collect(Collectors.toList());
			BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(),logMsgs.toArray());
		}
		// This call's successes are added to the instance total once, at the end.
		successacctSum.set(successacctSum.get() + success.get());

	}

	/**
	 * Maps the formula's auto-convert setting to the MyCompany member to store. NO takes the
	 * association table's entry for MyCompany/MyCompany, or "MyCompany" if there is none. MCNONE
	 * gives "MCNone", ECUR gives orgNum, and any other value, such as -1, keeps "MyCompany". A
	 * resolved "$Cur" falls back to "MyCompany", while "$ECur" is returned as is for the caller to
	 * resolve.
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

	/**
	 * Builds the calculation context for one template. A nonzero tmpId replaces the passed
	 * currency with the template's context currency. Properties carry the org's parent entity,
	 * ignore-error, batch size, permission and rate orgs, and the template's Process member.
	 * Template number and id are set only when tmpId is not 1, the id caculateWithoutTmp uses.
	 */
	private ICalContext getCalCtx(int accountreclass,long tmpId,String currency ) {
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
		// The engine's cellCal property is the negation of the model's "cellCal" parameter.
		ctx.setProperty("cellCal",!ConfigServiceHelper.getBoolParam(_ctx.getModelNum(),"cellCal"));
		ctx.setProperty("calErrorLogLevel",errorLogLevel);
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

	/**
	 * Stages one trace row for a formula result. Members come from the template's fixed cube
	 * dimensions, overlaid by the formula's row and column members. For a translated currency,
	 * entity and currency are swapped for the pair transOrgAndCurbyOrgId returns, but an entity
	 * taken from the rows wins again. Rows stay in dtfs until caculateByTemplate calls
	 * saveCellDataPremanent.
	 */
	private void traceFormula(AbstractFormula f,long temId,DataTraceFrom dc) {
		if (!isOpenTrace||dc == null) {
			return;
		}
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
		if(originalOrg !=null) {
			mems.put(DimTypesEnum.ENTITY.getNumber(),originalOrg);
		}

		dtfs.saveCellDataTemp(mems,dc,1);
	}

	/**
	 * Deep copy of the page maps with lower-cased dimension keys. The inner maps are new, so
	 * calculateOtherFormula can add to them freely.
	 */
	private Map<Long,Map<String,String>> getTmpMemberMap() {
		Map<Long,Map<String,String>> allmap =new HashMap<>(_ctx.getComMemMaps().size());
		for(Map.Entry<Long,Map<String,String>> mp :  _ctx.getComMemMaps().entrySet()) {
			Map<String,String> map =new HashMap<>(mp.getValue().size());
			for(Map.Entry<String,String> m : mp.getValue().entrySet()) {
				map.put(m.getKey().toLowerCase(Locale.ENGLISH),m.getValue());
			}
			allmap.put(mp.getKey(),map);
		}
		return allmap;
	}

	/**
	 * Without templates, formulas are evaluated per org. Otherwise templates run in configured
	 * order first, then every selected template missing from that order. Log rows from both passes
	 * are saved together at the end, and the remainder may be pushed to a thread pool.
	 */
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
			// getSortTempids needs reportMap, which checkModel has just loaded.
			for(int i = 0; i < getSortTempids().size(); i++) {
				long tmp = getSortTempids().get(i);
				if(this._ctx.getAllExcuteTempIds().contains(tmp)) {
					Pair<List<DynamicObject>,List<DynamicObject>> logPair = this.caculateByTemplate(tmp);
					logs.addAll(logPair.p1);
					tipLogs.addAll(logPair.p2);
					// A template listed more than once in the order is calculated each time but
					// marked complete only at its last position. Example: for the order [5, 7, 5],
					// template 5 is marked at index 2, not at index 0, since lastIndexOf(5) is 2.
					if (getSortTempids().lastIndexOf(tmp) <= i) {
						markComplete(tmp);
					}
				}
			}

			List<Long> openThreadTmps = new ArrayList<>();
			for (Long tmp : this._ctx.getAllExcuteTempIds()) {
				// A template joins the second pass when re-collecting, when no explicit selection
				// exists, or when it is selected, and only if the ordered pass didn't already
				// cover it.
				if ((_ctx.isReCollect() || _ctx.getRealselectTmp() == null
					|| _ctx.getRealselectTmp().contains(tmp)) && !getSortTempids().contains(tmp)) {
					// Only batch runs that are not themselves workers (tmpId 0) and have the
					// global MQ switch on go to the pool. Workers get setTmpId, so they never
					// dispatch workers of their own.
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

			// Unlike calculateOtherFormula, every collected log row is saved here, not just the
			// first batchlogsize.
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
					// One new OrgDataCollectService runs per template, each with a single-template
					// context, so each worker writes its logs, status rows and counters into its
					// own context and nothing is merged back here. The latch is counted down in
					// finally, so await returns once every worker has ended, failed or not.
					CountDownLatch latch = new CountDownLatch(openThreadTmps.size());
					for (Long tmp : openThreadTmps) {
						ThreadPoolService.runDataCollectThread(() -> {
							try {
								OrgDataCollectService ocs = new OrgDataCollectService(
										OrgDataCollectService.this.getTmpCtx(tmp));
								ocs.setTmpId(tmp);
								ocs.excute();
							} catch (Exception e1) {
								throw new KDBizException(tmp +"datacollect error");
							} finally {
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
	
	/**
	 * 基于当前上下文构建只针对单个模板的重新取数上下文
	 */
	private OrgDCContext getTmpCtx(long tmpId) {
		// Copies the run's model, scenario, year, period, org, base org, group, cache map and
		// permission sets into a new context limited to one template, with re-collect on and
		// sorting off. No SpreadManager is set, so the worker counts as a batch run.
		OrgDCContext dct = new OrgDCContext(SimpleItem.newOne(_ctx.getModelId(), _ctx.getModelNum()),
				SimpleItem.newOne(_ctx.getScenarioId(), _ctx.getScenariodNum()),
				SimpleItem.newOne(_ctx.getFyId(), _ctx.getFyNum()),
				SimpleItem.newOne(_ctx.getPeriodId(), _ctx.getPeriodNum()),
				SimpleItem.newOne(_ctx.getOrgId(), _ctx.getOrg()));
		dct.setBaseOrgId(_ctx.getBaseOrgId());
		dct.setWithoutTmp(false);
		dct.setSort(false);
		dct.setReCollect(true);
		dct.setHasDim(_ctx.isHasDim());
		dct.setAllExcuteTempIds(Collections.singletonList(tmpId));
		dct.setRealselectTmp(Collections.singleton(tmpId));
		dct.setGroup(_ctx.getGroup());
		dct.setCachemap(_ctx.getCachemap());
		dct.setNoPermOrgs(_ctx.getNoPermOrgs());
		dct.setRateOgrs(_ctx.getRateOgrs());
		return dct;
	}
	
	/***
	 * 采集模板内部定义的公式并执行取数
	 *
	 * @param tmp 模板id
	 * @return Pair<错误日志, 提示日志>
	 */
	private Pair<List<DynamicObject>, List<DynamicObject>> caculateByTemplate(Long tmp) {
		// Per-template pipeline: mark the template executing, clear old logs, resolve currency and
		// report, rebuild the sheet, calculate it, and harvest cell values. Then come the
		// account-formula stage, the report save and the cube save. The returned pair holds the
		// sheet-stage error and tip rows for the caller to save; the account stage saves its own
		// rows.
		LOGGER.startWatch();
		DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.EXCUTING.index, _ctx.getModelId(),
				_ctx.getScenarioId(), _ctx.getFyId(),
				_ctx.getPeriodId(), _ctx.getBaseOrgId(),
				tmp, _ctx.getGroup());

		// 清空旧的取数日志
		deleteDateCollectLog(tmp);
		
		List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
		List<DynamicObject> tips = new ArrayList<>(INIT_TEN);
		Pair<List<DynamicObject>, List<DynamicObject>> errorAndTip = new Pair(logs, tips);
		
		// A blocked template gets a single error row and returns. Its status stays EXCUTING until
		// the final sweep in excute marks it executed.
		if (this.getUnCollectTmp().contains(tmp)) {
			DynamicObject log = DataCollectServiceHelper.getLog(_ctx,
							ResManager.loadKDString("取数失败：默认币或折算币流程状态为已经提交，不能重新执行取数！",
									"OrgDataCollectService_6",
									"fi-bcm-business",
									new Object[0]));
			log.set("org", _ctx.getBaseOrgId());
			logs.add(log);
			errorAndTip.p1.addAll(logs);
			return errorAndTip;
		}
		// 表单
		TemplateModel t = TemplateServiceHelper.getTemplateModelById(tmp);
		// 取现有的报表
		DynamicObject record = reportMap.get(t.getId());
		String currency = null;
		// 如果有公共维模板取公共维
		if (_ctx.getComMemMaps().get(t.getId()) != null) {
			currency = _ctx.getComMemMaps().get(t.getId()).get(DimTypesEnum.CURRENCY.getNumber());
		}
		if (StringUtils.isEmpty(currency) || "EC".equals(currency)) {
			currency = _ctx.getEc();
		}
		if ("DC".equals(currency)) {
			Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(), _ctx.getOrgId(),
					"EIRpt", "DC", _ctx.getFyId(),
					_ctx.getPeriodId());
			currency = msg.p2;
		}
		DynamicObject orgTemplate = MyTemplateUtil.
				getOwnOrgTemplate(t, _ctx.getBaseOrgId());
		boolean hasReport = true;
		// 未获取到报表 生成一张新报表
		if (record == null) {
			long curid = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), currency).getId();
			String reportLock = BcmDLockUtil.getReportLockKey(_ctx.getModelId(), _ctx.getScenarioId(),
					_ctx.getFyId(),
					_ctx.getPeriodId(), curid, _ctx.getBaseOrgId());
			try (DLock lock = DLock.create(reportLock).fastMode()) {
				if (lock.tryLock(BcmDLockUtil.reportEntityWaitTime)) {
					try {
						DynamicObject[] doc = queryRecord(tmp, currency);
						if (doc.length == 0) {
							// 不存在报表
							hasReport = false;
							// 我的模板的模板数据需要带出
							record = getNewReport(_ctx.getBaseOrgId(), t, orgTemplate);
							// Falls back to the page currency's id when the context had no
							// currency id for the template.
							if (record.getLong("currency") == 0L) {
								record.set("currency", curid);
							}
						}
						// 存在多个报表
						else if (doc.length != 1) {
							throw new KDBizException(ResManager.loadKDString("存在多条报表编制记录",
									"OrgDataCollectService_9",
									"fi-bcm-business",
									new Object[0]));
						}
						// 唯一报表
						else {
							record = doc[0];
						}
					}
					catch (Exception e) {
						// Any failure inside the locked block, including the duplicate-record
						// error, is rethrown as a KDBizException carrying only the message.
						throw new KDBizException(e.getMessage());
					}
					finally {
						lock.unlock();
					}
				}
			}
		}
		// An existing report uses its own data and spreadjson, with the template's as fallback. A
		// new report prefers the org's own template when that template has content.
		String data = hasReport ? getValue(record, t, "data")
				: (orgTemplate == null || StringUtil.isEmptyString(orgTemplate.getString("data")))
						? getValue(record, t, "data")
						: orgTemplate.getString("data");
		String json = hasReport ? getValue(record, t, "spreadjson")
				: (orgTemplate == null || StringUtil.isEmptyString(orgTemplate.getString("spreadjson")))
						? getValue(record, t, "spreadjson")
						: orgTemplate.getString("spreadjson");
		// Batch runs drop the previous template's sheet so each template builds its own. Report
		// runs keep the sheet from the context.
		if (!this.isFromRpt()) {
			this.spreadManager = null;
			this.sheet = null;
		}
		if (this.spreadManager == null) {
			// The org template's formulas and locks are merged in only when the new my-template
			// mode is on, no report existed and the org template has no data. spreadjson is then
			// rewritten to match the loaded cells.
			if (hasReport
					|| !ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isSupportNewMytemplate")
					|| (orgTemplate != null && !StringUtils.isEmpty(orgTemplate.getString("data")))) {
				this.spreadManager = JsonSerializerUtil.toSpreadManager(data);
				this.sheet = this.spreadManager.getBook().getSheet(0);
			} else {
				this.spreadManager = JsonSerializerUtil.toSpreadManager(data);
				List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(this.spreadManager, _ctx.getModelId(),
						t.getId(), _ctx.getBaseOrgId(), true);
				this.sheet = this.spreadManager.getBook().getSheet(0);
				json = SpecialCalLogic.dealSpreadJson(cells, this.spreadManager.getBook().getSheet(0).getSheetName(),
						json);
			}
		}
		
		Multimap<Long, AbstractFormula> tempformula = HashMultimap.create();
		// 是否为子节点
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelNum(), _ctx.getOrgId());
		// Refreshed per template because checkCellCanCal reads the field.
		leaf = entity.isLeaf();
		boolean isConInput = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isConInput");
		boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isConInputWithOutDim");
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin collectFormulas", entity.getNumber(), t.getNumber()));
		// Account formulas are gathered only for templates saved by dimension, and only for a leaf
		// org or when continuous input without dimensions is on. They are then grouped by template
		// id and the shared list is emptied.
		if (t.isSaveByDim() && (leaf || (isConInput && !isConInputWithDim))) {
			this.collectFormulas(t);
			for (AbstractFormula f : this.formulas) {
				tempformula.put(f.getTempleId(), f);
			}
			this.formulas.clear();
		}
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish collectFormulas", entity.getNumber(), t.getNumber()));
		ICalContext ctx = getCalCtx(Integer.parseInt(t.getAccountreclass()), tmp, currency);
		DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
		// Common dimension text, the common-assist dimension map and the org-replacement flag all
		// come from the model's dimension mapping and the template's page members.
		String commonDimension = dimensionMapModel.getCommonDimen(_ctx.getComMemMaps().get(tmp));
		ctx.setCommonDimension(commonDimension);
		List<ViewPointDimensionEntry> viewPointDimensionEntries = t.getViewPointDimensionEntries();
		List<PageDimensionEntry> pageDimensionEntries = t.getPageDimensionEntries();
		HashMultimap<String, String> dimMapKeyAsCommonAssist = dimensionMapModel.getDimMapKeyAsCommonAssist(viewPointDimensionEntries,
				pageDimensionEntries, _ctx.getComMemMaps().get(tmp));
		if (dimMapKeyAsCommonAssist.size() > 0) {
			ctx.setProperty("commonAssistDim", dimMapKeyAsCommonAssist);
		}
		ctx.setProperty("deleteOrg", dimensionMapModel.isReplaceOrg());
		// dimmems holds the lower-cased page members. numbers is a scratch map that
		// checkCellCanCal refills from it for each cell, and fixVFormulaHandle is given that same
		// instance.
		Map<String, String> dimmems = SpecialCalLogic.getDim2NumberLowCase(_ctx, t.getId(), _ctx.getOrg());
		Map<String, String> numbers = new HashMap<>();
		// 处理v函数
		SpecialCalLogic.fixVFormulaHandle(ctx, this.dimNumMap, numbers);
		SpecialCalLogic.replaceOrgFormula(tempformula.get(tmp), this.sheet);
		ApiResponseModel checkResult = new ApiResponseModel();
		// The dimension check runs only for report-driven runs with isConInputWithOutDim;
		// otherwise checkResult keeps its defaults. Its success flag later gates dimension-domain
		// cells, the account-formula stage and the cube save.
		if(isFromRpt() && isConInputWithDim) {
			DimsReq dimsReq = genDimsReq(currency, _ctx);
			checkResult = DataCollectUtils.checkCal(isConInputWithDim, t.isSaveByDim(), dimsReq);
		}
		boolean check = checkResult.isSuccess();
		// Each error the sheet calculation reports becomes an error row with its dims, formula,
		// template, org and cell id, collected in logs.
		ReportCalculateHelper.calculateSheet(this.sheet, ctx, cell -> checkCellCanCal(dimmems, numbers, cell, t.isSaveByDim(), isConInput, isConInputWithDim, check), 
				errorMsg -> {
					DynamicObject log = DataCollectServiceHelper
							.getLog(_ctx, errorMsg.getError());
					log.set("dims", errorMsg.getDims());
					log.set("datafrom", errorMsg.getFormula());
					log.set("template", tmp);
					log.set("org", _ctx.getBaseOrgId());
					log.set("cellid", errorMsg.getCellid());
					logs.add(log);
				});
		
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish calculateSheet", entity.getNumber(), t.getNumber()));

		// A failed check leaves one tip row holding the check's back data.
		if (!checkResult.isSuccess()) {
			DynamicObject log = DataCollectServiceHelper
					.getLog(_ctx, checkResult.getBackData().toString());
			log.set("template", tmp);
			log.set("org", _ctx.getBaseOrgId());
			log.set("type", DataCollectLogEnum.TIP.index);
			tips.add(log);
		}

		// The harvest returns fresh lists, and the sheet-calculation errors and the check tip are
		// appended to them.
		errorAndTip = this.collectSheetToSave(tmp, t);
		errorAndTip.p1.addAll(logs);
		errorAndTip.p2.addAll(tips);
		// Trace entries are consumed here, before the sheet is serialised into the report record
		// below.
		this.collectDataTrace(tmp, this.sheet);
		// record is null only when the report lock wasn't won. The template then skips the account
		// stage, the report save and the cube save, although harvested cell values were already
		// handed to saveSpreadData in non-staging runs.
		if (record == null) {
			return errorAndTip;
		}
		// 退回状态的报表重新取数后置为B状态
		if (ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
			record.set("reportstatus", "B");
		}
        
		// The filter is taken off while serialising so it isn't stored in data. It is then put
		// back because the account stage reads it.
		FilterView filterView = this.spreadManager.getFilter();
		this.spreadManager.setFilter(null);
		record.set("data",  JsonSerializerUtil.toJson(this.spreadManager));
		this.spreadManager.setFilter(filterView);
		record.set("spreadjson", json);
		record.set("modifier", _ctx.getUserId());
		record.set("modifytime", TimeServiceHelper.now());
		record.set("reporttype", ReportType.NORMAL.index);
		reportMap.put(t.getId(), record);
		
		// Success count before the account stage. In staging, an earlier success marks sheet 0
		// with "cic", and a rise after the stage decides whether the record is saved.
		int beforeflostsus = successacctSum.get();
		if (isCalStaging && beforeflostsus > 0) {
			this.spreadManager.getBook().getSheet(0).putUserObject("cic", true);
		}
		
		// The account stage needs one member per filter dimension. Report runs take the first
		// member of each filter dimension; batch runs read the default page settings for the
		// template and org.
		if (tempformula.containsKey(tmp) && checkResult.isSuccess()) {
			Map<String, Long> filterDimSetting = new HashMap<>(INIT_TEN);
			if (isFromRpt()) {
				for (IDimension dimension : this.spreadManager.getFilter().getFilterDomain()
						.getDimensions()) {
					List<IDimMember> members = dimension.getMembers();
					if (!members.isEmpty()) {
						filterDimSetting.put(dimension.getNumber(), members.get(0).getId());
					}
				}
			} else {
				filterDimSetting = DefaultPageDimSettingUtil.getFilterDimSetting(_ctx.getModelId(), tmp, _ctx.getBaseOrgId(),
						null);
			}

			Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTips = this.anayFloatAndCaculateFormula(tmp,
					Integer.parseInt(t.getAccountreclass()), tempformula.get(tmp), currency, this.sheet,
					filterDimSetting);
			if (errorAndTips.p1.size() > 0) {
				this.saveLog(errorAndTips.p1);
			}
			if (errorAndTips.p2.size() > 0) {
				this.saveTipLog(errorAndTips.p2);
			}
			LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish anayFloatAndCaculateFormula", entity.getNumber(), t.getNumber()));
		}

		// Without staging, the report is saved in full. With staging, the record is saved with
		// data and spreadjson cleared only when the account stage added successes, and its id is
		// put on the sheet as "cri".
		if (!isCalStaging) {
			SaveServiceHelper.save(new DynamicObject[]{record});
		} else {
			if (successacctSum.get() > beforeflostsus) {
				record.set("data",  null);
				record.set("spreadjson",  null);
				SaveServiceHelper.save(new DynamicObject[]{record});
				this.spreadManager.getBook().getSheet(0).putUserObject("cri", record.getLong("id"));
			}
		}
		
        // Cube write for dimension-saved templates with a passed check. A "DC" currency fixed
        // dimension is swapped for the translated currency, which needs the Process fixed member.
        // Then the template's pending cell set is removed from the context and saved, staged trace
        // rows are persisted, and in batch runs the business rules run.
        if (t.isSaveByDim() && checkResult.isSuccess()) {
        	if( _ctx.getTemCmdInfos().containsKey(t.getId())) {
        		SaveCommandInfo info = _ctx.getTemCmdInfos().get(t.getId());
        		String bpNum = null;
        		for (FixedDimension ff : info.getFixedDimensions()) {
					if (DimTypesEnum.PROCESS.getNumber().equals(ff.getName())) {
						bpNum = ff.getValue();
					}
				}
        		if (bpNum != null) {
        			for (int i = 0; i < info.getFixedDimensions().size(); i++) {
	        			FixedDimension ff = info.getFixedDimensions().get(i);
	        			if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName())
	        					&& "DC".equals(ff.getValue())) {
	        				info.getFixedDimensions().remove(ff);
	        				
	        				Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), 
	        						_ctx.getOrgId(), bpNum, 
	        						"DC", _ctx.getFyId(),
	        						_ctx.getPeriodId());
	        				info.addfixedDimension(new String[] { DimTypesEnum.CURRENCY.getNumber(), msg.p2 });
	        			}
	                }
	    		}
        		if(_ctx.getTemCellSets().get(t.getId()) != null) {
        			OlapServiceHelper.saveData(info, _ctx.getTemCellSets().remove(t.getId()), _ctx.getModelNum());
        		}
	    		dtfs.saveCellDataPremanent();
	    		// 执行业务规则
	    		if (!isFromRpt()) {
					excuteBizRules(currency, t.getId());
				}
        	}
        }
	LOGGER.infoEnd(String.format("bcm_calculateByTemplate %s entity's template %s: end calculateByTemplate", _ctx.getOrg(), tmpId));
        return errorAndTip;
	}
	

	/**
	 * Collects the filter members the dimension check needs: user-defined dimensions, the check
	 * dimension types, process and audit trail. Empty members are left out. A run with no
	 * spreadManager throws here.
	 */
	private DimsReq genDimsReq(String currency,OrgDCContext ctx) {

		if (spreadManager == null) {
			throw new KDBizException(ResManager.loadKDString("报表模型有问题, 请重新取数","OrgDataCollectService_18","fi-bcm-business",new Object[0]));
		}
		Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(ctx.getModelId());
		Map<String, String> userDefinedDim2mem = new HashMap<>(16);
		for (String userDefineDim : userDefines.keySet()) {
			String userDefineMem = SpreadMemUtil.getMemFromFilter(spreadManager, userDefineDim);

			if (StringUtils.isNotEmpty(userDefineMem)) {
				userDefinedDim2mem.put(userDefineDim, userDefineMem);
			}
		}

		Map<String, String> checkDim2mem = new HashMap<>(16);
		for (DimTypesEnum checkdimtype : CHECKDIMTYPES) {
			String mem = SpreadMemUtil.getMemFromFilter(spreadManager, checkdimtype.getNumber());

			if (StringUtils.isNotEmpty(mem)) {
				checkDim2mem.put(checkdimtype.getNumber(), mem);
			}
		}

		DimsReq dimsReq = new DimsReq(Long.valueOf(ctx.getModelId()), ctx.getModelNum(), Long.valueOf(ctx.getOrgId()), ctx.getOrg(),
				Long.valueOf(ctx.getFyId()), Long.valueOf(ctx.getPeriodId()), Long.valueOf(ctx.getScenarioId()), currency, userDefinedDim2mem,checkDim2mem);
	
		String process = SpreadMemUtil.getMemFromFilter(spreadManager,DimTypesEnum.PROCESS.getNumber());
		if (StringUtils.isNotEmpty(process))
			dimsReq.setProcess(process);
	
		String audit = SpreadMemUtil.getMemFromFilter(spreadManager,DimTypesEnum.AUDITTRIAL.getNumber());
		if (StringUtils.isNotEmpty(audit))
			dimsReq.setAudit(audit);
		
		return dimsReq;
	}
	
	/**
	 * Looks up normal-type reports for this template, org, period and currency number.
	 * caculateByTemplate expects at most one.
	 */
	private DynamicObject[] queryRecord(Long tmp, String currency) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", Long.valueOf(_ctx.getModelId())); // 模型
		qfBuilder.add("scene", "=", Long.valueOf(_ctx.getScenarioId()));
		qfBuilder.add("fyear", "=", Long.valueOf(_ctx.getFyId()));
		qfBuilder.add("period", "=", Long.valueOf(_ctx.getPeriodId()));
		qfBuilder.add("currency.number", "=",currency);
		qfBuilder.add("entity", "=", Long.valueOf(_ctx.getBaseOrgId()));
		qfBuilder.add("template.id", "=", tmp);
		qfBuilder.add("reporttype", "=", ReportType.NORMAL.index);

		DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_reportentity",
				"template.id,currency,spreadjson,data,reportstatus,modifytime,modifier, reporttype",
				qfBuilder.toArray());
		return doc;
	}

	/**
	 * Only org and template filter the delete, so earlier log rows of that pair go regardless of
	 * year or period.
	 */
	private void deleteDateCollectLog(Long tmp) {
		QFilter deleteQf = new QFilter("org", "=", _ctx.getBaseOrgId());
		deleteQf.and("template", "=", tmp);
		DeleteServiceHelper.delete("bcm_datacollectlog", deleteQf.toArray());
	}

	/**
	 * Stages trace rows for dimension-domain cells whose "datatrace" holds a DataTraceFrom.
	 * Members are the page members overlaid by the cell's own, entity and currency are translated,
	 * and a cell entity overrides the translated one. Every "datatrace" entry is removed
	 * afterwards, and one that is not a DataTraceFrom is logged. Nothing runs with trace off or in
	 * staging.
	 */
	private void collectDataTrace(Long tmp, Sheet sheet) {
		if (isOpenTrace && !isCalStaging) {
			sheet.iteratorCells(cell -> {

				if (cell.getUserObject().containsKey("datatrace")) {

					if (cell.isMdDataDomain()) {

						if (cell.getUserObject("datatrace") instanceof DataTraceFrom) {
							DataTraceFrom dc = (DataTraceFrom) cell.getUserObject("datatrace");
							Map<String, String> map = new HashMap<>(_ctx.getComMemMaps().get(tmp));
							Recorder<String> originalOrg = new Recorder<>(null);

							cell.getMemberFromUserObject().forEach(m -> {
								map.put(m.getDimension().getNumber(), m.getNumber());
								if(m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())){
									//单元格带实体成员时，记录原始单位
									originalOrg.setRecord(m.getNumber());
								}
							});

							Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(),
									_ctx.getOrgId(), map.get(DimTypesEnum.PROCESS.getNumber()),
									map.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);

							map.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
							map.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
							if(originalOrg.getRecord() != null){
								//有原始单位时用原始单位覆盖
								map.put(DimTypesEnum.ENTITY.getNumber(), originalOrg.getRecord());
							}

							dtfs.saveCellDataTemp(map, dc, 1);
						} else {
							logger.info("OrgDataCollectService cell.get(datatrace) class: "+cell.getUserObject("datatrace").getClass()+ " value: "+cell.getUserObject("datatrace").toString());
						}
					}
					cell.getUserObject().remove("datatrace");
				}
			});
		}
	}

	/**
	 * Gathers the template's account formulas. With an org template, formulas come from its sheet,
	 * or from the template's sheet plus my-template formulas when the new mode is on and the org
	 * data is empty; empty org data otherwise throws. Without an org template, mapped integration
	 * rows and the template's own sheet formulas are both packed.
	 */
	public void collectFormulas(TemplateModel templateModel) {
		DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(templateModel, _ctx.getBaseOrgId());
		if (orgTemplate != null) {
		    SpreadManager spreadManager = null;
		    //开启新版我的模板参数且组织模板没有数据时，加载公式和锁定单元格
            if (ConfigServiceHelper.getBoolParam(Long.valueOf(_ctx.getModelId()), "isSupportNewMytemplate") && StringUtil.isEmptyString(orgTemplate.getString("data"))) {
                spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
                SpecialCalLogic.loadMyTemplateFormulasAndLocks(spreadManager,templateModel.getModelId(),templateModel.getId(),_ctx.getBaseOrgId(),true);
            } else {
                String data = orgTemplate.getString("data");
                if (StringUtils.isEmpty(data)) {
                    throw new KDBizException(ResManager.loadKDString("后台模型数据为空。", "OrgDataCollectService_11", "fi-bcm-business", new Object[0]));
                }
                spreadManager = JsonSerializerUtil.toSpreadManager(data);
            }
			packFormulas(AnalysisFormulaUtil.getFormulaDyo(spreadManager, templateModel.getId(), _ctx.getCurrency(templateModel.getId()), true));
		} else {
			Set<String> formulaIds = IntergrationUtil.getAcctByTemplateAndOrg(Long.toString(templateModel.getId()),
					String.valueOf(_ctx.getModelId()), String.valueOf(_ctx.getBaseOrgId()));
			if (formulaIds.size() > 0) {
				QFilter filter = new QFilter("id", "in", formulaIds);
				List<DynamicObject> ruleList = new ArrayList<>(formulaIds.size());
				String fields = "id,datafrom,template,dimkey,membkey,currency,cellid,floatarea";
				ruleList.addAll(QueryServiceHelper.query("bcm_intergration_entity", fields, filter.toArray()));
				packFormulas(ruleList);
			}
			packFormulas(AnalysisFormulaUtil.getFormulaDyo(JsonSerializerUtil.toSpreadManager(templateModel.getRptData()), templateModel.getId(), _ctx.getCurrency(templateModel.getId()), true));
		}
	}
	
	/**
	 * Turns formula rows into AbstractFormula objects. Rows with no datafrom or a blocked template
	 * are skipped, dimkey and membkey are split on "|" into row dimensions and members, and
	 * checkDimMember validates them. Valid formulas go to the pending list. Invalid ones are saved
	 * as error rows at the end, which also raises the fail count.
	 */
	public void packFormulas(List<DynamicObject> ruleList) {
			// 失败公式
			List<AbstractFormula> failformula = new ArrayList<>(INIT_TEN);
			AccountCheckParser checkParser = new AccountCheckParser();
		  Set<String> lossAndCashflowAccountSet = null;
			if (CollectionUtils.isNotEmpty(ruleList)) {
				lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
				for (DynamicObject dy : ruleList) {
					String formulaStr = dy.getString("datafrom");
					if(StringUtils.isEmpty(formulaStr)){
						continue;
					}
					Long templeteId = dy.getLong("template");
					if (getUnCollectTmp() != null && getUnCollectTmp().contains(templeteId))
						continue;
					Map<String, String> pageviewdimemberNum  = _ctx.getComMemMaps().get(templeteId);
					// Example: dimkey "Account|ChangeType" with membkey "1001|YTD" gives rows
					// [Account, ChangeType] and members [1001, YTD]. checkDimMember may then
					// rewrite relative year or period members in place.
					List<String> rowcols = Arrays.asList(dy.getString("dimkey").split("\\|"));
					List<String> rowcolMemNum = Arrays.asList(dy.getString("membkey").split("\\|"));
					String errormsg = this.checkDimMember(pageviewdimemberNum, rowcols, rowcolMemNum,lossAndCashflowAccountSet);
					Map<String, Object> params = new HashMap<>();
					params.put("fyear", _ctx.getFyNum());
					params.put("period", _ctx.getPeriodNum());
					params.put("orgNum", _ctx.getOrg());
					params.put("currency", dy.getString("currency"));	
					// 用上下文的年、期间、场景覆盖模板的页面成员
					this._ctx.getComMemMaps().get(templeteId).put("Year", _ctx.getFyNum());
					this._ctx.getComMemMaps().get(templeteId).put("Period", _ctx.getPeriodNum());
					this._ctx.getComMemMaps().get(templeteId).put("Scenario", _ctx.getScenariodNum());
					String cyNumber = this._ctx.getCurrency(templeteId);
					// The entity currency is used only when the row has no currency (null or "0")
					// and the template has none either.
					if((params.get("currency")==null || "0".equals(params.get("currency").toString())) && (cyNumber==null ||cyNumber.isEmpty())){
						cyNumber = _ctx.getEc();
					}
					this._ctx.getComMemMaps().get(templeteId).put("Currency", cyNumber);
					AbstractFormula formulaModel = ParseFormula.parse(formulaStr, params, checkParser);
					formulaModel.setTempleId(templeteId);
					formulaModel.setOrgMemberId(_ctx.getBaseOrgId());
					formulaModel.setOrgMemberNum(_ctx.getOrg());
					if (dy.get("cellid") != null) {
						formulaModel.setCellID(dy.getInt("cellid"));
					}
					// A dimkey equal to the literal "dimkey" marks a malformed definition and
					// fails straight away.
					if ("dimkey".equals(dy.getString("dimkey"))) {
						formulaModel.setMsg(ResManager.loadKDString("取数公式定义有误，可能原因：非浮动区域填写了带@类型公式","OrgDataCollectService_7","fi-bcm-business",new Object[0]));
						formulaModel.setRowcols(rowcols.toArray(new String[0]));
						formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[0]));
						failformula.add(formulaModel);
					} else {
						if(_ctx.isHasDim()){
							if(StringUtils.isEmpty(dy.getString("dimkey"))){
								errormsg = ResManager.loadKDString("取数公式定义有误，可能原因：取数公式缺少必要参数，浮动行取数公式缺少核算维度及“@”符号定义。","OrgDataCollectService_3","fi-bcm-business",new Object[0]);
								formulaModel.setMsg(errormsg);
							}
						}
						// An "@" in membkey marks a float-area row. It needs an "@" in datafrom
						// too, and only then is the float area kept for the float stage.
						if (dy.get("membkey") != null && dy.getString("membkey").contains("@")) {
							if (!dy.getString("datafrom").contains("@")) {
								errormsg = ResManager.loadKDString("取数公式定义有误，可能原因：浮动报表填写了固定公式","OrgDataCollectService_4","fi-bcm-business",new Object[0]);
								formulaModel.setMsg(errormsg);
							} else {
								formulaModel.setFloatarea(dy.getString("floatarea"));
							}
						}
						formulaModel.setRowcols(rowcols.toArray(new String[0]));
						formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[0]));
						if (StringUtils.isNotEmpty(errormsg)) {
							formulaModel.setMsg(errormsg);
							failformula.add(formulaModel); // 添加公式验证失败公式
						} else {
							add(formulaModel);
						}
					}
				}
			}
			saveLog(failformula); // 保存失败日志
	}

	/**
	 * Predicate for function-type checks: true when a FunctionExpr's name begins with "ACCT",
	 * case-sensitive.
	 */
	private static Predicate startsWithAcct() {
		return e -> ((FunctionExpr) e).getFuncionName().startsWith("ACCT");
	}

	/**
	 * True when the function's lower-cased name is in the configured list of parameter-float
	 * formulas.
	 */
	private static Predicate containParamFloatFormula() {
		List<String> canFloatFormulaNums = DataCollectUtil.getCanParamFloatFormulaNums();
		return e -> canFloatFormulaNums.contains(((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Decides whether the sheet calculation evaluates a cell, checking in order: formula lock, the
	 * non-leaf restriction when saving by dimension, "@" float formulas (left to the account
	 * stage), dimension-attribute functions, rptinfo/rptdate, and unknown functions.
	 * Dimension-domain cells also need a passed check and Scenario members matching the page.
	 * numbers ends up holding the page plus cell members for the engine.
	 */
	private Boolean checkCellCanCal(Map<String, String> dimmems, Map<String, String> numbers, Cell cell, boolean saveByDim, boolean isConInput, boolean isConInputWithDim, boolean check) {
		AtomicBoolean f = new AtomicBoolean(false);
		/** 判断单元格是否设置公式锁定，设置公式锁定不可以计算 */
		if (cell.getUserObject("lockFormula") != null) {
			return false;
		}

		/** 按维度保存且非叶子节点时，只有连续录入的单元格可以计算 */
		if (saveByDim && !leaf) {
			// Example: a non-leaf org with isConInputWithOutDim set keeps only cells outside the
			// dimension domain. With neither input switch on, no cell is calculated.
			if (!isConInput && !isConInputWithDim) {
				return false;
			}
			if (isConInputWithDim && cell.isMdDataDomain()) {
				return false;
			}
		}

		/** 判断单元格的公式是否带通配符*/
		if (cell.getFormula().contains("@")) {
			return false;
		}

		/** 过滤维度成员函数 */
		if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("getjlentry")) {
			return false;
		}

		/** 过滤rptinfo/rptdate */
		for (String formula : notCollectFormula) {
			if(cell.getFormula().trim().startsWith(formula))
				return false;
		}

		if (!formulaChecker.checkFormulaExits(cell.getFormula())) {
			return false;
		}
		/** 判断单元格的核算维度和选取的数据一一对应 */
		numbers.clear();// 先清空
		numbers.putAll(dimmems);
		if (cell.isMdDataDomain()) {
			if(!check){
				return false;
			}
			for (IDimMember mem : cell.getMemberFromUserObject()) {
				String dimNum = mem.getDimension().getNumber();
				// A Year member of CurrentYear skips the page comparison but is still written into
				// numbers.
				if (DimTypesEnum.YEAR.getNumber().equalsIgnoreCase(dimNum) && "CurrentYear".equalsIgnoreCase(mem.getNumber())){
				}else if (CELLDIMS.contains(dimNum) && !mem.getNumber().equals(numbers.get(dimNum.toLowerCase(Locale.ENGLISH)))) {
					return false;
				}
				numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), mem.getNumber());
			}
		}

		return true;
	}

    /**
     * 取数时归集到保存的数据版和日志
     *
     * @param tmp 采集模板ID
     * @param t   采集模板
     */
    private Pair<List<DynamicObject>, List<DynamicObject>> collectSheetToSave(Long tmp, TemplateModel t) {
        // Walks every formula cell after the sheet calculation. Dimension-domain cells without "@"
        // that isChangeVal flags are validated and, on success, passed to saveSpreadData or
        // flagged for staging. Other exception cells become logs, and other non-float formulas
        // count as successes. Exceptions are cleared from cells so they don't reach the stored
        // report. Entity placement and the MyCompany redirect are worked out once before the walk.
        List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        //损益\现金流量科目类型
        Set<String> lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
        Map<String, DataTypeAcctCacheInfo> cachemap = _ctx.getCachemap();
        String cube = MemberReader.findModelNumberById(t.getModelId());
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel", () -> {
            return AssoStorageMemUtil.getAllAssoMembers(cube);
        });

        boolean myCompanyInPage = false;
        String redirectMyCompany = "";
        boolean entityInPage = false;
        List<ViewPointDimensionEntry> viewDimension = t.getViewPointDimensionEntries();
        // Entity counts as on the page if it is a view-point dimension, a page dimension or a page
        // property dimension.
        if (!viewDimension.isEmpty()) {
            for (ViewPointDimensionEntry dimEntry : viewDimension) {
                if (null == dimEntry.getDimension()) {
                    continue;
                }
                String dimNum = dimEntry.getDimension().getNumber();
                if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                    entityInPage = true;
                }
            }
        }
        if (!entityInPage) {
            //获取页面行列及页面维度属性维度,判断组织维度是不是放在了页面上
            List<PageDimensionEntry> pageDimension = t.getPageDimensionEntries();
            if (!pageDimension.isEmpty()) {
                for (PageDimensionEntry dimEntry : pageDimension) {
                    String dimNum = dimEntry.getDimension().getNumber();
                    if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                        entityInPage = true;
                    }
                }
            }
        }
        if (!entityInPage) {
            for (PageDimPropEntry v : t.getPagePropEntries()) {
                Dimension pageDim = v.getDimension();
                if (pageDim != null && DimTypesEnum.ENTITY.getNumber().equals(pageDim.getNumber())) {
                    entityInPage = true;
                }
            }
        }

        // With auto-conversion on and the page MyCompany equal to "MyCompany", the association
        // table decides the stored member. "$ECur" becomes the org when Entity is on the page, and
        // "$Cur" goes back to "MyCompany".
        if (this.isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
            myCompanyInPage = true;
            if ("MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()))) {
                redirectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                if ("$ECur".equals(redirectMyCompany) && entityInPage) {
                    redirectMyCompany = this._ctx.getOrg();
                }

                if ("$Cur".equals(redirectMyCompany)) {
                    redirectMyCompany = "MyCompany";
                }
            }
        }

        boolean finalMyCompanyInPage = myCompanyInPage;
        String finalRedirectMyCompany = redirectMyCompany;
        boolean finalEntityInPage = entityInPage;

        // 逐单元格查找取数成功的公式
        sheet.iteratorCells(cell -> {
            if (!cell.hasFormula()) {
                return;
            }
            int cid
                    = (Integer) cell.getUserObject("cid", 0);
            // Only dimension-domain cells without a float "@" that isChangeVal flags are harvested
            // from the sheet.
            if (cell.isMdDataDomain() && !cell.getFormula().contains("@") && cell.isChangeVal()) {
                // 按sheet中的cell找信息
                List<String> rowcols = new ArrayList<>();
                List<String> rowcolMemNum = new ArrayList<>();
                cell.getMemberFromUserObject().forEach(m -> {
                    rowcols.add(m.getDimension().getNumber());
                    rowcolMemNum.add(m.getNumber());
                });
                //查看公式在sheet维度下，是否会有损益表科目+期间\现金流量表科目套期初值
                String errormsg = checkDimMember(_ctx.getComMemMaps().get(t.getId()), rowcols, rowcolMemNum, lossAndCashflowAccountSet);
                if (StringUtils.isNotEmpty(errormsg)) {
                    logs.add(getLog(cell.getFormula(), errormsg, tmp, rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), cid));
                } else if (cell.getValue() instanceof Exception) {
                    DynamicObject log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp, rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), cid);
                    collectExceptionLogs(logs, tipLogs, cell, log);
                } else {
                    Object value = cell.getValue();
                    // With MyCompany on the page, the MyCompany dimension is appended to the cell
                    // members. Its member is the redirect, or the cell's own Entity member for
                    // "$ECur" when Entity is not on the page. Without MyCompany on the page, a
                    // cell member of "MyCompany" is rewritten through the association table in the
                    // same way.
                    if (this.isAutoConventMyCompany) {
                        if (finalMyCompanyInPage && StringUtils.isNotEmpty(finalRedirectMyCompany)) {
                            if (finalEntityInPage) {
                                rowcolMemNum.add(finalRedirectMyCompany);
                            } else if ("$ECur".equals(finalRedirectMyCompany)) {
                                int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber());
                                rowcolMemNum.add(rowcolMemNum.get(index));
                            } else {
                                rowcolMemNum.add(finalRedirectMyCompany);
                            }

                            rowcols.add(DimTypesEnum.MYCOMPANY.getNumber());
                        }

                        if (!finalMyCompanyInPage) {
                            int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                            if (myCompanyIndex != -1 && "MyCompany".equals(rowcolMemNum.get(myCompanyIndex))) {
                                String rediectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                                String myCompanyValue;
                                if ("$ECur".equals(rediectMyCompany)) {

                                    if (finalEntityInPage) {
                                        myCompanyValue = this._ctx.getOrg();
                                    } else {

                                        int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber());
                                        myCompanyValue = rowcolMemNum.get(index);
                                    }

                                    rediectMyCompany = myCompanyValue;
                                }

                                if ("$Cur".equals(rediectMyCompany)) {

                                    rediectMyCompany = "MyCompany";
                                }

                                rowcolMemNum.set(myCompanyIndex, rediectMyCompany);
                            }
                        }
                    }

                    // A non-numeric value is kept only when the cell's data type is not one of
                    // these three. Otherwise it is logged as a type mismatch, cleared and skipped.
                    if (cell.getValue() != null && !(cell.getValue() instanceof Number)) {
                        // 非数字，说明格式有问题，不能取数进去
                        Map<String, String> memberFromUserObjectDimNumbers = cell.getMemberFromUserObjectDimNumbers();
                        memberFromUserObjectDimNumbers.putAll(comMemMap);
                        // 处理自动转换公司维度
                        int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                        if (myCompanyIndex != -1) {
                            memberFromUserObjectDimNumbers.put(DimTypesEnum.MYCOMPANY.getNumber(), rowcolMemNum.get(myCompanyIndex));
                        }
                        DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(t.getModelId(), memberFromUserObjectDimNumbers, cachemap);
                        if (DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum || DataTypeEnum.CURRENCY == typeEnum) {
                            logs.add(getLog(cell.getFormula(), String.format(ResManager.loadKDString("取值 %s 与单元格数据类型不一致。", "OrgDataCollectService_10", "fi-bcm-business", new Object[0]), cell.getValue()), tmp, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), cid));
                            cell.setValue(null);
                            return;
                        }
                    } else if ((iSDistZeroAndNull || cell.getValue() == null) || ((Number) cell.getValue()).doubleValue() != (double) 0) {
                    } else {
                        value = null;
                    }

                    // Staging leaves the write for later and only flags the cell "csv". Both paths
                    // count a success.
                    if (!isCalStaging) {
                        DataCollectServiceHelper.saveSpreadData(t.getId(), rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), value, this._ctx.getOrg(), this._ctx, dcsize);
                    } else {
                        //进入采集阶段计算
                        cell.setUserObject("csv", true);
                    }
                    successacctSum.incrementAndGet();
                }

            } else if (cell.getValue() instanceof Exception) {
                // 产生异常
                DynamicObject
                        log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),
                        cid);
                collectExceptionLogs(logs, tipLogs, cell, log);
                cell.setValue(null);
            } else if (!cell.getFormula().contains("@")) {
                successacctSum.incrementAndGet();// 非动态公式也算成功的，充数。
            }
            // Exception values that survive the branches above are cleared too, so no exception
            // object stays on a cell.
            if (cell.getValue() instanceof Exception) {
                cell.setValue(null);
            }
        });
        _ctx.setCachemap(cachemap);
        Pair<List<DynamicObject>, List<DynamicObject>> errorAndtips = new Pair(logs, tipLogs);
        return errorAndtips;
    }

    /**
     * NotificationException results go to the tip list, using the formula's message; everything
     * else goes to the error list.
     */
    private void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, AbstractFormula f, Object res) {
        if (res instanceof NotificationException) {
            tipLogs.add(getTipLog(f));
        } else {
            logs.add(getLog(f));
        }
    }

    /**
     * Same split for sheet cells, setting the type on a log row already built.
     */
    private static void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, Cell cell, DynamicObject log) {
        if (cell.getValue() instanceof NotificationException) {
            // 异常分类
            log.set("type", DataCollectLogEnum.TIP.index);
            tipLogs.add(log);
        } else {
            log.set("type", DataCollectLogEnum.ERROR.index);
            logs.add(log);
        }
    }

    /*
     * 取数完成后执行分录调整的业务规则
     */
    private void excuteBizRules(String cur, long tid) {
        // 执行业务规则
        BizRuleExecParam eiprtParam = getBizRuleExecParam(cur, "EIRpt");
        // Runs the EIRpt business rules for the template, then ERAdj only when the first run
        // returns true.
        logger.info("Report_Refresh, EIRpt exec start");
        boolean bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(tid, eiprtParam, ApplicationTypeEnum.CM);
        logger.info("Report_Refresh, EIRpt exec end");

        if (bizRuleExcResult) {
            BizRuleExecParam eradjParam = getBizRuleExecParam(cur, "ERAdj");
            logger.info("Report_Refresh, ERAdj exec start");
            BizRuleExecStarter.execBizRuleWhenSave(tid, eradjParam, ApplicationTypeEnum.CM);
            logger.info("Report_Refresh, ERAdj exec end");
        }
    }

    /**
     * The parameters name the current entity, year, period, scenario, the given currency and the
     * process member, each as an id and number pair.
     */
    private BizRuleExecParam getBizRuleExecParam(String cur, String process) {
        BizRuleExecParam p = new BizRuleExecParam(_ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(), _ctx.getOrg());
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), cur);
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgnode.getId(), _ctx.getOrg());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, _ctx.getFyId(), _ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, _ctx.getPeriodId(), _ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, _ctx.getScenarioId(), _ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                MemberReader.findMemberByNumber(_ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(), process);
        return p;
    }

    /**
     * 取report中的json字符串
     */
    private String getValue(DynamicObject record, TemplateModel t, String field) {
        // The record's field wins when it is non-empty. Otherwise spreadjson and data fall back to
        // the template's report content, and any other field stays null or empty.
        String value = record == null ? null : record.getString(field);
        if (StringUtils.isEmpty(value)) {
            if ("spreadjson".equals(field)) {
                // 从报表中取
                value = t.getRptSpreadJson();
            } else if ("data".equals(field)) {
                // 从报表中取
                value = t.getRptData();
            }
        }
        return value;
    }

    /**
     * Falls back to every template that has page members when the caller named none, and loads the
     * report map once. Both must be set before unCollectTmp, the sort order or the per-template
     * calculation are used.
     */
    private void checkModel(IDNumberTreeNode orgNode, List<Long> tmpids) {
        if (_ctx.getAllExcuteTempIds() == null) {
            _ctx.setAllExcuteTempIds(tmpids);
        }
        if (reportMap == null) {
            reportMap = DataCollectServiceHelper.getReports(_ctx, orgNode.getId(), orgNode.getNumber(), _ctx.getAllExcuteTempIds());
        }
    }

    /**
     * Groups the pending formulas by org number and evaluates each group with template id 1,
     * reclass 0 and no sheet. The page currency under template key 0 is passed when present.
     */
    private void caculateWithoutTmp() {
        Multimap<String, AbstractFormula> orgformula = HashMultimap.create();
        // 按组织分组公式
        formulas.forEach(f -> orgformula.put(f.getOrgMemberNum(), f));
        for (String org : orgformula.keySet()) {
            String cur = null;
            if (_ctx.getComMemMaps().containsKey(0L)) {
                cur = _ctx.getComMemMaps().get(0L).get(DimTypesEnum.CURRENCY.getNumber());
            }
            calculateOtherFormula(1L, 0, Lists.<AbstractFormula>newArrayList(orgformula.get(org)), cur, null);
        }
    }

    //如果没有报表，则建一个
    private DynamicObject getNewReport(long orgId, TemplateModel t, DynamicObject orgTemplate) {
        // Creates and saves a WEAVING report at once so it has an id. Data comes from the org's
        // own template when it has any, otherwise from the template. The saved object replaces the
        // map entry and is returned.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
        record.set("fyear", _ctx.getFyId());
        record.set("period", _ctx.getPeriodId());
        record.set("scene", _ctx.getScenarioId());
        record.set("currency", _ctx.getCurrencyId(t.getId()));// 子表币别为template中的币别。
        record.set("entity", orgId);
        record.set("model", _ctx.getModelId());
        record.set("template", t.getId());
        record.set("modifier", RequestContext.get().getUserId());
        record.set("modifytime", TimeServiceHelper.now());
        record.set("creator", RequestContext.get().getUserId());
        record.set("createtime", TimeServiceHelper.now());
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        String data = orgTemplate != null && !StringUtil.isEmptyString(orgTemplate.getString("data")) ? orgTemplate.getString("data") : getValue(record, t, "data");
        record.set("data", data);
        final Object[] save =
                BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
        reportMap.put(t.getId(), (DynamicObject) save[0]);
        return (DynamicObject) save[0];
    }

    /**
     * Tip row built from the formula's message and position.
     */
    private DynamicObject getTipLog(AbstractFormula f) {
        DynamicObject log = getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
        log.set("type", DataCollectLogEnum.TIP.index);
        return log;
    }

    private DynamicObject getLog(AbstractFormula f) {
        return getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
    }

    /**
     * Log row keyed by a cell position text instead of dimension members.
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String point, int cellid) {
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        log.set("dims", point);
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid) {
        return getLog(formula, error, tmpId, rowcols, rowcolMemNum, cellid, DataCollectLogEnum.ERROR.index);
    }

    private DynamicObject getTipLog(String formula, String tip, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid) {
        return getLog(formula, tip, tmpId, rowcols, rowcolMemNum, cellid, DataCollectLogEnum.TIP.index);
    }

    /**
     * The dims text is the page dimension text followed by ",<short number>:<member>" for each
     * row/column pair. When the arrays differ in length, the row is returned without dims.
     * Example: page text "S:A" with rows [Account] and members [1001] gives "S:A,<Account short
     * number>:1001".
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid, char type) {
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        // 获取页面公共维度
        StringBuilder dims = new StringBuilder(getDimensionText(tmpId, _ctx.getOrg()));
        if (rowcolMemNum.length != rowcols.length) {
            return log;// 行列维度与成员数量不一致，不记录维度。
        }
        for (int i = 0; i < rowcols.length; i++) {
            dims.append(',').append(DimTypesEnum.getShortNumberByNumber(rowcols[i])).append(':')
                    .append(rowcolMemNum[i]);
        }
        log.set("dims", dims.toString());
        log.set("type", type);
        return log;
    }

    /**
     * Common fields of every log row. Errors longer than 2000 characters are cut to 2000, and the
     * type starts as ERROR.
     */
    private DynamicObject packLog(String formula, String error, long tmpId, int cellid) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", _ctx.getModelId());
        log.set("collecttime", collectTime);
        log.set("collector", _ctx.getUserId());
        log.set("fy", _ctx.getFyId());
        log.set("period", _ctx.getPeriodId());
        log.set("scenario", _ctx.getScenarioId());
        if (StringUtils.isNotEmpty(error)) {
            log.set("error", error.length() > 2000 ? error.substring(0, 2000) : error);
        }
        log.set("datafrom", formula);
        log.set("template", tmpId);
        log.set("org", _ctx.getBaseOrgId());
        log.set("cellid", cellid);
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    /**
     * Writes only when the formula has no message. A failing write is swallowed and turned into a
     * store-failed message on the formula.
     */
    private void saveOneSpread(AbstractFormula f) {
        try {
            if (StringUtils.isEmpty(f.getMsg())) {
                DataCollectServiceHelper.saveSpreadData(f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getResult(),
                        f.getOrgMemberNum(), _ctx, dcsize);
            }
        } catch (Exception e) {
            f.setMsg(ResManager.loadKDString("存入报表失败", "OrgDataCollectService_8", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 保存公式计算报错日志
     *
     * @param formulas 报错公式
     */
    public void saveLog(List<AbstractFormula> formulas) {
        // 保存公式计算报错日志
        List<DynamicObject> logs = new ArrayList<>();
        // One error row per formula. The fail count grows by the list size even when the list is
        // empty.
        formulas.forEach(f -> logs.add(getLog(f)));
        if (!logs.isEmpty()) BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray()); // 1.保存所有计算日志信息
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

    /**
     * Queues expanded float formulas for one template and evaluates them through
     * calculateOtherFormula once dcsize is reached, clearing the queue after each run. The owner
     * calls run() at the end for the remainder. Example with dcsize 10000: adding 25000 formulas
     * one by one runs at 10000 and 20000 and leaves 5000 for the final run, while addAll of 25000
     * runs all of them in one go.
     */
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
            if (acctFloatList.size() >= dcsize) {
                run();
            }
        }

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

    /**
     * Handles a non-ACCT formula with a single float dimension. Each member of that dimension
     * replaces every "@" in both the formula text and the joined members, giving one formula per
     * member; members {A, B} yield two formulas. Members are used as regex replacement strings, so
     * "$" or "\" in a member number are treated specially.
     */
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
     * Expands parameter-float formulas depth-first, one dimension per layer. The layer's "param|@"
     * becomes "param|member", the dimension's row member is set to that member, and the last layer
     * queues the result. Example: dims [D1, D2] with 2 and 3 members queue 6 formulas. A missing
     * parameter stops the branch after a log entry.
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
        if (paramIndex == -1) {
            return;
        }
        String param = params.get(paramIndex);
        String regex = param + "\\|@";
        String[] rowcolMemNum = formula.getRowcolMemNum();
        List<String> rowcols = Arrays.asList(formula.getRowcols());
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

    /**
     * Returns the index of the first parameter written as "param|@" in the formula. Otherwise it
     * logs a missing-parameter-mapping message (no parameters, or an "@" still present) or a
     * missing-dimension-mapping message, and returns -1.
     */
    private static int getParamIndex(AbstractFormula formula, List<AbstractFormula> logs, String formulaStr,
                                     List<String> params) {
        if (CollectionUtils.isEmpty(params)) {
            return returnErrorIndex(formula, logs, ResManager.loadKDString("参数缺少维度映射", "OrgDataCollectService_14", "fi-bcm-business" ,new Object[]{}));
        }

        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            if (formulaStr.contains(param + "|@")) {
                return i;
            }
        }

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

    /**
     * Parse failures are logged, not thrown, and functionTypeCheckByExpression then receives null.
     */
    private static void functionTypeCheck(String formula, AtomicBoolean isCheck, Predicate predicate) {
        Expression exp = null;
        try {
            exp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            logger.error(e);
        }
        AnalysisFormulaUtil.functionTypeCheckByExpression(exp, isCheck, predicate);
    }

    /**
     * Example: membkey "P1|1001|" splits into [P1, 1001] because Java drops trailing empty
     * strings, while "" gives one empty member.
     */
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

    /**
     * Re-parses the new text with the base formula's parameters and copies template, org, rows,
     * cell id and auto-convert. The float area is not carried over.
     */
    private static AbstractFormula genFormula(AbstractFormula baseFormula, String datafrom) {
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

        // Splits the template's formulas. Float-area formulas with "@" go to collectFloatCal when
        // batch calculation applies, or are expanded the old way per area into BatchFormulaList.
        // All others are queued unchanged, and a final run() evaluates what is left. The returned
        // lists hold error and tip formulas for the caller to save.
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin anayFloatAndCaculateFormula",
                _ctx.getOrg(), tmp));
        List<AbstractFormula> allFloatFormulas = new ArrayList<>(allformulas);
        List<AbstractFormula> formulaByoldVersion = new ArrayList<>(16);
        List<AbstractFormula> formulaByNewBatchAcct = new ArrayList<>(16);
        DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
        Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
        HashMap<String, Integer> formulaArea2AutoConvent = new HashMap<>(16);
        // The MyCompany auto-convert setting is looked up once per float area and cached in
        // formulaArea2AutoConvent.
        allformulas.forEach(f -> {
                    String floatarea = f.getFloatarea();
                    if (StringUtils.isNotEmpty(floatarea)) {
                        BasePointInfo base = null;
                        PositionInfo position = null;
                            if (f.getFormulaStr().contains("@")) {
                                setMyCompanyAutoConvent2formula(formulaArea2AutoConvent, f, floatarea, base, position);
                                groupFloatFormula(formulaByoldVersion, allFloatFormulas, formulaByNewBatchAcct, f);
                            }
                    }
                }
        );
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
        // Non-float formulas join the queue after the expanded ones, and run() evaluates whatever
        // remains below dcsize.
        acctFloatList.addAll(allFloatFormulas);
        acctFloatList.run();

        return new Pair<>(logs, tipLogs);
    }

    /**
     * Batch candidates need the switch and CollectCalculateHelp.canBatchCal. Every float formula
     * is taken out of the plain list either way.
     */
    private void groupFloatFormula(List<AbstractFormula> floatAcctList, List<AbstractFormula> acctList,
                                   List<AbstractFormula> batchCalList, AbstractFormula f) {
        if (openBatchCal && CollectCalculateHelp.canBatchCal(f)) {
            batchCalList.add(f);
        } else {
            floatAcctList.add(f);
        }
        acctList.remove(f);
    }

    private void setMyCompanyAutoConvent2formula(HashMap<String, Integer> formulaArea2AutoConvent, AbstractFormula f, String floatarea, BasePointInfo base, PositionInfo position) {
        if (formulaArea2AutoConvent.containsKey(floatarea)) {
            f.setAutoConvent(formulaArea2AutoConvent.get(floatarea));
        } else {
            collectFormulaArea2MyCompanyConvent(formulaArea2AutoConvent, f, floatarea, base, position);
        }
    }

    /**
     * Finds the first base point whose original dynamic range contains the area; none gives the
     * message "Float area not exist". With MyCompany among the rows, ECUR applies only for a
     * hidden floating MyCompany line fed from Entity, else -1. Without it, the base point's
     * setting applies when auto-conversion is on, else -1. The result is cached for the area.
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
                if (mcLine != null && mcLine.isFloated() && mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())) {
                    //取对应行列配置转换为源币
                    f.setAutoConvent(PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
                    formulaArea2AutoConvent.put(floatarea, PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
                } else {
                    f.setAutoConvent(-1);
                    formulaArea2AutoConvent.put(floatarea, -1);
                }

            } else {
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

    /**
     * Batch path for float formulas. Areas with identical float scopes share one
     * CollectCalculateService, which computes once, and results are then read per pack key. Each
     * key gets its own evaluation pass: placeholders are filled, MyCompany is adjusted, values are
     * saved, trace rows are staged and engine messages are logged. Failures and tips are saved at
     * the end.
     */
    private void collectFloatCal(long tmp, int accountreclass, String currency, List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim,
                                 Map<String, Long> filterDimSetting) {
        Map<String, List<AbstractFormula>> formulaByArea = batchCalList.stream().collect(Collectors.groupingBy(AbstractFormula::getFloatarea));
        TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(tmp);
        Map<String, Map<String, List<DynaMembScopeInfo>>> area2scope = formulaByArea.keySet().stream().collect(Collectors.toMap(area -> area, area -> AnalysisFormulaUtil.getFloatDimmScope(templateModel, area)));
        Map<String, List<String>> sameScopeArea = groupAreaByFloatDim(area2scope);
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish groupAreaByFloatDim %d", _ctx.getOrg(), tmp, sameScopeArea.size()));
        // 获取全部关联公司成员
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(_ctx.getModelNum()));
        // 关联公司
        boolean myCompanyInPage = false;
        // 为默认公司
        boolean isMyCompanyInPage = false;
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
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
                // Without reference or float parameters, only the group's first formula is logged
                // as failed, with a no-matching-member message, and the group is skipped.
                AbstractFormula abstractFormula = formulaList.get(0);
                abstractFormula.setMsg(ResManager.loadKDString("无匹配的浮动成员，请检查公式和维度映射配置。", "OrgDataCollectService_17",
                        "fi-bcm-business", new Object[0]));
                failFormula.add(abstractFormula);
                continue;
            }
            // All areas of the group are registered on one service before calculateCollect, so the
            // fetch runs once per group.
            CollectCalculateService collectCalService = getCollectCalculateService(tmp, accountreclass, currency, refParamResult);
            List<Pair<List<ExpressStatus>, List<AbstractFormula>>> statusAndBatchFormuls = addBatchFormula(formulaByArea, failFormula,
                    tipFormula, areas, collectCalService);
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
                // checkCM014 drops formulas carrying a message unless string checking is on.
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
                Map<String, String> comMems = _ctx.getComMemMaps().get(tmp);
                for (Map.Entry<String, String> entry : comMems.entrySet()) {
                    String dim = entry.getKey();
                    if (ObjectUtils.equals(dim, batchCalFromula.get(0).getRowcols())) {
                        continue;
                    }
                    protoComMems.put(dim, entry.getValue());
                }
                Map<Integer, Pair<Map<String, List<String>>, List<String>>> index2formulaGlDim = new HashMap<>(INIT_TEN);
                for (int i = 0; i < batchCalFromula.size(); i++) {
                    String formulaStr = batchCalFromula.get(i).getFormulaStr();
                    Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formulaStr);
                    index2formulaGlDim.put(i, pair);
                }
                // Whether the Entity row member is "@", judged from the first formula. Batch
                // formulas share the same row order, so the index is reused for all of them.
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
                        isEntityFloat = "@".equals(entityNum);
                    }
                }
                // 不是浮动的 就认为维度禁用
                if (!isEntityFloat) {
                    // 页面上没有关联公司 参数设置有映射配置且管控计算
                    for (AbstractFormula formula : batchCalFromula) {
                        if (myCompanyInPage && (!myCompanyInPage || !isAutoConventMyCompany)) continue;
                        dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, formula, _ctx.getOrg());
                    }
                }
                LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: packKyesSize : %d个", _ctx.getOrg(), tmp, packKeys.size()));

                //every pack key should eval express
                for (IPackKey key : packKeys) {
                    // statusList is rebuilt for every key after reset, so its positions line up
                    // with batchCalFromula again.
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
                            rowcols = pair.p1.toArray(new String[0]);
                            dimMems = pair.p2.toArray(new String[0]);
                        }

                        String formulaStr = formula.getFormulaStr();
                        Object value = collectCalService.evalExpress(statusList.get(i), key, refresultHandler);
                        if (value instanceof Exception) {
                            formula.setMsg(((Exception) value).getMessage());
                            failFormula.add(formula);
                        } else {
                            collectValue2Olap(tmp, rowcols, logs, dimMems, formulaStr, value);
                            collectTraceData(statusList.get(i), collectCalService, protoComMems, rowcols, dimMems, index2formulaGlDim.get(i), glDimToBcmDim,
                                    refParamResult.getGlDimBcmMem2GlMems(), param2BcmDim);
                            collectErrorMesg(tmp, logs, tips, statusList, collectCalService, i, rowcols, dimMems, formulaStr);
                        }
                    }
                    // When nothing has been counted yet and no logs exist, the whole group counts
                    // as successes.
                    if (successacctSum.get() == 0 && logs.size() == 0) {
                        successacctSum.addAndGet(formulaList.size());
                    }
                }
            }
            LOGGER.info(String.format("bcm_calculateByTemplate %s entity's %s template finish packKey calculate", _ctx.getOrg(), tmp));
        }
        saveFailLog(failFormula, logs);
        saveTipLog(tipFormula, tips);
    }

    /**
     * One status/formula pair per area, registered on the shared service. Rejected formulas go to
     * the failure or tip lists.
     */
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
     * Groups areas whose float scopes match: the same dimension set and, per dimension, scope
     * lists of equal size that contain each other. The first area visited becomes the key, and an
     * area placed once is not placed again. Example: with A and B alike and C different, the
     * result is {A: [A, B], C: [C]} when A is visited first; HashMap order decides which area is
     * first.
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
        // A page MyCompany of "MyCompany" appends the MyCompany dimension with the redirect for
        // orgNum. Without a page MyCompany and with auto-convert not -1, an existing MyCompany row
        // member is set to orgNum. "$ECur" is not resolved here.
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
        // Fills the first formula's placeholders from the key and reads the Entity position.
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
     * Rewrites a formula's rows in place and returns at once if MyCompany is both on the page and
     * in the rows. orgNum is the row Entity member or the page org. A page MyCompany of
     * "MyCompany" appends MyCompany with the redirect, with "$ECur" becoming orgNum. Otherwise an
     * existing MyCompany row member is set to orgNum unless auto-convert is -1. Example: rows
     * [Account] with members [1001], setting NO and no association entry give [Account, MyCompany]
     * and [1001, MyCompany].
     */
    private static void dealFormulaMyCompany(Table<String, String, String> assoMembs, boolean myCompanyInPage, boolean isMyCompanyInPage, AbstractFormula
            formula, String org) {
        ArrayList<String> rowcolList = new ArrayList<>(10);
        String[] rowcols = formula.getRowcols();
        CollectionUtils.addAll(rowcolList, rowcols);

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
        String orgNum = entityInPageView ? org : rowcolMemNumlist.get(rowcolList.indexOf(DimTypesEnum.ENTITY.getNumber()));
        if (isMyCompanyInPage) {
            rowcolList.add(DimTypesEnum.MYCOMPANY.getNumber());
            String redirectMyCompany = getRedirectMyCompany(assoMembs, formula, orgNum);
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
        // Clones the page members so every call starts from the same base. Entity and currency
        // handling matches traceFormula.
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


    /**
     * After a formula is evaluated, the engine's error and tip maps are looked up by the formula's
     * child expressions. The first child found decides one row, error before tip, with cell id 0.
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
        // Keeps everything when string checking is on. Otherwise only formulas whose message is
        // null are kept, so even an empty message is dropped.
        return batchCalFromula.stream()
                .filter(formula -> isStringCheck || formula.getMsg() == null).collect(Collectors.toList());
    }

    /**
     * Rows are counted in full and capped by batchlogsize when saved. Failed formulas are then all
     * saved through saveLog, which counts them too.
     */
    private void saveFailLog(List<AbstractFormula> failFormula, List<DynamicObject> logs) {
        if (!logs.isEmpty()) {
            failacctSum += logs.size();
            logs = logs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
        }
        saveLog(failFormula);

    }

    /**
     * Same handling for tips, then the tip formulas are saved through the single-list overload.
     */
    private void saveTipLog(List<AbstractFormula> tipFormula, List<DynamicObject> tips) {
        if (!tips.isEmpty()) {
            tipLogSum += tips.size();
            tips = tips.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(tips.get(0).getDynamicObjectType(), tips.toArray());
        }
        saveTipLog(tipFormula);
    }

    /**
     * Every tip formula is saved as a row and counted.
     */
    private void saveTipLog(List<AbstractFormula> tipFormula) {
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        tipFormula.forEach(f -> tipLogs.add(getTipLog(f)));
        if (!tipLogs.isEmpty()) {
            BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());
        }
        tipLogSum += tipLogs.size();
    }

    /**
     * Formulas that already have a message fail at once. An expression exception goes to tips when
     * it is a NotificationException, otherwise to failures. Clean formulas are registered and kept
     * in step with their status.
     */
    private void collectCalFormula(List<AbstractFormula> batchCalList, CollectCalculateService collectCalculateService,
                                   List<ExpressStatus> statusList, List<AbstractFormula> batchCalFromula,
                                   List<AbstractFormula> failFormula, List<AbstractFormula> tipFormula) {
        for (AbstractFormula formula : batchCalList) {
            if (StringUtils.isNotEmpty(formula.getMsg())) {
                failFormula.add(formula);
                continue;
            }
            ExpressStatus expressStatus = collectCalculateService
                    .addCollectCalculateExpress(formula.getFormulaStr());
            if (expressStatus.hasException()) {
                formula.setMsg(expressStatus.getException().getMessage());
                if (expressStatus.getException() instanceof NotificationException) {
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

    /**
     * Fills "@" placeholders left to right with the key's non-empty members; an empty member is
     * skipped without using up a placeholder. Example: ["@", "1001", "@"] with ["P1", "", "E1"]
     * gives ["P1", "1001", "E1"]. Leftover placeholders stay "@".
     */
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

    /**
     * An exception becomes an error row with the extracted message. Every other value is saved and
     * counted, and text is saved unchanged.
     */
    private void collectValue2Olap(long tmp, String[] rowcols, List<DynamicObject> logs, String[] cloneMems,
                                   String formulaStr, Object value) {

        if (value instanceof Exception) {// 取值出错了,错误信息已经封装到异常对象中
            logs.add(getLog(formulaStr, DataCollectUtil.getErrorMsg((Exception) value), tmp, rowcols, cloneMems, 0));
        } else {
            if (value instanceof Number) {
                // Unless zero and null are distinguished, any numeric zero, including 0.0, -0.0 and
                // BigDecimal zero, is stored as null but still counted as a success.
                if (!iSDistZeroAndNull && ((Number) value).doubleValue() == 0.0) {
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

    /**
     * Reads a formula's value from the collected map. One key gives that entry directly. Several
     * keys add a tip and sum their values as BigDecimal, skipping nulls; conversion failures are
     * recorded on the formula while the sum continues. Example: keys [k1, k2] with values 10 and
     * null give 10 plus a tip.
     */
    private ICollectResultHandle getiCollectResultHandle(Map<String, String> glDimToBcmDim, RefParamResult refParamResult, Table<String, String, String> param2BcmDim) {

        ICollectResultHandle handle = new ICollectResultHandle() {
            public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
                if (collects instanceof Map) {
                    List<String> keys = (List<String>) (dynaKey.getKey(formula, glDimToBcmDim,
                            refParamResult.getGlDimBcmMem2GlMems(), param2BcmDim));
                    BigDecimal value = BigDecimal.ZERO;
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

    /**
     * The context adds the sheet as data provider, both parameter maps and an ACCT formula handler
     * to the usual template context.
     */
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
     * Expands old-style float formulas. A non-ACCT formula with one float dimension goes to
     * analyNotAcctFormula; with more dimensions it is accepted silently if it is a parameter-float
     * formula and logged as single-float-only otherwise. ACCT formulas map their parameter keys to
     * BCM float dimensions, take the cartesian product of float members, rewrite the formula per
     * combination through the assistant-group map, and queue each result without "@".
     */
    private static Pair<List<AbstractFormula>, List<AbstractFormula>> generateFloatAcctDy(Map<String, String> glDimToBcmDim, BatchFormulaList acctFloatList, AbstractFormula formula, Map<String, Set<String>> dimToMembs, List<List<String>> dimValue, Map<String, List<String>> floatDim2ParamMap) {
        List<AbstractFormula> logs = new ArrayList<>(10);
        List<AbstractFormula> tipLogs = new ArrayList<>(10);
        Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTip = new Pair<>(logs, tipLogs);
        String acct = formula.getFormulaStr();
        AtomicBoolean isAcct = new AtomicBoolean(false);
        functionTypeCheck(acct, isAcct, startsWithAcct());
        if (!isAcct.get()) {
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
        // pair.p2 entries are the keys looked up in glDimToBcmDim, and pair.p1 entries at the same
        // positions are the keys replaced in the formula text.
        AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);
        // 循环参数生成公式,维度有顺序 bcmdimseq
        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        // 需要进行参与动态算维度, 把浮动维度及浮动成员取出

        for (String key : pair.p2) {
            // glDimToBcmDim 值对应的bcm维度 在dimtomem中获取成员值
            if (dimToMembs.get(glDimToBcmDim.get(key)) != null) {
                // The first key mapped to a BCM dimension with float members adds that member list
                // as a new product axis. Later keys that hit the same dimension only remember that
                // axis's position.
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
        // No float members for any key means there is nothing to expand.
        if (dimValue.isEmpty()) {
            return errorAndTip;
        }
        // Example: axes with 2 and 3 members give 6 combinations.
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
        // Assistant-group values keyed by "key_-member", used below to build the replacement for
        // each combination.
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
            // A combination is dropped when it found fewer replacement values than it has axes.
            if (groupSize <= 0 || groupSize < dimMemListSize) {
                continue;
            }
            replaces.add(group);
        }
        // 所有总账维度都要有替换值
        if (pair.p1.size() != glDims.size()) {
            return errorAndTip;
        }
        // Every key of pair.p1 needs at least one replacement somewhere, otherwise nothing is
        // queued.
        for (String s : pair.p1) {
            if (!glDims.contains(s)) {
                return errorAndTip;
            }
        }

        String dimkey = Joiner.on("|").join(formula.getRowcols());
        String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
        // For each combination, "@" row members are filled from the replacements whose GL
        // dimension maps to that row dimension, and "|key" in the text becomes "|<gl
        // dim>|<values>". Several values add a tip. Any remaining "@" takes the last float member,
        // and membkey gets a trailing "|".
        for (HashMultimap<String, String> replace : replaces) {
            String tipMsg = "";
            String[] dims = dimkey.split("\\|");
            String[] mems = membkey.split("\\|");

            String datafrom = formula.getFormulaStr();
            String notAcctFloatMem = " ";
            // 采集一次,修改dy.datafrom,dy.memberkey(含有@,则拿父公式的), 循环替换浮动维度,
            for (Map.Entry<String, String> entry : replace.entries()) {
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
        // Builds an error formula with no members; the empty membkey gives one empty member.
        AbstractFormula logDy = getFloatFormula(formula, acct, "");
        logDy.setMsg(msg);
        return logDy;
    }

    /**
     * 获取采集顺序临时id
     */
    private List<Long> getSortTempids() {
        if (sortTempids == null) {
            sortTmp();
        }
        return sortTempids;
    }

    /**
     * 查询存在采集顺序临时id
     */
    private void sortTmp() {
        // With sorting on, reads collection-order rows up to the largest order among the executed
        // templates' groups, maps each group to its versioned template, and lists those templates
        // in order. Re-collect keeps all of them; otherwise templates with a WEAVING report that
        // were not explicitly selected are dropped. Example: with T1 weaving and unselected and T2
        // without a report, the list is [T1, T2] when re-collecting and [T2] otherwise.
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
        // Groups of the executed templates.
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter idQFilters = new QFilter("id", "in", _ctx.getAllExcuteTempIds());

        String selectFields = "id,group";

        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields,
                new QFilter[] { modelQFilter, idQFilters }, null);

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

        // Largest setorder among those groups, never below 1. setorder is parsed from text, so a
        // non-numeric value throws.
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter groupQFilter = new QFilter("group", "in", groupIds);
        String selectFields = "id,setorder";
        DynamicObjectCollection allGroupTemp = QueryServiceHelper.query("bcm_datacollectorder", selectFields,
                new QFilter[] { modelQFilter, groupQFilter }, "setorder asc");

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
        // Order rows of every group of the model up to that order, ascending.
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String selectFields = "id,group,template";
        QFilter maxQFilter = new QFilter("setorder", "<=", maxNum);
        return QueryServiceHelper.query("bcm_datacollectorder", selectFields,
                new QFilter[] { modelQFilter, maxQFilter }, "setorder asc");
    }
	
	/**
	 * Group to the template id valid for the current year and period. Templates without a
	 * versioned match are left out, and when several share a group, the later one in query order
	 * wins.
	 */
	private Map<String, Long> getMap() {
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String queryFields = "id,group";
        DynamicObjectCollection tempIds = QueryServiceHelper.query("bcm_templateentity",
                queryFields, new QFilter[]{modelQFilter}, null);
        Set<Long> templateIds = Sets.newHashSet();
        for (DynamicObject template : tempIds) {
            templateIds.add(template.getLong("id"));
        }
        
        Map<Long, Long> source2Right = TemplateUtil
                .getRightTplIdByVersioned(_ctx.getModelId(), _ctx.getFyId(), _ctx.getPeriodId(), templateIds);

        Map<String, Long> map = new HashMap<>(INIT_TEN);
        for (DynamicObject template : tempIds) {
            Long sourceTempId = template.getLong("id");
            Long rightTempId = source2Right.get(sourceTempId);
            if (rightTempId != null) {
                map.put(template.getString("group"), rightTempId);
            }
        }
        return map;
    }
	
	/**
	 * Page dimension text for log rows, skipping entity, year and period, as "<short>:<member>"
	 * pairs joined by commas. Short numbers come from DimTypesEnum or bcm_dimension and are
	 * cached. At least one page dimension must remain, or lastIndexOf gives -1 and substring
	 * throws.
	 */
	public String getDimensionText(Long temid, String orgNum) {
		StringBuilder sb = new StringBuilder();
		for (String dimNum : (Set<String>) ((Map) _ctx.getComMemMaps().get(temid)).keySet()) {
			if(PresetConstant.ENTITY_DIM.equals(dimNum) 
					|| PresetConstant.FY_DIM.equals(dimNum)|| PresetConstant.PERIOD_DIM.equals(dimNum)) {
				continue;
			}
			
			if(!shortNumbers.containsKey(dimNum)){				
				String shortNumber = DimTypesEnum.getShortNumberByNumber(dimNum);
				if(StringUtils.isEmpty(shortNumber)) {
			        QFilter qf1 = new QFilter("model", "=", _ctx.getModelId());
			        QFilter qf2 = new QFilter("number", "=", dimNum);
			        DynamicObject dim = QueryServiceHelper.queryOne(
			        		"bcm_dimension",
			        		"ShortNumber",
			                new QFilter[]{ qf1,qf2});
			        shortNumber = dim.getString("ShortNumber");
				}
				shortNumbers.put(dimNum, shortNumber);
			}
			String shortNumber = shortNumbers.get(dimNum);
			sb.append(shortNumber).append(':').append((String) ((Map) _ctx.getComMemMaps().get(temid)).get(dimNum)).append(',');
		}
		return sb.toString().substring(0, sb.lastIndexOf(","));
	}

	/**
	 * Validates one formula's row members. Relative years and periods are rewritten in place to
	 * concrete members, and a currency under a submitted flow returns a message at once.
	 * ChangeType and Account come from the page first, rows second. With the scenario's change
	 * type YTD, a CurrentPeriod change type on a loss or cash-flow account is an error; with
	 * CurrentPeriods, a YTD change type is. Example: a YTD scenario with CurrentPeriod on an
	 * account in the set returns the YTD message.
	 */
	public String checkDimMember(Map<String, String> pageview,
			List<String> rowcols, List<String> rowcolMemNum, Set<String> lossAndCashflowAccountSet) {
		String errormsg = null;
		for(int i= 0; i< rowcols.size();i++) {
			String memb =  rowcolMemNum.get(i);
			String dimKey = rowcols.get(i);
			if(dimKey.equals(PresetConstant.FY_DIM)) {
				if ("CurrentYear".equals(memb)|| "LastYear".equals(memb)) {
					// 将CurrentYear/LastYear转换为具体财年
					rowcolMemNum.set(i,   PeriodUtils.trans2SpecificFy(_ctx.getModelNum(), _ctx.getFyNum(), memb).orElse(memb));
				}
			}else if(dimKey.equals(PresetConstant.PERIOD_DIM)) {
				if ("CurrentPeriod".equals(memb) || "LastPeriod".equals(memb)) {
					rowcolMemNum.set(i, PeriodUtils.trans2SpecificPeriod(_ctx.getModelNum(), _ctx.getPeriodNum(), memb ,false).get());
				}
			}
			
			// checkMcStatus gets the member as read, before any rewrite.
			if(checkMcStatus(dimKey, memb)) {
				return String.format(ResManager.loadKDString("%s流程已经提交", "OrgDataCollectService_5",
						"fi-bcm-business", new Object[0]), memb);
			}	 
		}

        String changetypeMemberNum = null;
		String accountMemberNum = null;
        for (Map.Entry<String, String> entry : pageview.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.equals(DimTypesEnum.CHANGETYPE.getNumber())) {
				changetypeMemberNum =  value ;
			} else if (key.equals(DimTypesEnum.ACCOUNT.getNumber())) {
				accountMemberNum = value;
			}
		}
        if(changetypeMemberNum == null) {
        	changetypeMemberNum= getMemberNumber(DimTypesEnum.CHANGETYPE.getNumber(), rowcols, rowcolMemNum);
        }
        if(accountMemberNum == null) {
        	accountMemberNum = getMemberNumber(DimTypesEnum.ACCOUNT.getNumber(), rowcols, rowcolMemNum);
        }
		if("YTD".equals(changetypeMemberNum) || "CurrentPeriod".equals(changetypeMemberNum) ) {
			// The scenario's dchangetype is cached per thread by scenario id.
			DynamicObject sceneMember = (DynamicObject) ThreadCache.get(Long.valueOf(_ctx.getScenarioId()), () -> {
				QFilter qf = new QFilter("id", "=", _ctx.getScenarioId());
				return QueryServiceHelper.queryOne(
						"bcm_scenemembertree", "dchangetype",
						new QFilter[] { qf });
			});
			if(DChangeTypeEnum.YTD.getIndex().equals(sceneMember.getString("dchangetype")) && "CurrentPeriod".equals(changetypeMemberNum)) {
				if (accountMemberNum != null &&  CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
					errormsg = FormulaMessage.getYtdMseeage();
				}
			} else if(DChangeTypeEnum.CurrentPeriods.getIndex().equals(sceneMember.getString("dchangetype")) && "YTD".equals(changetypeMemberNum)) {
				if(accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
					errormsg = FormulaMessage.getCurrentperiodMseeage();
				}
			}
		}
		return errormsg;
	}

	/**
	 * A template blocks when a page member passes checkMcStatus. Only the Currency key can pass,
	 * so a template is listed once.
	 */
	public List<Long> checkCurrencyMcstatus(){
		List<Long> unCollectTmp =  new ArrayList<>(); 
		for (Long templeteId : _ctx.getAllExcuteTempIds()) {
			Map<String, String> pageviewdimemberNum = (Map) _ctx.getComMemMaps().get(templeteId);	
			Set<Map.Entry<String, String>> pageview = pageviewdimemberNum.entrySet();
			for (Map.Entry<String, String> entry : pageview) {
				if(checkMcStatus(entry.getKey() , entry.getValue()) ) {
					unCollectTmp.add(templeteId);
				}
			}
		}
		return unCollectTmp;
	}
	
	
	/**
	 * EC or the context's entity currency checks the main flow; PC or the context's converted
	 * currency checks the conversion flow. Other dimensions and members never block.
	 */
	public boolean checkMcStatus(String key , String value) {
		if ("Currency".equals(key)) {
			if("EC".equals(value)|| _ctx.getEc().equals(value)) {
				return _ctx.getMc().getFlow().isSubmit();
			}else if("PC".equals(value) || (_ctx.getPc() != null && _ctx.getPc().equals(value))) {
				return _ctx.getMc().getConvertFlow().isSubmit();
			}
		}
		return false;
	}

	/**
	 * Used for pool workers; a nonzero id keeps them from dispatching more workers.
	 */
	public void setTmpId(long tmpId) {
		this.tmpId = tmpId;
	}
	
	/**
	 * Numbers of the model's loss and cash-flow accounts, from the global common cache keyed by
	 * model id. The result is null when the model has none, which callers test with isNotEmpty.
	 */
	public  static Set<String> getLossAndCashflowAccountType(long modelId) {
		Set<String> lossAndCashflowAccountSet = GlobalCacheServiceHelper.getCommonCache().getOrLoad(
				Joiner.on("_").join("getLossAndCashflowAccountSet",modelId), () ->{
					QFBuilder qfBuilder = new QFBuilder();
					qfBuilder.add(new QFilter("model.id", "=", modelId));
					qfBuilder.add(
							new QFilter("accounttype", "in", Arrays.asList(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index)));
					DynamicObjectCollection dys = QueryServiceHelper.query("bcm_accountmembertree",
							"number,accounttype", qfBuilder.toArray());
					if (dys.size() > 0) {
						Set<String> accountTypeEnumSet = new HashSet<String>(dys.size());
						for (DynamicObject dy : dys) {
							accountTypeEnumSet.add(dy.getString("number"));
						}
						return accountTypeEnumSet;
					}
					return null;
					
				});
		
		return lossAndCashflowAccountSet;
	}

	/**
	 * Member at the last position of dimNumber in rowcols, or null when it is absent. Example:
	 * [Account, ChangeType, Account] returns the third member.
	 */
	public static String getMemberNumber(String dimNumber, List<String> rowcols, List<String> rowcolMemNum) {
		int index = -1;
		for(int i= 0,j = rowcols.size(); i < j; i++) {
			if(dimNumber.equals(rowcols.get(i))) {
				index = i;
			}
		}
		if(index != -1) {
			return rowcolMemNum.get(index);
		}
		return null;
	}
}
