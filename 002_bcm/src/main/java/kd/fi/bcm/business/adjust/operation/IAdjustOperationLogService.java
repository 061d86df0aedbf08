package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Writes the operation log of an adjustment operation run on one year and period.
 */
public interface IAdjustOperationLogService {

    long getYear();

    long getPeriod();

    /**
     * One log line for the run, e.g. "FY2024 M01 提交：共3条，成功2条，失败1条。", written for the
     * adjustment entity (bcm_rptadjust).
     *
     * @param result the result of the run; its success ids are the entries that succeeded
     * @param modelId the model
     * @param pkids all entries the run was asked to handle
     * @param opName the name of the operation
     */
    default void writeOperationLog(OperationResult result, Long modelId, List<Long> pkids, String opName) {
        int total = pkids == null ? 0 : pkids.size();
        // Success ids are counted once each. For example, 3 asked with success ids [5, 5, 7] gives
        // 2 succeeded and 1 failed.
        int success = (int) result.getSuccessPkIds().stream().distinct().count();
        // A year or period of 0 leaves that part of the text blank.
        String fyNum = getYear() == 0L ? "" : MemberReader.findFyMemberById(modelId, getYear()).getNumber();
        String periodNum = getPeriod() == 0L ? "" : MemberReader.findPeriodMemberById(modelId, getPeriod()).getNumber();
        // Math.max keeps the failed count at 0 or more when successes outnumber the ids asked, or
        // when the id list is null.
        String desc = String.format(ResManager.loadKDString("%1$s %2$s %3$s：共%4$s条，成功%5$s条，失败%6$s条。",
                        "IAdjustOperationLogService_0", "fi-bcm-business", new Object[0]),
                fyNum, periodNum, opName, total, success, Math.max(0, total - success));
        OperationLogUtil.writeOperationLog(opName, desc, modelId, "bcm_rptadjust");
    }
}
