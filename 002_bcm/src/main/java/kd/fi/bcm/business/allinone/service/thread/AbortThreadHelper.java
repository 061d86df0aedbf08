package kd.fi.bcm.business.allinone.service.thread;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ProgressStatusEnum;

/**
 * Tells running merge threads whether their progress has been cancelled: a progress record set to
 * "terminating" or "terminated" stops the remaining organizations of that run.
 */
public class AbortThreadHelper {

    private AbortThreadHelper() {
    }

    /**
     * A progress id of 0 belongs to no progress record and is never aborted.
     */
    public static boolean isAbortMergerProcess(long progressId) {
        // Id 0 is answered without a query.
        if (progressId == 0L) {
            return false;
        }
        DynamicObject progress = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "id,fstatus",
                new QFilter[] {new QFilter("id", "=", progressId)});
        // A deleted progress record does not abort the run.
        if (progress == null) {
            return false;
        }
        // Both states count: termination requested and already terminated.
        return Arrays.asList(ProgressStatusEnum.TERMING.getCode(), ProgressStatusEnum.TERMINATION.getCode())
                .contains(progress.getString("fstatus"));
    }
}
