/*
 * Deletes records of the bcm_error_log entity that were created more than two months before now
 * and whose biztype is one of the two descriptions returned by
 * AdjustCheckServiceHelper.getBackDesc and getAuditDesc.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;

/**
 * 系统后台任务：清理两个月前业务类型为<code>调整复核</code>和<code>调整审核</code>的log数据
 */
public class AdjustOlapLogClearTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        LocalDateTime localDateTime = LocalDateTime.now().minusMonths(2);
        // The cutoff is local time converted through the system default zone, and the comparison
        // is strictly less-than, so a record created exactly at the cutoff is kept.
        QFilter qFilter = new QFilter("createtime", "<", Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()));
        qFilter.and("biztype", "in", Arrays.asList(AdjustCheckServiceHelper.getBackDesc(), AdjustCheckServiceHelper.getAuditDesc()));
        DeleteServiceHelper.delete("bcm_error_log", qFilter.toArray());

    }
}
