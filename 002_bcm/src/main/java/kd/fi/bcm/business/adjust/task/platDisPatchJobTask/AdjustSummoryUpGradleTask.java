/*
 * For one model and the given scenario, year and period ids, this background task recomputes the
 * summary amounts in t_bcm_rptadjustdata as debit minus credit, both before and after conversion.
 * It also blanks the fdata and fspreadjson columns of the matching t_bcm_rptadjust rows. Both
 * updates run inside one block passed to PlatUtil.executeWithTXNew and share the same where
 * clause. After that, the entity caches of both adjustment entities are cleared. Failures are
 * caught, logged and returned through feedbackCustomdata as a success flag plus a message.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 系统后台任务：按借方减贷方给汇总数赋值，并清空调整单的数据和表格内容
 */
public class AdjustSummoryUpGradleTask extends AbstractTask {

    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(AdjustSummoryUpGradleTask.class);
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
        // Zero progress is reported before the parameters are checked. Unlike the organisation
        // upgrade task, no further progress is reported until the task ends.
        this.feedbackProgress(0, LOADING_MESSAGE, null);
        if (isStop()) {
            stop();
        }
        String message = null;
        Boolean success = Boolean.TRUE;
        try {
            if (isStop()) {
                stop();
            }
            Collection<Long> yearIds = (Collection<Long>) params.get("yearIds");
            Collection<Long> periodIds = (Collection<Long>) params.get("periodIds");
            Collection<Long> scenarioIds = (Collection<Long>) params.get("scenarioIds");
            // If any id collection is empty, no SQL runs and the task reports success with a null
            // message.
            if (!CollectionUtils.isEmpty(yearIds) && !CollectionUtils.isEmpty(periodIds) && !CollectionUtils.isEmpty(scenarioIds)) {
                // Both updates are issued inside the same block handed to executeWithTXNew, so
                // they share the one transaction that helper provides.
                PlatUtil.executeWithTXNew(tx -> {
                    // Each id list is turned into strings, with duplicates removed, and joined
                    // with commas. For example, scenario ids [5, 5, 7] become "fsceneid in (5,7)".
                    // modelId is inserted with its toString form, so a null modelId becomes the
                    // text null in the clause.
                    String whereStr = String
                            .format(" fmodelid = %s and fsceneid in (%s) and fyearid in (%s) and fperiodid in (%s) ",
                                    params.get("modelId"),
                                    String.join(",", scenarioIds.stream().map(Object::toString).distinct().toArray(String[]::new)),
                                    String.join(",", yearIds.stream().map(Object::toString).distinct().toArray(String[]::new)),
                                    String.join(",", periodIds.stream().map(Object::toString).distinct().toArray(String[]::new)));
                    // The two summary columns are overwritten from the stored debit and credit
                    // columns. For example, fdebit 100 and fcredit 30 set fsummoney to 70, and the
                    // same rule applies to the cvtbefore pair.
                    DB.execute(BCMConstant.DBROUTE, String.format("update t_bcm_rptadjustdata set fcvtbeforesummoney = fcvtbeforedebit - fcvtbeforecredit ,fsummoney = fdebit - fcredit where %s", whereStr));
                    // The stored data and spread JSON are set to a single space rather than to
                    // null.
                    DB.execute(BCMConstant.DBROUTE, String.format("update t_bcm_rptadjust set fdata = ' ',fspreadjson = ' ' where %s", whereStr));
                });
                // The caches are cleared after the transactional block returns, so later reads of
                // these entities reload the rows changed above.
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
            }
        } catch (Exception e) {
            // An exception from the SQL or the transaction helper ends up here, and its text
            // becomes the message returned to the caller.
            message = ThrowableHelper.toString(e);
            success = Boolean.FALSE;
            logger.error(e);
        }
        final Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("message", message);
        this.feedbackCustomdata(result);

    }
}
