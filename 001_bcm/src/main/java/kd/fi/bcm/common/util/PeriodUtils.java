package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间工具：财年成员编码形如 FY2024，期间成员以生效月日、失效月日界定其在财年中的起止
 */
public class PeriodUtils {

    private PeriodUtils() {
    }

    /**
     * 期间在财年中的起止日期：[起始日, 截止日]
     */
    public static Date[] calcStartAndEndDate(long model, long year, long period) {
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", year).toArray());
        DynamicObject p = QueryServiceHelper.queryOne("bcm_periodmembertree", "effmonth,effday,expmonth,expday",
                new QFilter("id", "=", period).toArray());
        if (fy == null || p == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间不存在：财年%1$s，期间%2$s。", "PeriodUtils_0", "fi-bcm-common", new Object[0]), year, period));
        }
        int yearNum = Integer.parseInt(fy.getString("number").replaceAll("\\D", ""));
        return new Date[]{date(yearNum, p.getInt("effmonth"), p.getInt("effday")), date(yearNum, p.getInt("expmonth"), p.getInt("expday"))};
    }

    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }
}
