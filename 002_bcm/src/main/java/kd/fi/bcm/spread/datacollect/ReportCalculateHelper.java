/*
 * Evaluates the formulas held in a sheet's cells and writes the results back into those cells.
 * calculateSheet reads the cube's configuration and picks a data provider for the sheet, then
 * registers each selected formula with one CalculateService under its cell position. Formulas that
 * are plain numbers are scaled by the sheet's data unit instead of being registered. After one
 * batch calculation it evaluates each registered expression and updates the cell's value, and in
 * the investment case also the cell's formula text and failure flag; otherwise it updates the
 * change flag and trace data. Error log records are gathered during the loop and saved in one
 * write, and the service is cleared before the positions of the calculated cells are returned.
 */
package kd.fi.bcm.spread.datacollect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.invest.sheet.formula.InvestDefaultFormulaValueHandler;
import kd.fi.bcm.business.invest.sheet.formula.InvestSheetDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.Parser;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * <pre>
 * 报表计算
 * </pre>
 *
 */
public class ReportCalculateHelper {
	/**
	 * User-object key under which a cell keeps the trace source of its calculated value.
	 */
	public static final String TRACESIGN = "datatrace";

	/**
	 * Context property key; when it is set, it holds the RangeModel that limits which cells are
	 * visited.
	 */
	public static String RANGE = "range";

	/**
	 * Keys of the id map built by collectLogParams, which puts the same literal strings.
	 */
	private static final String SCENARIO = "scenario";
	private static final String YEAR = "year";
	private static final String PERIOD = "period";
	private static final String ORG = "org";
	/**
	 * 公式取数异常标记
	 */
	public static final String FORMULA_FAIL_FLAG = "formula_fail";

	/**
	 * Calculates every formula cell, with no error consumer.
	 */
	public static List<String> calculateSheet(Sheet sheet, ICalContext ctx) {
		return calculateSheet(sheet, ctx, c -> true);
	}

