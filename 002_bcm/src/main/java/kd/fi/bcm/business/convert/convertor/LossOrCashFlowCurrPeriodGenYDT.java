/*
 * Builds year-to-date amounts for profit, loss and cash-flow accounts from current-period amounts,
 * as a generator on top of the current-period account convertor. doQuery reads the current
 * period's rows and, unless the context is only checking, merges in the rows of the period before
 * it. getDimParams then stamps every row with the conversion year and period, so both sets of rows
 * feed cells of the current period. genEquations yields zero to two equations, chosen by gen_type
 * and the flow statuses in the context. generate and afterConvert run the parent's doConvert with
 * "isGenConvertor" set, then save the collected pairs with source S4; this class's own doConvert
 * returns an empty set, so the normal convert pass writes nothing.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.convert.IGenerator;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @description:利润亏损/现金流量由本期发生额生成本年累计
 */
public class LossOrCashFlowCurrPeriodGenYDT extends LossOrCashFlowAcctConvertor4CurrPeriod implements IGenerator {

    /**
     * 1 表示按原币流程状态生成， 2 表示按再评估流程状态生成，3 表示两种都需要执行，其他值不生成
     */
    private int gen_type = 1;

    /**
     * gen_type is read only by genEquations; any value other than 1, 2 or 3 yields no equations,
     * so nothing is generated.
     */
    public LossOrCashFlowCurrPeriodGenYDT(ICvtContext ctx, int gen_type) {
        super(ctx);
        this.gen_type = gen_type;
    }

    @Override
    protected String[] getExchangeTypeFilter() {
        // Both CurrentPeriod and YTD rows are queried, because the equations read current amounts
        // and cumulative amounts.
        return new String[]{"CurrentPeriod", "YTD"};
    }

    @Override
    protected String[] handleAuditTrailFilter() {
        //需要看到所有数据,不过滤
        return null;
    }

    protected boolean willGoRunCvtInfluence() {
        return true;
    }

    @Override
    public Set<String> doConvert() {
        // Left empty so that the ordinary conversion step does no work; the real pass is
        // super.doConvert, called from generate or afterConvert.
        return new HashSet<>(0);
    }

