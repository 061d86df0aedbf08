/*
 * Expands an investment worksheet (always sheet 0 of the book) by one row or column per
 * shareholding relation and rewrites its formulas to match. autoFloatFormula fills the shared
 * context, inserts the rows or columns, writes the header cells for each relation, then, for each
 * float index, rewrites formulas inside and outside the float area into the "ff" user object of
 * each cell. floatSheetFormula repeats only the rewrite pass, for a given count.
 * calculateSpreadManagerFormulas later turns each cell's "ff" formula into a concrete formula,
 * using the ids stored in the header cells, and hands the sheet to ReportCalculateHelper with
 * isNeedCalculate as the filter. The passes share state through ctx and through the cell
 * user-object keys declared below.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.PositionInfo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 与页签公式相关的逻辑处理类
 *
 */
public class InvestSpreadFormulaHandler {

    /**
     * 原始公式标识: 当前最终执行的公式(可能为我们解析过的公式)
     **/
    public static final String ORIGINAL_FORMULA = "fo";

    /**
     * 原始值标识: 当前最终执行的值(可能为我们改写过的值)
     **/
    public static final String ORIGINAL_VALUE = "vo";

    /**
     * 浮动公式标识
     **/
    public static final String FLOAT_FORMULA = "ff";

    /**
     * 区域外公式标识
     */
    public static final String OUTAREA_FORMULA = "Of";

    /**
     * 公式处理标识
     */
    public static final String FORMULA_PROCESS = "fp";

    /**
     * 抵销单据ID标识
     */
    public static final String ELIM_ID = "eid";

    /**
     * 2.0新数据标识
     */
    public static final String NEWDATA_2_0 = "NEWDATA_2.0";

    /**
     * Only the presence of this key counts: signNewData stores it with a null value, and isOldData
     * tests containsKey.
     */
    public static final String NEWDATA = "NEWDATA";

    /**
     * 解析公式标错
     */
    public static final String HAS_INV_PARSE_ERR = "hasInvParseErr";

    /**
     * 用户公式
     */
    public static final String USER_FORMULA = "user_formula";

    /**
     * Marks a cell whose value the user typed in; the float pass clears its formula, and
     * isNeedCalculate skips it when the flag reads as "true".
     */
    public static final String CELL_CHANGE_FLAG = "isChanged";


    /**
     * Shared by every method; getEffectiveSheet and signNewData read the sheet from it, so
     * setSheet must run before either of them.
     */
    private final InvestFormulaContext ctx;

    /**
     * Scratch holder for the expression being parsed or rewritten; each cell overwrites it, so it
     * carries nothing from one cell to the next.
     */
    private Expression tempExpr;

    public InvestSpreadFormulaHandler(InvestFormulaContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 自动浮动指定行列公式
     *
     * @param sm        sheetView
     * @param orgUnitId 合并组织id
     * @param relas     股权关系list
     * @param spreadType 页签浮动类型
     */
    public void autoFloatFormula(SpreadManager sm, Long orgUnitId, List<InvLimSheetHeadInfo> relas, String spreadType) {
        // 初始上下文
        initInvestFormulaContext(sm, orgUnitId, relas, spreadType);

        // 定位变量
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());

        // Sizes the float from the context maximum and the number of relations; the insert below
        // and the loop bound read the values set here.
        p.resetFloatCount(ctx.getMaxFloatCount(), ctx.getRelas().size());

        // 扩展行/列
        if (ctx.isFlowRow()) {
            // 变化区域有横向行号，添加行
            getEffectiveSheet().insertRangeRows(0, p.endCol(), p.formulaStartRow() + 1, p.maxInvFloatCount() - 1);
        } else {
            // 变化区域有纵向列坐标，添加列
            getEffectiveSheet().insertRangeCols(0, p.endRow(), p.formulaStartCol() + 1, p.maxInvFloatCount() - 1);
        }

        // 更新变化区域以最大坐标
        p.setEndRow(getEffectiveSheet().getMaxRowCount());
        // Widens the area end to the sheet's current size so the range models used below cover the
        // rows or columns just inserted.
        p.setEndCol(getEffectiveSheet().getMaxColumnCount());

        // 表头填充关系数据
        setInvestRelaHead(p);


        // 开始浮动公式: 拓展行列
        InvCalcLine cal = new InvCalcLine();
        // Runs maxExtendFloatCount + 1 passes, index 0 included; each pass rewrites the inner area
        // first, then the outside formulas, reusing one cal.
        for (int flowcount = 0; flowcount <= p.maxExtendFloatCount(); flowcount++) {
            // 浮动变化区域公式
            floatInsideFormulaArea(p, flowcount, cal);
            // 浮动区域外部公式
            floatOutsideFormulaArea(p, flowcount, cal);
        }
    }

