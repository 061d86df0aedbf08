package kd.fi.bcm.business.dimension.helper;

import java.util.Date;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 初始期间: the period an organisation comes into the group in (its initial addition takes effect).
 */
public class InitPeriodServiceHelper {

    private InitPeriodServiceHelper() {
    }

    /** Whether the organisation's initial addition takes effect within the period of the year. */
    public static boolean isInitPeriod(long modelId, long orgId, long scenarioId, String yearNum, long periodId) {
        // The middle and right dates are taken as the period's first and last day. The check below
        // includes both days.
        Triple<Date, Date, Date> dates = PeriodUtils.getPeiodStartEndAndYearStartDate(yearNum, periodId);
        // One row per business change record of the organisation.
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "bizchangerds.changetype ct,bizchangerds.bizeffdate eff",
                new QFilter[] {new QFilter("id", QCP.equals, orgId), new QFilter("model", QCP.equals, modelId)})) {
            Date eff = row.getDate("eff");
            // Any initial-addition record that takes effect within the period is enough. Records
            // without an effective date never count.
            if (OrgBizChangeTypeEnum.initNewlyAdded.getValue().equals(row.getString("ct")) && eff != null
                    && !eff.before(dates.getMiddle()) && !eff.after(dates.getRight())) {
                return true;
            }
        }
        return false;
    }
}