    /**
     * 生成转换需要查上期本年累计数据
     */
    @Override
    protected IMDResultSet doQuery() {
        // Cast to MDResultSet because merger is called on it below.
        MDResultSet currentPeriodResult = (MDResultSet)super.doQuery();
        //校验时不需要获取上期数据
        if (_ctx.isConvert4Checking()) {
            return currentPeriodResult;
        }
        // A fresh builder from the same filters, whose year and period are then moved to the
        // preceding period, which may lie in the previous year.
        SQLBuilder sql = buildSQL(true);
        String[] lasePeriod = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelVo().number, _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number, true);
        // If either the year or the period of the preceding period is blank, only the
        // current-period rows are returned.
        if (StringUtils.isBlank(lasePeriod[0]) || StringUtils.isBlank(lasePeriod[1])) {
            return currentPeriodResult;
        }
        sql.replaceOrAddFilter(DimTypesEnum.YEAR.getNumber(), lasePeriod[0]);
        sql.replaceOrAddFilter(DimTypesEnum.PERIOD.getNumber(), lasePeriod[1]);
        // The previous-period query runs only when checkHasAcctFilter accepts the builder;
        // otherwise an empty result is merged.
        IMDResultSet yearBeginToCurrPeriodResult = checkHasAcctFilter(sql) ? OlapServiceHelper.queryData(sql) : new MDResultSet();
        currentPeriodResult.merger(yearBeginToCurrPeriodResult);
        return currentPeriodResult;
    }

    @Override
    protected SQLBuilder buildSQL(boolean isIncludeNull) {
        SQLBuilder sql = super.buildSQL(isIncludeNull);
        // Both queries in doQuery go through this override, so dynamic data is excluded from each.
        sql.setExcludeDynaData(true);
        return sql;
    }

    @Override
    protected String[] getDimParams(Row row) {
        String[] data = super.getDimParams(row);
        // Year and period are overwritten with the conversion target. A row read from the
        // preceding period therefore addresses the same cell as a current row, and the two can be
        // combined in one equation.
        int yearIndex = _metadata.getColIndex(SysDimensionEnum.Year.getNumber());
        int periodIndex = _metadata.getColIndex(SysDimensionEnum.Period.getNumber());
        data[yearIndex] = _ctx.getCvtYearVo().number;
        data[periodIndex] = _ctx.getCvtPeriodVo().number;
        return data;
    }


    @Override
    public Set<String> afterConvert() {
        // The flag stays true for the whole of super.doConvert and is cleared only after the save.
        _ctx.put("isGenConvertor", true);
        this.errorMsgs.addAll(super.doConvert());
        // Called with (true, true) here, while generate calls it with (true, false).
        resetGenData2Null(true, true);
        this.saveCvtValues2CubeDb(saveValPairs, OlapSourceEnum.S4);
        _ctx.put("isGenConvertor", false);
        return errorMsgs;
    }

    @Override
    protected String[] getFixDims() {
        List<String> fixDimList = new ArrayList<>(Arrays.asList(super.getFixDims()));
        // Currency is dropped from the fixed dimensions, matching addFixedDimensionNew, which
        // leaves Currency out when saving.
        fixDimList.remove("Currency");
        String[] fixDimArray = fixDimList.toArray(new String[0]);
        return fixDimArray;
    }

    @Override
    protected void addFixedDimensionNew(OlapSaveBuilder save) {
        //当生成时，不需要设置币种维度
        _ctx.getFixDim2MembNumber().forEach((dimNumber, memberNumber) -> {
            if (!"Currency".equals(dimNumber)) {
                save.addFixedDimension(dimNumber, memberNumber);
            }
        });
    }

    @Override
    protected boolean willGoBizConvertLogic() {
        return true;
    }

    @Override
    protected void addSaveValPair(Pair<String[], Object> p) {
        // Pairs are only collected here; generate and afterConvert write them in a single save,
        // and generate uses them to report whether anything was produced.
        saveValPairs.add(p);
    }

    @Override
    protected String[] getProcessFilters() {
        // Only the leaf members under the process dimension root become filters; if there are no
        // leaves, null is returned.
        IDNumberTreeNode processMemberNode = MemberReader.findProcessMemberByNum(this._ctx.getModelVo().number,
                PresetConstant.PROCESS_DIM);
        List<IDNumberTreeNode> allChildren = processMemberNode.getAllChildren();

        List<String> leafProcessFilter = new ArrayList<>(10);
        for (IDNumberTreeNode child : allChildren) {//查询流程成员所有子级
            if (child.isLeaf()) {//获取末级成员
                leafProcessFilter.add(child.getNumber());
            }
        }
        if (leafProcessFilter.size() > 0) {
            return leafProcessFilter.toArray(new String[0]);
        }
        return null;
    }

    @Override
    protected boolean isGenerateLogic() {
        return true;
    }

    @Override
    protected List<CvtEquation> genEquations(String[] params) {
        List<CvtEquation> equations = new ArrayList<>(2);
        // Case 1 adds the original-currency equation when the EC flow is submitted. Case 2 adds
        // the revaluation equation when the PC flow is not submitted. Case 3 tests both checks
        // independently. For example, with both flows submitted, case 3 yields only the
        // original-currency equation.
        switch (gen_type) {
            case 1:
                //原币流程已提交才生成数据
                if (this._ctx.checkECFlowStatusIsSubmit()) {
                    equations.add(genEquationByGenType(params, false));
                }
                break;
            case 2:
                //再评估流程未提交才生成数据
                if (!this._ctx.checkPcFlowStatusIsSubmit()) {
                    equations.add(genEquationByGenType(params, true));
                }
                break;
            case 3:
                //两种流程分别判断，满足的都生成
                if (this._ctx.checkECFlowStatusIsSubmit()) {
                    equations.add(genEquationByGenType(params, false));
                }
                if (!this._ctx.checkPcFlowStatusIsSubmit()) {
                    equations.add(genEquationByGenType(params, true));
                }
                break;
            default:
                break;
        }
        return equations;
    }

    /**
     * 根据生成类型来生成本年累计原币/再评估金额的公式：
     * 第一期：
     * → 值 = 本期发生金额
     * 非第一期：
     * → 值 = 上期本年累计金额 + 本期发生金额
     */
    private CvtEquation genEquationByGenType(String[] params, boolean isCvt) {
        // isCvt selects the revaluation factors on both sides; false selects the original-currency
        // factors.
        CvtFactor leftEquation = CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PeriodYDTCvtAmount : CvtFactorEnum.PeriodYDTAmount, params);//本期本年累计原币金额/本年再评估累计金额
        CvtFactorExpress rightEquation = null;
        // Example: in the first period a current amount of 30 gives a year-to-date amount of 30.
        // Later, a previous year-to-date amount of 100 plus a current amount of 30 gives 130.
        if (PeriodUtils.isFirstPeriod(_ctx.getModelVo().number, _ctx.getCvtPeriodVo().number)) {//第一期
            rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PeriodCurrPeriodCvtAmount : CvtFactorEnum.PeriodCurrPeriodAmount, params));//当期原币/再评估金额
        } else {
            rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PreYDTCvtAmount : CvtFactorEnum.PreYDTAmount, params));//上期本年累计原币/再评估金额
            rightEquation.add(CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PeriodCurrPeriodCvtAmount : CvtFactorEnum.PeriodCurrPeriodAmount, params));//当期原币/再评估金额
        }
        return new CvtEquation(leftEquation, rightEquation);
    }

    @Override
    public boolean generate() {
        _ctx.put("isGenConvertor", true);
        super.doConvert();
        resetGenData2Null(true, false);
        this.saveCvtValues2CubeDb(saveValPairs, OlapSourceEnum.S4);
        _ctx.put("isGenConvertor", false);
        // Returns true only when at least one value pair was collected during the pass.
        return !saveValPairs.isEmpty();
    }
}
