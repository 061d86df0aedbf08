/*
 * For one model, this background task calls AdjustCheckServiceHelper.updateOlapOrgNumUpStatus once
 * for each combination of the year, scenario and period ids passed in params, and reports
 * percentage progress after each call. When the loop finishes, it clears the entity caches of
 * bcm_rptadjust and bcm_rptadjustdata so later reads see the updated rows. An exception thrown
 * inside the try block is caught and logged. It is then reported back through feedbackCustomdata
 * as a map with success and message entries.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 系统后台任务：更新调整单组织层级数字编码
 */
public class AdjustOlapOrgUpGradleTask extends AbstractTask {

    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(AdjustOlapOrgUpGradleTask.class);
    private static final String LOADING_MESSAGE = "dealing...";

    /**
     * 消息
     *
     * @return MessageHandler
     */
    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    /**
     * 执行
     *
     * @param requestContext 请求上下文
     * @param params         参数
     * @throws KDException 异常
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Reports zero progress before any work starts, so the caller sees the task as running
        // even if the parameter check below finds nothing to do.
        this.feedbackProgress( 0, LOADING_MESSAGE, null);
        if (isStop()) {
            stop();
        }
        String message = null;
        Boolean success = Boolean.TRUE;
        try {
            if (isStop()) {
                stop();
            }
            // The casts expect params to hold a Long under modelId and Long collections under the
            // three id keys, and a value of another type makes the cast throw. That happens inside
            // the try block, so it is reported as a failure.
            Long modelId = (Long) params.get("modelId");
            Collection<Long> yearIds = (Collection<Long>) params.get("yearIds");
            Collection<Long> periodIds = (Collection<Long>) params.get("periodIds");
            Collection<Long> scenarioIds = (Collection<Long>) params.get("scenarioIds");
            // If any of the three collections is empty, the loop and the cache clearing are both
            // skipped, and the task still reports success with a null message.
            if (!CollectionUtils.isEmpty(yearIds) && !CollectionUtils.isEmpty(periodIds) && !CollectionUtils.isEmpty(scenarioIds)) {
                // Progress is computed from the number of combinations. For example, 2 years, 2
                // scenarios and 3 periods give 12 calls, and after the third call progress is 3 *
                // 100 / 12 = 25.
                int totalSize = yearIds.size() * periodIds.size() * scenarioIds.size();
                int ac = 0;
                for (Long yearId : yearIds) {
                    for (Long scenarioId : scenarioIds) {
                        for (Long periodId : periodIds) {
                            ac++;
                            AdjustCheckServiceHelper.updateOlapOrgNumUpStatus(modelId, scenarioId, yearId, periodId);
                            this.feedbackProgress( ac * 100 / totalSize, LOADING_MESSAGE, null);
                        }
                    }
                }
                // Cache clearing happens only after every combination has been processed. If a
                // call throws partway through, the caches are left as they were.
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
            }
        } catch (Exception e) {
            message = ThrowableHelper.toString(e);
            success = Boolean.FALSE;
            logger.error(e);
        }
        // The result map is sent in both the success and the failure case. On success, message
        // stays null.
        final Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("message", message);
        this.feedbackCustomdata(result);

    }
}
