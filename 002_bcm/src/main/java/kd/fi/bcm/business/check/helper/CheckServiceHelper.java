package kd.fi.bcm.business.check.helper;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckService;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Runs the intercompany reconciliation of an organization and period within a merge.
 */
public class CheckServiceHelper {

    private static final Log log = LogFactory.getLog(CheckServiceHelper.class);

    private CheckServiceHelper() {
    }

    /**
     * Reconciles (and eliminates) for the organization in the currency (id 0 with a number names
     * it by number; an empty number checks each pair in its own currency), as a step of a merge.
     * Business failures are raised; other failures come back as an unsuccessful result.
     */
    public static CheckResult check(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period,
            Pair<Long, String> entity, Pair<Long, String> currency) {
        CheckParam param = new CheckParam(model, scene, year, period, entity, currency);
        param.put("checkExecuteType", "1");
        ICheckContext ctx = new CheckContext(param);
        try {
            new CheckService(ctx).execute();
            return new CheckResult(true, "");
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error("check error", e);
            return new CheckResult(false, ThrowableHelper.toString(e));
        }
    }
}
