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

/**
 * 单公司数据采集
 */
public class OrgDataCollectService {

	private List<Long> sortTempids;
	private Map<Long, DynamicObject> reportMap;
	private Map<String, String> shortNumbers;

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
	
    private List<AbstractFormula> formulas = new ArrayList<>();
	private Date collectTime;

	private int failacctSum = 0;// 失败单据数
	// 错误日志数（去掉重复的提示）
	private int tipLogSum = 0;

	//是否区分0和空值
	boolean iSDistZeroAndNull = false;

	private AtomicInteger successacctSum = new AtomicInteger(0);
	// shortnumber, dimnumber
	private Map<String, String> dimNumMap; // 维度缓存
	public static final String[] notCollectFormula = new String[]{"rptinfo", "rptdate"};
	
	private FormulaChecker formulaChecker;


	// 数据流向
	private DataTrace2FromService dtfs;
	boolean isOpenTrace;
	private int dcsize = 10000;
	private int batchlogsize = 1;
	
	private Sheet sheet;
	private SpreadManager spreadManager;

	private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

	private OrgDCContext _ctx;

	private long tmpId;


	private boolean leaf = false;

	private boolean isCalStaging = false;// 是否启用采集预提交模式

	private static final List<String> CELLDIMS = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),DimTypesEnum.YEAR.getNumber());
	boolean isStringCheck = true;// 是否字符串初始化检查级次
	boolean errorLogLevel = false;
	//是否启用分组计算
	boolean openBatchCal = false;
	
	//是否启用主体折本位币
	boolean isAutoConventMyCompany = false;

	int INIT_TEN = 10;

	private static DimTypesEnum[] CHECKDIMTYPES = {DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY,
			DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP};
	
	private boolean isFromRpt() {
		return _ctx.getSpreadManager() != null;
	}

	public OrgDataCollectService(OrgDCContext _ctx) {
    	this._ctx = _ctx;
    	spreadManager = _ctx.getSpreadManager();
    	if (spreadManager != null) {
    		// Only the first sheet of the book is used.
    		sheet = spreadManager.getBook().getSheet(0);
		}
		collectTime = TimeServiceHelper.now();
		shortNumbers = new HashMap<>();
		dimNumMap = new HashMap<>();
		// This maps short number to dimension number for the model. If a short number repeats, the
		// last row read wins.
		QueryServiceHelper.query("bcm_dimension", "number,shortnumber,dseq,issysdimension",
				new QFBuilder().add("model.number", "=", _ctx.getModelNum()).toArray())
				.forEach(e -> dimNumMap.put(e.getString("shortnumber"), e.getString("number")));
		formulaChecker = new FormulaChecker();
		dtfs = new DataTrace2FromService(_ctx.getModelId(), GlobalIdUtil.genGlobalLongId());
		isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
		// The batch size comes from the global config row with model 0. An empty or missing value
		// keeps the default of 10000. A non-numeric value makes parseInt throw, which fails the
		// constructor.
		String bcm_dcsize = getSize("dcsize");
		if (!StringUtils.isEmpty(bcm_dcsize)) {
			dcsize = Integer.parseInt(bcm_dcsize);
		}
		// Only report-driven runs take the first template id. Otherwise tmpId stays 0, and that 0
		// is what the error log row at line 200 records.
		if (isFromRpt() && _ctx.getAllExcuteTempIds() != null)
			tmpId = (Long) _ctx.getAllExcuteTempIds().get(0);

		// Staging mode needs both the model setting and a report-driven run, so it is never on
		// without a SpreadManager.
		isCalStaging = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isCalStaging") && isFromRpt();

		isStringCheck = ConfigServiceHelper.getBoolChildParam(_ctx.getModelId(), "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
		errorLogLevel = ConfigServiceHelper.getBoolParam(_ctx.getModelNum(), "calErrorLogLevel");
		openBatchCal= ConfigServiceHelper.getBoolParam(_ctx.getModelId(),ConfigEnum.IS_OPEN_BATCH_CAL.getNumber());
		iSDistZeroAndNull=ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"isDistinguish0AndNull");
		isAutoConventMyCompany=ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"CM043");
    }

	/**
	 * Reads a global setting by number and returns the empty string when no row exists.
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
		// Computed on the first call and cached. A null result would be computed again on the next
		// call.
		if (unCollectTmp == null) {
			unCollectTmp = checkCurrencyMcstatus();
		}
		return unCollectTmp;
	}

	
	public void add(AbstractFormula model) {
		formulas.add(model);
	}

	
	private List<Long> unCollectTmp;
	/**
	 * 核心入口，先进行分组
	 */
	public void excute() {
		// Entry point. The finally block always runs, so matching records still in EXECUTING or
		// READY are marked EXECUTED even after a failure. On failure one log row is saved and the
		// failure count is forced to 1; the counters are copied to the context only on success.
		try {
			// Whether errors are ignored follows the string level-check setting.
			_ctx.setIgnoreError(isStringCheck);
			// 将无权限的公司全部传入
			Set<String> notPermEntityNums = DataCollectUtil.getNotPermNumsCache(_ctx.getModelId(), "Entity");
			_ctx.setNoPermOrgs(notPermEntityNums);
			// Only entity nodes whose long number contains "RateEntity" are wanted. Every other
			// node maps to null, so the set can also hold a null element.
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
			DynamicObject dy = DataCollectServiceHelper.getLog(_ctx,
					String.format(ResManager.loadKDString("批量取数失败：%s","OrgDataCollectService_0","fi-bcm-business",new Object[0]),DataCollectUtil.getErrorMsg(e)));
			dy.set("org",_ctx.getBaseOrgId());
			dy.set(TEMPLATE,tmpId);
			SaveServiceHelper.save(new DynamicObject[]{dy});
			_ctx.setFailacctSum(1);
		} finally {
			// 更新状态为执行完毕
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(MODEL, "=", _ctx.getModelId());
			qfBuilder.add(SCENARIO, "=", _ctx.getScenarioId());
			qfBuilder.add("fy", "=", _ctx.getFyId());
			qfBuilder.add(PERIOD, "=", _ctx.getPeriodId());
			qfBuilder.add("org", "=", _ctx.getBaseOrgId());
			qfBuilder.add("template.id", "in", _ctx.getAllExcuteTempIds());
			// The status values are passed as a char array of the enum index values.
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

			// A group id of 0 means there is no collect record to close. Every matching record
			// gets an end time, but more or fewer than exactly one match is also logged as an
			// error.
			if(_ctx.getGroup() != 0){
				QFilter qFilter = new QFilter("model", "=", _ctx.getModelId()).and("group", "=", _ctx.getGroup());
				DynamicObject[] record = BusinessDataServiceHelper.load(
						"bcm_collectrecord", "model, count, remainder, createtime, endtime, group, creator.name",
						qFilter.toArray());

				if(record.length > 0) {
					for (DynamicObject dynamicObject : record)
						dynamicObject.set("endtime",new Date());
					// All loaded rows share one entity, so the type of the first row is used for
					// the whole update.
					BusinessDataWriter.update(record[0].getDataEntityType(), record);
				}
				if(record.length != 1)
					logger.error(String.format("bcm_datacollect group error groupid %d count %d", _ctx.getGroup(), record.length));
			}

		}
	}

	/**
	 * Expects exactly one collect record for this template, org, scenario, year and period, and
	 * sets it to EXECUTED.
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

}
