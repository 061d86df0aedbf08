/*
 * Derives current-period amounts for profit, loss and cash-flow accounts from year-to-date
 * amounts, as a generator on top of the year-to-date account convertor. doQuery reads the current
 * rows and, unless the context is only checking, merges in the preceding period's rows.
 * getDimParams rekeys all of these rows to the conversion year and period. genEquations chooses
 * equations by gen_type and flow status. generate and afterConvert run the parent's doConvert with
 * "isGenConvertor" set and save the collected pairs with source S4; the overridden doConvert
 * returns an empty set.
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
 * @description:利润亏损/现金流量由本年累计生成本期发生额
 */
public class LossOrCashFlowYDTGenCurrPeriod extends LossOrCashFlowAcctConvertor4YDT implements IGenerator {

    /**
     * 1 表示按原币流程状态生成， 2 表示按再评估流程状态生成，3 表示两种都需要执行，其他值不生成
     */
    private int gen_type = 1;

    /**
     * gen_type is read only by genEquations; any value outside 1 to 3 produces no equations.
     */
    public LossOrCashFlowYDTGenCurrPeriod(ICvtContext ctx, int gen_type) {
        super(ctx);
        this.gen_type = gen_type;
    }

    @Override
    protected String[] handleAuditTrailFilter() {//需要看到所有数据,不过滤
        return null;
    }

    @Override
    public Set<String> doConvert() {
        // Empty on purpose, so only generate and afterConvert, through super.doConvert, produce
        // values.
        return new HashSet<>(0);
    }

    /**
     * 生成转换需要查上期本年累计数据
     */
    @Override
    protected IMDResultSet doQuery() {
        // Cast to MDResultSet because the preceding period's rows are merged into it.
        MDResultSet currentPeriodResult = (MDResultSet) super.doQuery();
        //校验时不需要获取上期数据
        if (_ctx.isConvert4Checking()) {
            return currentPeriodResult;
        }
        SQLBuilder sql = buildSQL(true);
        // The preceding period can fall in the previous year; if either part comes back blank,
        // only the current rows are used.
        String[] lasePeriod = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelVo().number, _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number, true);
        if (StringUtils.isBlank(lasePeriod[0]) || StringUtils.isBlank(lasePeriod[1])) {
            return currentPeriodResult;
        }
        sql.replaceOrAddFilter(DimTypesEnum.YEAR.getNumber(), lasePeriod[0]);
        sql.replaceOrAddFilter(DimTypesEnum.PERIOD.getNumber(), lasePeriod[1]);
        // The builder is queried only if checkHasAcctFilter accepts it; otherwise an empty result
        // is merged, which changes nothing.
        IMDResultSet yearBeginToCurrPeriodResult = checkHasAcctFilter(sql) ? OlapServiceHelper.queryData(sql) : new MDResultSet();
        currentPeriodResult.merger(yearBeginToCurrPeriodResult);
        return currentPeriodResult;
    }

    @Override
    protected SQLBuilder buildSQL(boolean isIncludeNull) {
        SQLBuilder sql = super.buildSQL(isIncludeNull);
        // The same exclusion of dynamic data applies to both the current query and the
        // preceding-period query.
        sql.setExcludeDynaData(true);
        return sql;
    }

    @Override
    protected String[] getDimParams(Row row) {
        String[] data = super.getDimParams(row);
        // Rows from the preceding period are given the current year and period, so their
        // year-to-date values line up with the current cells.
        int yearIndex = _metadata.getColIndex(SysDimensionEnum.Year.getNumber());
        int periodIndex = _metadata.getColIndex(SysDimensionEnum.Period.getNumber());
        data[yearIndex] = _ctx.getCvtYearVo().number;
        data[periodIndex] = _ctx.getCvtPeriodVo().number;
        return data;
    }

    @Override
    public Set<String> afterConvert() {
        _ctx.put("isGenConvertor", true);
        this.errorMsgs.addAll(super.doConvert());
        // Called with (false, true) here, while generate calls it with (false, false).
        resetGenData2Null(false, true);
        this.saveCvtValues2CubeDb(saveValPairs, OlapSourceEnum.S4);
        _ctx.put("isGenConvertor", false);
        return errorMsgs;
    }

    @Override
    protected String[] getFixDims() {
        List<String> fixDimList = new ArrayList<>(Arrays.asList(super.getFixDims()));
        // Currency is not fixed when querying, and addFixedDimensionNew skips it when saving as
        // well.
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
    protected void addSaveValPair(Pair<String[], Object> p) {
        // Pairs accumulate in saveValPairs until the single save call in generate or afterConvert.
        saveValPairs.add(p);
    }

    @Override
    protected String[] getProcessFilters() {
        // The filters are the leaf members under the process dimension root; null is returned when
        // there are none.
        IDNumberTreeNode processMemberNode =
                MemberReader.findProcessMemberByNum(this._ctx.getModelVo().number, PresetConstant.PROCESS_DIM);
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
        // Case 1 depends on the EC flow being submitted and case 2 on the PC flow not being
        // submitted. Case 3 applies both tests, so it can yield two, one or no equations.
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
     * 根据生成类型来生成本期发生原币/再评估金额的公式：
     * 第一期：
     * → 值 = 本期本年累计金额
     * 非第一期：
     * → 值 = 本期本年累计金额 - 上期本年累计金额
     */
    private CvtEquation genEquationByGenType(String[] params, boolean isCvt) {
        // The left side is the current-period amount; isCvt switches every factor to its
        // revaluation variant.
        CvtFactor leftEquation = CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PeriodCurrPeriodCvtAmount : CvtFactorEnum.PeriodCurrPeriodAmount, params);//当期原币/再评估金额
        CvtFactorExpress rightEquation = null;
        // Example: in the first period a year-to-date amount of 130 gives a current amount of 130.
        // Later, 130 minus a previous year-to-date amount of 100 gives 30.
        if (PeriodUtils.isFirstPeriod(_ctx.getModelVo().number, _ctx.getCvtPeriodVo().number)) {//第一期
            rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PeriodYDTCvtAmount : CvtFactorEnum.PeriodYDTAmount, params));//当期本年原币/再评估金额
        } else {
            rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PeriodYDTCvtAmount : CvtFactorEnum.PeriodYDTAmount, params));//当期本年原币/再评估金额
            rightEquation.subtract(CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PreYDTCvtAmount : CvtFactorEnum.PreYDTAmount, params));//上期本年累计原币/再评估金额
        }
        return new CvtEquation(leftEquation, rightEquation);
    }

    @Override
    public boolean generate() {
        _ctx.put("isGenConvertor", true);
        super.doConvert();
        resetGenData2Null(false, false);
        this.saveCvtValues2CubeDb(saveValPairs, OlapSourceEnum.S4);
        _ctx.put("isGenConvertor", false);
        // True only if the pass collected at least one pair to save.
        return !saveValPairs.isEmpty();
    }
}