    /**
     * 初始上下文
     *
     * @param sm        sheetview
     * @param orgUnitId 合并组织id
     * @param relas     股权关系list
     */
    private void initInvestFormulaContext(SpreadManager sm, Long orgUnitId, List<InvLimSheetHeadInfo> relas, String spreadType) {
        // Must come first: getEffectiveSheet, used by the next lines, reads the sheet from ctx.
        ctx.setSheet(sm);
        // True only when spreadType equals the FLOAT_ROW code; any other value, null included,
        // means column floating.
        ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType));
        ctx.setMergeOrgId(orgUnitId);
        // relas must not be null, because its size() is read below and again in autoFloatFormula.
        ctx.setRelas(relas);

        // 记录持股关系数量
        getEffectiveSheet().putUserObject("inv_relation_count", relas.size());

        // 标识2.0新生成的底稿
        signNewData();
    }

    /**
     * 添加持股关系表头
     *
     * @param p 定位变量模型
     */
    private void setInvestRelaHead(PositionInfo p) {
        // Starts at 1 so the first relation lands one row or column past the start position; three
        // relations fill offsets 1, 2 and 3.
        int offset = 1;
        for (InvLimSheetHeadInfo headInfo : ctx.getRelas()) {
            updateInvestRelaHead(p.startRow(), p.startCol(), offset, headInfo);
            offset++;
        }
    }

    /**
     * 浮动区域内部公式
     *
     * @param p         变量定位模型实体
     * @param flowcount 浮动次数
     * @param cal       浮动使用上下文
     */
    private void floatInsideFormulaArea(PositionInfo p, int flowcount, InvCalcLine cal) {
        // Cleared for the inner area; excuteNofloatArea sets it to true for outside cells, and cal
        // passes it on to walkFloatExpress.
        cal.setHasRelativeCell(false);
        RangeModel rangeModel = p.getFloatFormulaRangeModel(flowcount);
        // The top-left cell of the range for this float index is the template that every cell in
        // the range follows.
        Cell headCell = getEffectiveSheet().getCell(rangeModel.getY_start(), rangeModel.getX_start(), false);
        // cell可能为null
        if (headCell == null || p.isFixHeadarea(headCell)) {
            // There is nothing to copy when the template cell is absent or lies in the fixed
            // header area.
            return;
        }
        // Stored back under "fo" so later passes read the same source formula rather than a value
        // that has been rewritten.
        String formulaStr = getCellOriginalFormula(headCell, ORIGINAL_FORMULA);
        if (StringUtils.isNotEmpty(formulaStr)) {
            headCell.getUserObject().put(ORIGINAL_FORMULA, formulaStr);
        }
        // getCellOriginalValue returns null once "fo" is set, so a value is only copied when the
        // template cell holds no formula.
        Object value = getCellOriginalValue(headCell, ORIGINAL_VALUE);
        if (value != null) {
            headCell.getUserObject().put(ORIGINAL_VALUE, value);
        }
        // 逐个单元格浮动
        getEffectiveSheet().iteratorRangeCells(rangeModel, true, cell -> {
            // Points cal at the current cell; walkFloatFormulaCell writes the rewritten formula to
            // the cell at this row and column.
            cal.setRow(cell.getRow());
            cal.setCol(cell.getCol());

            // 先处理内容
            cell.removeUserObject(FLOAT_FORMULA);
            // Order of precedence: a user formula, then a value the user typed, then the template
            // formula, then the template value.
            if (Objects.nonNull(cell.getUserObject(USER_FORMULA))) { //判断是否用户公式
                Object o1 = cell.getUserObject().get(USER_FORMULA);
                // A Boolean flag keeps the cell's own formula; otherwise the stored String is the
                // user's formula.
                String uf = o1 instanceof Boolean ? cell.getFormula() : (String) o1;
                cell.setFormula(uf);
            } else if (Objects.nonNull(cell.getUserObject(CELL_CHANGE_FLAG))) {
                //判断是否用户本身输入值
                cell.setFormula(null);
            } else if (StringUtils.isNotEmpty(formulaStr)) {
                // 下一行需要浮动的公式
                // 判断单元格原来的内容是公式还是值，以便浮动
                walkFloatFormulaCell(ctx, cal, formulaStr);
            } else if (Objects.nonNull(value)) {
                // Copies the template's plain value so the new row or column repeats constants.
                cell.setFormula(null);
                cell.setValue(value);
            }
            // Counts the cell's position inside the range, so the float rewrite can shift each
            // cell's references by its own offset.
            cal.incrementOffset();

        });
        // Resets the offset so the next float index starts counting from zero again.
        cal.resetOffSet();
    }

    /**
     * 浮动区域外部公式
     *
     * @param p         变量定位模型实体
     * @param flowcount 浮动次数
     * @param cal       浮动使用上下文
     */
    private void floatOutsideFormulaArea(PositionInfo p, int flowcount, InvCalcLine cal) {
        cal.setHasRelativeCell(false);
        // Covers the cells outside the float range; each one that has a formula is handled by
        // excuteNofloatArea.
        RangeModel rangeModel = p.getNoFloatRangeModel(flowcount);
        getEffectiveSheet().iteratorRangeCells(rangeModel, false, tempCell -> excuteNofloatArea(cal, tempCell));

        // 变化区域左手边的固定区域的增行影响
        RangeModel leftRangeModel = p.getNoFloatLeftRangeModel(flowcount);
        getEffectiveSheet().iteratorRangeCells(leftRangeModel, false, tempCell -> excuteNofloatArea(cal, tempCell));
    }

    /**
     * 公式处理
     */
    private void excuteNofloatArea(InvCalcLine cal, Cell tempCell) {
        // Cells that hold only values are left as they are.
        if (!tempCell.hasFormula()) {
            return;
        }
        // 当前公式
        String formula = (String)tempCell.getUserObject().get(ORIGINAL_FORMULA);
        // On the first visit the cell's own formula is saved under "fo"; later visits reuse it, so
        // each rewrite starts from that saved formula.
        if (StringUtils.isEmpty(formula)) {
            // 原公式
            formula = tempCell.getFormula();
            tempCell.getUserObject().put(ORIGINAL_FORMULA, formula);
        }
        // Marks the rewrite as coming from outside the float area, unlike the inner pass, which
        // clears this flag.
        cal.setHasRelativeCell(true);
        cal.setCol(tempCell.getCol());
        cal.setRow(tempCell.getRow());
        // 浮动cell公式
        walkFloatFormulaCell(ctx, cal, formula);
    }

    /**
     * 按指定浮动次数浮动页签公式
     */
    public void floatSheetFormula(SpreadManager sm, Long orgUnitId,String spreadType,int floatCount) {
        // Clears values left by earlier calls; relations are not set here, so only floatCount
        // sizes the float.
        ctx.clear();
        // 初始上下文
        ctx.setSheet(sm);
        ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType));
        ctx.setMergeOrgId(orgUnitId);
        signNewData();

        // 定位变量
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());

        // floatCount takes the place of the relation count; no rows are inserted and no headers
        // are written, so the sheet must already be expanded.
        p.resetFloatCount(ctx.getMaxFloatCount(), floatCount);

        // 更新变化区域以最大坐标
        p.setEndRow(getEffectiveSheet().getMaxRowCount());
        p.setEndCol(getEffectiveSheet().getMaxColumnCount());

        // 开始浮动公式: 拓展行列
        InvCalcLine cal = new InvCalcLine();
        for (int flowcount = 0; flowcount <= p.maxExtendFloatCount(); flowcount++) {
            // 浮动变化区域公式
            floatInsideFormulaArea(p, flowcount, cal);
            // 浮动区域外部公式
            floatOutsideFormulaArea(p, flowcount, cal);
        }
    }
    
    /**
     * 添加尾行/列
     *
     * @param floatCount 浮动次数
     * @param startRow   起始行
     * @param startCol   起始列
     */
    public void addEndRowOrCol(int floatCount, int startRow, int startCol) {
        if (ctx.isFlowRow()) {
            // Inserts a single row or column at start + floatCount; for example startRow 10 and
            // floatCount 3 put it at 13.
            getEffectiveSheet().insertRangeRows(0, ctx.getMaxFloatCount(), startRow + floatCount, 1);
        } else {
            getEffectiveSheet().insertRangeCols(0, ctx.getMaxFloatCount(), startCol + floatCount, 1);
        }
    }

    /**
     * 更新表头投资体与被投资体，投资者，股权关系数据
     *
     * @param startRow 起始行
     * @param startCol 起始列
     * @param offset   行/列偏移坐标
     * @param headInfo 持股关系数据模型
     */
    public void updateInvestRelaHead(int startRow, int startCol, int offset, InvLimSheetHeadInfo headInfo) {
        // The header length comes from the sheet's "dimSetting_V2.0" setting; its last three slots
        // hold the organisation, the shareholder and the invested company. A length of 5 gives
        // offsets 2, 3 and 4.
        int sheetHeadLength = InvestConstant.getSheetHeadLength((String)getEffectiveSheet().getUserObject("dimSetting_V2.0"));
        int investedCompanyOffSet = sheetHeadLength - 1;
        int shareholderOffSet = sheetHeadLength - 2;
        int orgOffSet = sheetHeadLength - 3;
        // In row mode each relation has its own row and the header slots run across the columns;
        // column mode swaps the two. The relation type always goes in the first row or column.
        if (ctx.isFlowRow()) {
            // 合并组织
            dealDimensionCellValue(startRow + offset, startCol + orgOffSet, "Entity", ctx.getMergeOrgId());
            // 投资公司
            dealDimensionCellValue(startRow + offset, startCol + shareholderOffSet, "InternalCompany", headInfo.getShareholderId());
            // 被投资公司
            dealDimensionCellValue(startRow + offset, startCol + investedCompanyOffSet, "Entity", headInfo.getInvestedCompanyId());
            // 股权关系
            signRelationType(startRow + offset, startCol, headInfo);
        } else {
            // 合并组织
            dealDimensionCellValue(startRow + orgOffSet, startCol + offset, "Entity", ctx.getMergeOrgId());
            // 投资公司
            dealDimensionCellValue(startRow + shareholderOffSet, startCol + offset, "InternalCompany", headInfo.getShareholderId());
            // 被投资公司
            dealDimensionCellValue(startRow + investedCompanyOffSet, startCol + offset, "Entity", headInfo.getInvestedCompanyId());
            // 股权关系
            signRelationType(startRow, startCol + offset, headInfo);
        }
    }

    /**
     * 标记股权关系
     *
     * @param row      cell行坐标
     * @param col      cell列坐标
     * @param headInfo 关系实体模型
     */
    private void signRelationType(int row, int col, InvLimSheetHeadInfo headInfo) {
        Cell cell = getEffectiveSheet().getCell(row, col);
        cell.setValue(headInfo.getRelationTypeName());
        // Codes are stored under the enum class simple names; resetInvCalcLine reads the same keys
        // back from the relation cell.
        cell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), headInfo.getRelationType());
        cell.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(),
            headInfo.getCategorized());
    }

    /**
     * 浮动单元格公式，结果记入浮动公式标识
     */
    private void walkFloatFormulaCell(InvestFormulaContext ctx, InvCalcLine cal,
                                      String formula) {

        // An empty formula leaves the cell's "ff" entry unchanged.
        if (StringUtils.isEmpty(formula)) {
            return;
        }

        Cell cell = getEffectiveSheet().getCell(cal.getRow(), cal.getCol(), true);

        try {
            tempExpr = ExcelFormulaPaserHelper.parse(formula);
            if (ObjectUtils.isEmpty(tempExpr)) {
                // An empty parse result returns early, and no "ff" entry is written.
                return;
            }
            tempExpr = InvestFormulaParseHelper.walkFloatExpress(ctx, tempExpr, cal);
            cal.setRuleExpr(tempExpr.toString());
        } catch (Exception e) {
            // On failure the message, filled with the formula and the exception text, is stored in
            // place of the rewritten formula.
            cal.setRuleExpr(String.format(getErrorMsg(), formula, ThrowableHelper.toString(e)));
        }
        cell.getUserObject().put(FLOAT_FORMULA, cal.getRuleExpr());
    }

    /**
     * 计算公式 返回未成功执行的公式
     */
    public List<String> calculateSpreadManagerFormulas(Long orgUnitId, SpreadManager sm) {
        // 无持股关系数据，不进行公式计算
        Integer count = (Integer) sm.getBook().getSheet(0).getUserObject("inv_relation_count");
        // Returns early only for an explicit zero; a sheet without the count is still calculated.
        if (count != null && count == 0) {
            return Collections.emptyList();
        }

        ctx.clear();
        ctx.setMergeOrgId(orgUnitId);
        ctx.setSheet(sm);

        // Concatenating with "" turns a missing spreadtype into the string "null", which falls
        // through to column mode.
        String spreadFlowType = sm.getBook().getSheet(0).getUserObject().get("spreadtype") + "";
        ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadFlowType));

        CalContext calContext = new InvestCalContext(ctx.getModelNum(),
                ctx.queryMergeOrg().getNumber(),
                ctx.getFyNum(),
                ctx.getPeriodNum(),
                ctx.getScenariodNum(),
                ctx.queryMergeOrg().getCurrency());
        // 准备计算的上下文（通用运算需要）
        calContext.setProperty("cslscheme", ctx.getCslschemeId());
        // The model id is stored under both "model" and "modelId".
        calContext.setProperty("model", ctx.getModelId());
        calContext.setProperty("modelId", ctx.getModelId());
        calContext.setProperty("yearId", ctx.getFyId());
        calContext.setProperty("periodId", ctx.getPeriodId());
        calContext.setProperty("scenarioId", ctx.getScenarioId());
        calContext.setProperty("orgId", orgUnitId);
        calContext.setProperty("orgUnitNumber", MemberReader.findEntityMemberById(ctx.getModelNum(), orgUnitId).getNumber());
        //解析页签公式
        resolveSpreadManagerFormulas(ctx);
        // resolveSpreadManagerFormulas runs first so that calculateSheet evaluates the resolved
        // cell formulas; error messages passed to the callback are ignored.
        return ReportCalculateHelper.calculateSheet(sm.getBook().getSheet(0), calContext, this::isNeedCalculate,
                errorMsg -> {
                });
    }

    /**
     * 解析页签公式
     *
     * @param ctx 计算上下文
     */
    public void resolveSpreadManagerFormulas(InvestFormulaContext ctx) {
        // Sheets without the NEWDATA key keep their formulas unresolved.
        if (isOldData()) {
            return;
        }
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());
        Integer count = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        // Uses the relation count that autoFloatFormula recorded on the sheet.
        p.resetFloatCount(ctx.getMaxFloatCount(), count);

        InvCalcLine line = new InvCalcLine();
        // Scans from cell (0,0) to the area end; fixed header cells are skipped.
        ctx.getSheet().getBook().getSheet(0).iteratorRangeCells(0, p.endRow(), 0, p.endCol(), cell -> {
            if (p.isFixHeadarea(cell)) {
                return;
            }
            // Prefers the rewritten "ff" formula and falls back to the cell's own formula.
            String formula = getRealCellFormula(cell, FLOAT_FORMULA);
            if (StringUtils.isNotEmpty(formula)) {
                try {
                    // line更新
                    resetInvCalcLine(ctx, line, cell);
                    // 解析成expression对象
                    tempExpr = ExcelFormulaPaserHelper.parse(formula);
                    // When the text parses to nothing or to a plain string, the cell's formula is
                    // cleared instead of kept.
                    if ((tempExpr == null) || ((tempExpr instanceof StringExpr))) {
                        cell.setFormula(null);
                        return;
                    }
                    // Resolves the expression against the holder, investee and relation that
                    // resetInvCalcLine filled into line.
                    tempExpr = InvestFormulaParseHelper.walkExpress(ctx, tempExpr, line);
                    cell.setFormula(tempExpr.toString());

                    if (line.isHasInvParseErr()) {
                        // 向用户提示说明该行公式有持股关系解析失败的情况
                        cell.setUserObject(HAS_INV_PARSE_ERR, true);
                    }
                } catch (Exception e) {
                    // On failure the cell's formula is replaced by the message, which carries the
                    // cell's current formula and the exception text.
                    cell.setFormula(String.format(getErrorMsg(), cell.getFormula(), ThrowableHelper.toString(e)));
                }
            }
        });
    }

    /**
     * 判断是否是老数据(底稿)
     *
     * @return 结果
     */
    private boolean isOldData() {
        return !ctx.getSheet().getBook().getSheet(0).getUserObject().containsKey(NEWDATA);
    }

    /**
     * 标识2.0新生成的底稿
     */
    private void signNewData() {
        // Both keys get null values; isOldData checks only that NEWDATA is present.
        ctx.getSheet().getBook().getSheet(0).putUserObject(NEWDATA, null);
        ctx.getSheet().getBook().getSheet(0).putUserObject(NEWDATA_2_0, null);
    }

    private void resetInvCalcLine(InvestFormulaContext ctx, InvCalcLine line, Cell cell) {
        // Clears the per-cell fields so a previous cell's last-period or error state does not
        // carry over.
        line.setLaspPeriod4Esp(null);
        line.setLastPeriod4V(null);
        line.setHasInvParseErr(false);
        line.setRow(cell.getRow());
        line.setCol(cell.getCol());

        Sheet sheet = ctx.getSheet().getBook().getSheet(0);
        String spreadType = ctx.isFlowRow() ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode() : InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode();
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        // Finds the header cells that belong to this cell's row or column; the ids are taken only
        // when both the shareholder and the invested cell carry one.
        iteratorService.findHeadCells(line.getRow(), line.getCol(), (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
            if (Objects.nonNull(shareholderCell.getUserObject("id")) && Objects.nonNull(investedCell.getUserObject("id"))) {
                line.setHolderId((Long) shareholderCell.getUserObject("id"));
                line.setInvestId((Long) investedCell.getUserObject("id"));
            }
            line.setRelationType((String) rltCell.getUserObject().get(InvRelaTypeEnum.class.getSimpleName()));
            line.setCatalog((String) rltCell.getUserObject().get(InvRelationTypeConstant.CatalogEnum.class.getSimpleName()));
        });

        Long holderId = line.getHolderId();
        Long investId = line.getInvestId();
        if (Objects.nonNull(holderId) && Objects.nonNull(investId)) {
            // The holder number comes from the bcm_icmembertree tree by model id; the investee
            // number comes from the entity tree by model number.
            line.setHolder(MemberReader.findMemberById(ctx.getModelId(), "bcm_icmembertree", holderId).getNumber());
            line.setInvest(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(ctx.getModelId()), investId).getNumber());
        }
    }

    /**
     * 判断cell是否需要执行公式
     *
     * @param cell cell对象
     * @return 是否
     */
    private Boolean isNeedCalculate(Cell cell) {
        Object value = cell.getValue();
        // Turns an empty string value into null before the cell is evaluated.
        if (value instanceof String && StringUtils.isEmpty((String) value)) {
            cell.setValue(null);
        }

        // Once "Of" is set, a cell with a formula gets the formula stored under "Of" back.
        if (Objects.nonNull(cell.getUserObject(OUTAREA_FORMULA)) && cell.hasFormula()) {
            cell.setFormula((String) cell.getUserObject(OUTAREA_FORMULA));
        }
        // On first sight, a formula cell without "ff" has its formula recorded under both "Of" and
        // "ff".
        if (Objects.isNull(cell.getUserObject(FLOAT_FORMULA)) && cell.hasFormula()) {
            cell.setUserObject(OUTAREA_FORMULA, cell.getFormula());
            cell.setUserObject(FLOAT_FORMULA, cell.getFormula());
        }
        // Calculates only cells that have a formula and whose change flag is absent or does not
        // read as "true".
        return cell.hasFormula()
            && !(cell.getUserObject().containsKey(CELL_CHANGE_FLAG)
            && Boolean.parseBoolean(cell.getUserObject().get(CELL_CHANGE_FLAG).toString()));
    }

    /**
     * 公式错误提示
     *
     * @return 错误提示
     */
    private String getErrorMsg() {
        // In the message template, %1$s is the formula and %2$s is the failure reason.
        return ResManager.loadKDString("公式%1$s解析失败,失败原因：%2$s", "InvestSpreadFormulaHandler_0", "fi-bcm-business");
    }

    /**
     * 处理类似公司、投资公司、被投资公司等维度的值
     *
     * @param r       行号
     * @param c       列号
     * @param dimNum  维度
     * @param memId   成员id
     */
    private void dealDimensionCellValue(int r, int c, String dimNum, Long memId) {
        IDNumberTreeNode memTree = MemberReader.findMemberById(ctx.getModelNum(),
            MemberReader.getEntityNumberByDim(ctx.getModelNum(), dimNum), memId);
        // When the member is not found, the cell is left untouched.
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(memTree)) {
            Cell cell = getEffectiveSheet().getCell(r, c);
            cell.setValue(memTree.getNumber());
            cell.setUserObject("number",memTree.getNumber());
            cell.setUserObject("id",memId);
            cell.setUserObject("name",memTree.getName());
        }
    }

    /**
     * 获取生效的Sheet
     *
     * @return sheet
     */
    private Sheet getEffectiveSheet() {
        return ctx.getSheet().getBook().getSheet(0);
    }

    public static String getCellFormula(Cell cell) {
        return getCellFormula(cell, FLOAT_FORMULA);
    }

    /**
     * Falls back from the user object to the formula, then to the value. A zero BigDecimal gives
     * null, and a non-zero one is formatted with two decimals, so 1234.5 becomes "1234.50".
     */
    public static String getCellFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        if (formula == null) {
            formula = cell.getFormula();
        }
        if (formula == null) {
            Object value = cell.getValue();
            if (value != null && !StringUtils.isEmpty(value.toString())) {
                if (cell.getValue() instanceof BigDecimal) {
                    if (BigDecimal.ZERO.compareTo((BigDecimal) cell.getValue()) != 0) {
                        formula = String.format("%.2f", cell.getValue());
                    }
                } else {
                    formula = cell.getValue().toString();
                }
            }
        }

        return formula == null ? null : formula.toString();
    }

    /**
     * When the change flag is set without a user formula, the cell's formula is not used and the
     * result is null unless the user object holds one.
     */
    public static String getCellOriginalFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        if (formula == null) {
            // 除了解析成公式、用户主动修改的单元格的值，其他都要进行浮动
            if (cell.getUserObject(CELL_CHANGE_FLAG)==null || Objects.nonNull(cell.getUserObject(USER_FORMULA))) {
                formula = cell.getFormula();
            }
        }

        return formula == null ? null : formula.toString();
    }

    /**
     * Returns null when "fo" is set, because the formula rather than the value will be floated.
     */
    public static Object getCellOriginalValue(Cell cell, String formulaType) {
        // 有公式的话，因为要浮动公式，所以值不需要处理
        if (cell.getUserObject(ORIGINAL_FORMULA) != null) {
            return null;
        }

        Object value = cell.getUserObject(formulaType);
        if (value == null) {
            // 除了解析成公式、用户主动修改的单元格的值，其他都要进行浮动
            if (cell.getUserObject(CELL_CHANGE_FLAG)==null || Objects.nonNull(cell.getUserObject(USER_FORMULA))) {
                value = cell.getValue();
            }
        }

        return value;
    }

    /**
     * Unlike getCellFormula, there is no fallback to the cell value.
     */
    public static String getRealCellFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        if (formula == null) {
            formula = cell.getFormula();
        }
        return formula == null ? null : formula.toString();
    }
}