	/**
	 * @return 返回计算了公式的所有单元格位置
	 */
	public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Function<Cell, Boolean> function) {
		// Passes a null consumer, so string-check messages are dropped.
		return calculateSheet(sheet, ctx, function, null);
	}
	private static final Log LOGGER = LogFactory.getLog(ReportCalculateHelper.class);


	/**
	 * function decides which formula cells take part, and error receives string-check messages.
	 * Returns the positions of cells sent through the calculation service, in visiting order;
	 * numeric-literal cells are not included.
	 */
	public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Function<Cell, Boolean> function,
			Consumer<ErrorMsg> error) {
		// When this flag is false, a zero result marks the cell as changed further below.
		boolean iSDistZeroAndNull = ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(),
				"isDistinguish0AndNull");
		ctx.setProperty("isDistinguish0AndNull", ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "isDistinguish0AndNull"));
		CalculateService service = new CalculateService(ctx);

		boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
		service.setOpenTrace(isOpenTrace);
		// 采集公式中文本判断在模型参数CM014里面
		long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
		boolean openCm001 = ConfigServiceHelper.getBoolChildParam(modelId, "CM014",
				AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
		service.setIgnoreError(openCm001);
		// Formulas that refer to sheet cells read them through this provider, which wraps the same
		// sheet; the investment case also installs its own default-parameter handler.
		if (ctx.isFromInvest()) {
			ctx.setDefaultParamHandle(new InvestDefaultFormulaValueHandler(ctx));
			ctx.setExternalDataProvider(new InvestSheetDataProvider(sheet));
		} else {
			ctx.setExternalDataProvider(new SheetDataProvider(sheet));
		}
		List<String> cellAxis = new ArrayList<>(10);
		Map<String, ExpressStatus> es = new HashMap<>(16);
		// Exponent of ten used to scale numeric-literal formulas, so a sheet with such formulas
		// must carry a dataunit user object.
		Integer dataunit = (Integer) sheet.getUserObject("dataunit");
		// 纯数字公式直接按数据单位换算，其余公式加入计算
		Consumer<Cell> consumer = cell -> {
			if (cell.hasFormula() && function.apply(cell)) {
				// For example, formula "12.5" with dataunit 3 becomes 12.5 × 10^3 = 12500.
				if (StringUtil.checkNumber(cell.getFormula())) {
					BigDecimal formulaData = new BigDecimal(cell.getFormula());
					Variant right = new Variant(Math.pow(10, dataunit));
					cell.setValue(new Variant(formulaData).multiply(right).toBigDecimal());
				} else {
					String forumla = cell.getFormula();
					String axis = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					cellAxis.add(axis);
					// The returned ExpressStatus is kept by position so the later loop can parse,
					// check, evaluate and trace the same expression.
					es.put(axis, service.addCalculateExpress4Book(forumla, axis));
				}
			}
		};

		// Rows run over the range's y bounds and columns over its x bounds.
		if (ctx.getProperty(RANGE) != null) {
			RangeModel rm = (RangeModel) ctx.getProperty(RANGE);
			sheet.iteratorRangeCells(rm.getY_start(), rm.getY_end(), rm.getX_start(), rm.getX_end(), consumer);
		} else {
			sheet.iteratorCells(consumer);
		}
		//FEL 解析
		Parser formalParser = new AntlrParser(service.getCalculateEngine().getBigfel());

		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id",
				new QFilter[] { new QFilter("number", "=", ctx.getCubeNumber()) });
		boolean isStringCheck = ConfigServiceHelper.getBoolChildParam(model.getLong("id"), "CM014",
				AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
		Map<String, String> logMsgMap = service.getLogMsg();
		List<DynamicObject> logMsgs = new ArrayList<>(10);

		// Member ids are resolved once before the loop, even when no cell has a formula.
		Map<String, Long> paramIds = collectLogParams(ctx.getCubeNumber(), ctx.getYear(), ctx.getPeriod(),
				ctx.getScenario(), ctx.getOrg());
		if (!cellAxis.isEmpty()) {
			// All expressions are registered first so that they are computed in one batch;
			// evalExpress below only reads the results.
			service.batchCalculate();
			cellAxis.forEach(axis -> {
				// 储存日志
				Point p = ExcelUtils.pos2Point(axis);
				// A log record is made only when the service collected messages and
				// calErrorLogLevel is on; the message is looked up by the parsed expression's
				// text.
				if (!logMsgMap.isEmpty()
						&& ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "calErrorLogLevel")) {
					// 公式解析
					FelNode accts = formalParser.parse(es.get(axis).getParseExpr());
					Cell cell = sheet.getCell(p.y, p.x);
					int cid = (Integer) cell.getUserObject("cid", 0);
					String logStr = logMsgMap.get(accts.toString());
					if (StringUtils.isNotEmpty(logStr)) {
						logMsgs.add(DataCollectServiceHelper.getLog(cell.getFormula(),
								(Long) ctx.getProperty("templateId"), paramIds.get(ORG), cid, modelId, paramIds.get(PERIOD), paramIds.get(SCENARIO), paramIds.get(YEAR), logStr,
								axis));
					}

				}

				// The string check is skipped for investment sheets and for expressions that
				// already carry an exception; both check messages and parse failures go to the
				// consumer when one is given.
				if (isStringCheck && !ctx.isFromInvest() && es.get(axis).getException() == null) {
					Cell cell = sheet.getCell(p.y, p.x);
					int cid = (Integer) cell.getUserObject("cid", 0);
					try {
						FelNode accts = formalParser.parse(es.get(axis).getParseExpr());
						StringBuffer sb = new StringBuffer();
						FormarResultServiceHelper.weakCheckFormar(accts, service, sb);
						if (error != null && sb.length() > 0) {
							error.accept(new ErrorMsg(axis, cell.getFormula(), sb.toString(), cid));
						}
					} catch (Exception e) {
						if (error != null) {
							error.accept(new ErrorMsg(axis, sheet.getCell(p.y, p.x).getFormula(), e.getMessage(), cid));
						}
					}
				}
				Object v = service.evalExpress(es.get(axis));
				Cell cell = sheet.getCell(p.y, p.x);
				//重置异常标识,避免成功后标识未去掉
				cell.removeUserObject(ReportCalculateHelper.FORMULA_FAIL_FLAG);
				if (ctx.isFromInvest()) {
					// The cell's formula becomes the handler-translated text, falling back to the
					// stored formula when translation gives "null" or the cell carries
					// hasInvParseErr, which is consumed here.
					String formula = service.trans2FormulaEexprssByHandler(es.get(axis));
					formula = formula.equals("null") ? es.get(axis).getFormula() : formula;
					Object hasInvParseErr = cell.getUserObject("hasInvParseErr");
					if (Objects.nonNull(hasInvParseErr)) {
						formula = es.get(axis).getFormula();
						cell.removeUserObject("hasInvParseErr");
					}
					cell.setFormula(formula);
					formula = service.trans2EvalExpress(es.get(axis));
					cell.setUserObject("fp", formula);
					if (v instanceof CalcQueue) {
						v = CalcQueue.class.cast(v).getValue();
					} else if (v instanceof Throwable) {
						String msg = ResManager.loadKDString("体系%1$s情景%2$s财年%3$s期间%4$s合并节点%5$s底稿%6$s单元格%7$s公式取数异常",
								"ReportCalculateHelper_1", "fi-bcm-business");
						String errorMsg = String.format(msg, ctx.getCubeNumber(),
								ctx.getScenario(), ctx.getYear(), ctx.getPeriod(),
								ctx.getOrg(), sheet.getSheetName(), axis);
						LOGGER.error(errorMsg, (Throwable) v);
						v = AdjustmentServiceHelper.toString_Adj((Throwable) v);
						cell.setUserObject(FORMULA_FAIL_FLAG, true);
						// The check counts bytes in the default charset, while the cut keeps at
						// most 1024 characters.
						if (((String) v).getBytes().length > 1024) {
							v = (((String) v).substring(0, Math.min(1024, ((String) v).length())));
						}
						cell.setUserObject("fp", v);
					}
					// On failure the value is the error text, which is also stored under "fp".
					cell.setValue(v);
				} else {
					// Only CalcQueue results are unwrapped here.
					cell.setValue(v instanceof CalcQueue ? CalcQueue.class.cast(v).getValue() : v);
					if (cell.getValue() instanceof Number && !iSDistZeroAndNull
							&& ((Number) cell.getValue()).doubleValue() == 0d) {
						cell.setChangeVal(true);
					}
					// Trace data is stored only when tracing is on and the service returns a
					// source.
					if (isOpenTrace) {
						DataTraceFrom dc = service.getFormulaForTrace(es.get(axis));
						if (dc != null) {
							sheet.getCell(p.y, p.x).setUserObject(TRACESIGN, dc);
						}
					}
				}
			});
		}
		if (!logMsgs.isEmpty()) {
			// One write for all records, using the type of the first one.
			BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(), logMsgs.toArray());
		}
		// Releases the service's state once every cell has been evaluated.
		service.clear();
		return cellAxis;
	}

	/**
	 * Resolves the scenario, year, period and org numbers to member ids; the org is replaced by
	 * its base member id, which the log records use.
	 */
	private static Map collectLogParams(String cube, String yearNum, String periodNum, String scenarioNum,
			String orgNum) {
		IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(cube, scenarioNum);
		IDNumberTreeNode fy = MemberReader.findFyMemberByNum(cube, yearNum);
		IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(cube, periodNum);
		IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube, orgNum);
		Map<String, Long> result = new HashMap<>(4);
		result.put("scenario", scenario.getId());
		result.put("year", fy.getId());
		result.put("period", period.getId());
		result.put("org", TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()));
		return result;

	}

}
