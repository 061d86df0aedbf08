package kd.fi.bcm.spread.datacollect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.excel.DimsReq;
import kd.fi.bcm.business.model.formula.AccountCheckParser;
import kd.fi.bcm.business.model.formula.ParseFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import org.apache.commons.collections4.CollectionUtils;

public class OrgDataCollectService {
	
	private OrgDCContext _ctx;
	
	/**
	 * Matched as case-sensitive prefixes of the trimmed cell formula.
	 */
	public static final String[] notCollectFormula = {"rptinfo", "rptdate"};
	
	private FormulaChecker formulaChecker;
	
	private DataTrace2FromService dtfs;

	boolean isOpenTrace;

	private SpreadManager spreadManager ;
	
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

	private boolean leaf = false;

	private boolean isCalStaging = false;
    /**
     * Cell members of these dimensions must equal the context value, or the cell is skipped.
     */
    private static final List<String> CELLDIMS = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),DimTypesEnum.YEAR.getNumber());
	int INIT_TEN = 10;
	
	private static DimTypesEnum[]  CHECKDIMTYPES = {DimTypesEnum.CHANGETYPE,DimTypesEnum.INTERCOMPANY,DimTypesEnum.DATASORT,DimTypesEnum.MYCOMPANY,DimTypesEnum.MULTIGAAP};
	

	/**
	 * Only filter members that are present go into the request; process and audit are set only
	 * when the filter has them.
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
	 * Loads only normal reports for the base org in the context's model, scenario, year and
	 * period.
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
	 * Removes every collect log of the base org for this template, whatever its period.
	 */
	private void deleteDateCollectLog(Long tmp) {
		QFilter deleteQf = new QFilter("org", "=", _ctx.getBaseOrgId());
		deleteQf.and("template", "=", tmp);
		DeleteServiceHelper.delete("bcm_datacollectlog", deleteQf.toArray());
	}

	private void collectDataTrace(Long tmp, Sheet sheet) {
		if (isOpenTrace && !isCalStaging) {
			sheet.iteratorCells(cell -> {

				if (cell.getUserObject().containsKey("datatrace")) {

					if (cell.isMdDataDomain()) {

						if (cell.getUserObject("datatrace") instanceof DataTraceFrom) {
							DataTraceFrom dc = (DataTraceFrom) cell.getUserObject("datatrace");
							// Copy the template's page members so that cell members overwrite only
							// this trace's map, never the shared context map.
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
							// The cell's own entity wins over the translated entity, so this
							// override must come after the translation puts p.p1.
							if(originalOrg.getRecord() != null){
								//有原始单位时用原始单位覆盖
								map.put(DimTypesEnum.ENTITY.getNumber(), originalOrg.getRecord());
							}

							dtfs.saveCellDataTemp(map, dc, 1);
						} else {
							logger.info("OrgDataCollectService cell.get(datatrace) class: "+cell.getUserObject("datatrace").getClass()+ " value: "+cell.getUserObject("datatrace").toString());
						}
					}
					// The trace entry is removed from every cell that has one, including cells
					// with no dimension domain or an unexpected value type, so it is never handled
					// twice.
					cell.getUserObject().remove("datatrace");
				}
			});
		}
	}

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
			// Without an org template, integration rules for this template and org are packed
			// first, then the formulas in the template's own layout.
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
					// split takes a regex, so "|" must be escaped; a bare "|" would split the key
					// into single characters.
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
					// Fall back to the context currency only when the rule has no currency (null
					// or "0") and the template has none either; otherwise the template currency is
					// kept.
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
					// A dimkey whose value is the literal "dimkey" marks a fixed-area cell given
					// an "@" formula; it always fails.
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
						// An "@" in membkey marks a floating row, and its formula must contain "@"
						// too; only then is the float area carried over.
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
						// Any message, from checkDimMember or from the checks above, sends the
						// formula to the failure list instead of collecting it.
						if (StringUtils.isNotEmpty(errormsg)) {
							formulaModel.setMsg(errormsg);
							failformula.add(formulaModel); // 添加公式验证失败公式
						} else {
							add(formulaModel);
						}
					}
				}
			}
			// Runs even when ruleList is empty, in which case an empty failure list is passed.
			saveLog(failformula); // 保存失败日志
	}

	/**
	 * Every element must be a FunctionExpr, or the cast throws.
	 */
	private static Predicate startsWithAcct() {
		return e -> ((FunctionExpr) e).getFuncionName().startsWith("ACCT");
	}

	private static Predicate containParamFloatFormula() {
		List<String> canFloatFormulaNums = DataCollectUtil.getCanParamFloatFormulaNums();
		// Locale.ENGLISH keeps lower-casing independent of the server locale. The number list is
		// read once, when the predicate is built.
		return e -> canFloatFormulaNums.contains(((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Checks run in order and the first failure returns false. numbers is an output: it is
	 * refilled from dimmems and then overwritten with the cell's members under lower-case keys,
	 * and may be left partly filled when false is returned.
	 */
	private Boolean checkCellCanCal(Map<String, String> dimmems, Map<String, String> numbers, Cell cell, boolean saveByDim, boolean isConInput, boolean isConInputWithDim, boolean check) {
		AtomicBoolean f = new AtomicBoolean(false);
		/** 判断单元格是否设置公式锁定，设置公式锁定不可以计算 */
		if (cell.getUserObject("lockFormula") != null) {
			return false;
		}

		/** 按维度保存且非叶子节点时，只有连续录入的单元格可以计算 */
		if (saveByDim && !leaf) {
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
			// Cells with their own dimension members are skipped unless check is true.
			if(!check){
				return false;
			}
			for (IDimMember mem : cell.getMemberFromUserObject()) {
				String dimNum = mem.getDimension().getNumber();
				// CurrentYear on the Year dimension is accepted without comparison but is still
				// written into numbers.
				if (DimTypesEnum.YEAR.getNumber().equalsIgnoreCase(dimNum) && "CurrentYear".equalsIgnoreCase(mem.getNumber())){
				}else if (CELLDIMS.contains(dimNum) && !mem.getNumber().equals(numbers.get(dimNum.toLowerCase(Locale.ENGLISH)))) {
					return false;
				}
				numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), mem.getNumber());
			}
		}

		return true;
	}

}
