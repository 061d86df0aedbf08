/*
 * Counts the months between a start point and an end point for each formula. Parameters 0 and 1
 * give the start year and period, and parameters 2 and 3 give the end year and period. Each year
 * and period comes from a keyword resolved against the context's current year or period, or from a
 * model@field value in the formula row's model data. Both points become the first day of their
 * month, and the whole months between them are filled back. Any blank part, or any exception,
 * leaves the result at 0.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.PnFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.lang3.StringUtils;

/**
 * 期数
 */
public class PnCalculate extends AbstractCalculate<PnFormula> {

    /**
     * Period used for the startPeriod keyword, that is, the first month.
     */
    public static final String DEFAULT_START_PERIOD = "01";

    @Override
    protected void execCalculate(List<PnFormula> formulas) {
        formulas.forEach(formula -> {
            /**
             * 间距多少月
             */
            long result = 0;
            try {
                ParamList paramList = formula.getParamList();
                String rowKey = FormulaUtils.getRowKey(paramList);
                // 公式执行的年份节点
                String startYear = getYearNode(paramList.get(0), rowKey);
                String endYear = getYearNode(paramList.get(2), rowKey);
                //起始期间
                String startPeriod = getPeriodNode(paramList.get(1), rowKey);
                // 当前期间
                String endPeriod = getPeriodNode(paramList.get(3), rowKey);
                if (StringUtils.isNotBlank(startYear)
                        && StringUtils.isNotBlank(endYear)
                        && StringUtils.isNotBlank(startPeriod)
                        && StringUtils.isNotBlank(endPeriod)) {
                    // Counts whole months and is negative when the end is earlier. For example,
                    // 2022 period 11 to 2023 period 02 becomes 2022-11-01 to 2023-02-01, which is
                    // 3.
                    result = ChronoUnit.MONTHS.between(getTemporalTime(startYear, startPeriod),
                            getTemporalTime(endYear, endPeriod));
                }
            } catch (Exception e) {
                // Failures such as a non-numeric period are logged, and the formula still receives
                // 0.
                log.error("期数公式计算异常，参数：" + formula.getParamList(), e);
            }
            formula.fillBack(result);
        });

    }

    private Temporal getTemporalTime(String year, String period) {
        // The period is parsed as an integer and padded to two digits, so "1" and "01" both give
        // January.
        return LocalDate.parse(String.format("%s-%02d-01", year, Integer.parseInt(period)));
    }

    private String getYearNode(ParamItem param, String rowKey) {
        if (param == null) {
            return null;
        }
        String paramItem = param.toString();
        if ("currentYear".equals(paramItem) || "startYear".equals(paramItem)) {
            // Both keywords resolve to the context year's member number without its FY prefix, so
            // FY2023 gives 2023.
            return StringUtils.substring(MemberReader.findFyMemberById(_ctx.getCubeNumber(), _ctx.getYearId()).getNumber(), "FY".length());
        }
        // 指定的节点
        if (paramItem.contains("@")) {
            // AR_INTR_M@FY
            String[] split = paramItem.split("@");
            String model = split[0];
            String dim = split[1];
            Map<String, Object> syIntrRow = FormulaUtils.getModelData(_ctx, rowKey, model);
            // 会计年
            Object syStr = syIntrRow.getOrDefault(dim, "");
            if (syStr != null) {
                /**
                 * 表累期末会计年可能被删除，被删除的query不到数据节点，所以要拓展删除的节点的取值：
                 * 1要取展示用(如果有再拼)
                 * 2.FY+号切割取掉
                 * **/
                IDNumberTreeNode node = MemberReader.findFyMemberByNum(_ctx.getCubeNumber(), syStr.toString());
                if (IDNumberTreeNode.NotFoundTreeNode != node) {
                    return node.getNumber().substring("FY".length());
                }
                // When no member matches, the raw value minus its first two characters is used.
                return StringUtils.substring(syStr.toString(), "FY".length());
            }
        }
        return null;
    }

    private String getPeriodNode(ParamItem param, String rowKey) {
        if (param == null) {
            // Returns an empty string, not null; isNotBlank rejects both alike.
            return "";
        }
        String paramItem = param.toString();
        if ("currentPeriod".equals(paramItem)) {
            // The period member's expmonth property gives the month number.
            Object property = MemberReader.findPeriodMemberById(_ctx.getCubeNumber(), _ctx.getPeriodId()).getProperty("expmonth");
            return property.toString();
        }
        if ("startPeriod".equals(paramItem)) {
            return DEFAULT_START_PERIOD;
        }
        // 指定的节点
        if (paramItem.contains("@")) {
            // AR_INTR_M@PERIOD
            String[] split = paramItem.split("@");
            String model = split[0];
            String dim = split[1];
            Map<String, Object> syIntrRow = FormulaUtils.getModelData(_ctx, rowKey, model);
            // 会计期
            Object syStr = syIntrRow.getOrDefault(dim, "");
            if (syStr != null) {
                IDNumberTreeNode node = MemberReader.findPeriodMemberByNum(_ctx.getCubeNumber(), syStr.toString());
                if (IDNumberTreeNode.NotFoundTreeNode != node) {
                    return node.getProperty("expmonth").toString();
                }
                // Without a member match the first three characters are dropped, so a raw M_M05
                // yields 05.
                return StringUtils.substring(syStr.toString(), "M_M".length());
            }
        }
        return "";
    }

    @Override
    protected void initFormula() {

    }
}
