package kd.fi.bcm.business.sql.util;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Filters of rows kept per year and period ("fy", "period").
 */
public class QCfilterUtils {

    private QCfilterUtils() {
    }

    /**
     * The filter on the year and period, or with type {@link PeriodTypeEnum#PRE} on the period
     * before them (the last period of the year before for the first period); a previous period that
     * does not exist matches nothing.
     */
    public static QFBuilder getFyAndPeriodFilter(String modelId, String yearId, String periodId, String type) {
        // Ids come as strings; a non-numeric one throws NumberFormatException.
        long fy = Long.parseLong(yearId);
        long period = Long.parseLong(periodId);
        // Any other type filters on the given year and period, and modelId is then never parsed.
        if (PeriodTypeEnum.PRE.getIndex().equals(type)) {
            long model = Long.parseLong(modelId);
            String modelNum = MemberReader.findModelNumberById(model);
            // pre holds the year number at 0 and the period number at 1.
            String[] pre = PeriodUtils.getLastPeriodIncludeYear(modelNum, MemberReader.findFyMemberById(model, fy).getNumber(),
                    MemberReader.findPeriodMemberById(model, period).getNumber(), false);
            // A missing year or period falls back to NotFoundTreeNode, so the filter gets its id
            // instead of failing on null.
            IDNumberTreeNode preFy = pre == null || pre[0] == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findFyMemberByNum(modelNum, pre[0]);
            IDNumberTreeNode prePeriod = pre == null || pre[1] == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findPeriodMemberByNum(modelNum, pre[1]);
            fy = preFy.getId();
            period = prePeriod.getId();
        }
        QFBuilder builder = new QFBuilder();
        builder.add("fy", "=", fy);
        builder.add("period", "=", period);
        return builder;
    }
}
