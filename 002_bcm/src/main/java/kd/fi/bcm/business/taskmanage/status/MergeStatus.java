/*
 * Drives the task status of merge operations: show returns a display label, finish submits or
 * archives, and cancel backs out a submission or cancels archiving. It handles three operation
 * types, EC submit, PC submit and archive, and passes every other type to AbstractStatus. State
 * comes from getMergeData, which batch-loads merge data for the context's organizations and can
 * cache it per thread, then keeps the entry for the context entity. Every finish and cancel path
 * first runs checkPeriodStatus, and a non-null result stops it there. Otherwise the call goes to
 * MergeControlService, and the returned box carries a Boolean success flag as its data.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;

import org.apache.commons.collections4.CollectionUtils;

public class MergeStatus extends AbstractStatus {

    /**
     * Shared service instance used for label lookup, archive and stage operations.
     */
    private final MergeControlService mergeService = MergeControlService.getInstance();
    /**
     * Prefix for ThreadCache keys; the full key appends the org id set's string form, e.g.
     * "MergeStatus.[101, 102]".
     */
    private static final String CACHEKEY_PRE = MergeStatus.class.getSimpleName() + ".";

    public MergeStatus(StatusContext statusContext) {
        super(statusContext);
    }

    @Override
    public Object show() {
        Object result = null;
        switch (statusContext.getRelaOperEnum()) {
            case MergeEcSubmit:{
                // The label is the inherited prefix followed by the EC flow name.
                result = showPrefix() + mergeEcSubmit();
                break;
            }
            case MergePcSubmit:{
                result = showPrefix() + mergePcSubmit();
                break;
            }
            case MergeArchive:{
                result = showPrefix() + mergeArchive();
                break;
            }
            default:
                result = super.show();
                break;
        }
        return result;
    }

    @Override
    public ResultBox finish() {
        ResultBox result = null;
        switch (statusContext.getRelaOperEnum()) {
            // EC and PC submissions share one path; the enum value decides which flow is read and
            // the "EC"/"PC" flag sent to the service.
            case MergeEcSubmit: case MergePcSubmit:{
                result = submmit(statusContext.getRelaOperEnum());
                break;
            }
            case MergeArchive:{
                result = archive();
                break;
            }
            default:
                result = super.finish();
                break;
        }
        return result;
    }

    @Override
    public ResultBox cancel() {
        ResultBox result = null;
        switch (statusContext.getRelaOperEnum()) {
            case MergeEcSubmit: case MergePcSubmit:{
                result = back(statusContext.getRelaOperEnum());
                break;
            }
            case MergeArchive:{
                result = cancelArchive();
                break;
            }
            default:
                result = super.cancel();
                break;
        }
        return result;
    }

    private Object mergeEcSubmit(){
        MergeData mergeData = getMergeData();
        McStatus mcStatus = mergeData.getMergeStatus();
        // The final true asks for the EC flow name with EC data; mergePcSubmit passes false with
        // PC data.
        return mergeService.getFlowName(getOrgNode(), mcStatus.getFlow().getStatus(), mergeData.getEcData(), true);
    }

    private Object mergePcSubmit(){
        MergeData mergeData = getMergeData();
        McStatus mcStatus = mergeData.getMergeStatus();
        return mergeService.getFlowName(getOrgNode(), mcStatus.getPcFlow().getStatus(), mergeData.getPcData(), false);
    }

    private Object mergeArchive(){
        return getArchiveName(getMcStatus().getArchive().getStatus());
    }

    private McStatus getMcStatus() {
        McStatus mcStatus = getMergeData().getMergeStatus();
        return mcStatus;
    }

    private Map<Long, MergeData> getMergeData(Set<Long> orgIds) {
        Map<Long, MergeData> mcDataMap = MergeStatusService.getInstance().batchGetMcData(statusContext.getModelId(),
            statusContext.getScenarioMemberId(), statusContext.getYearMemberId(), statusContext.getPeriodMemberId(),
            orgIds);
        return mcDataMap;
    }

    /**
     * Loads merge data for every org in the context in one batch and returns only the entry keyed
     * by the context entity, or null if the batch has none for it.
     */
    private MergeData getMergeData() {
        Set<Long> orgIds = statusContext.getOrgIds();
        // With no orgs given, the context entity alone is queried; the add writes into the set the
        // context returned.
        if (CollectionUtils.isEmpty(orgIds)) {
            orgIds.add(statusContext.getEntityMemberId());
        }
        Map<Long, MergeData> mcDataMap;
        if (statusContext.isCache()) {
            // When caching is on, repeated calls in one thread with the same org set reuse one
            // batch load instead of querying again.
            mcDataMap = (Map<Long, MergeData>) ThreadCache.get(CACHEKEY_PRE + orgIds, () -> getMergeData(orgIds));
        } else {
            mcDataMap = getMergeData(orgIds);
        }
        MergeData mergeData = mcDataMap.get(statusContext.getEntityMemberId());
        return mergeData;
    }

    private IDNumberTreeNode getOrgNode(){
        return MemberReader.findEntityMemberById(statusContext.getModelId(), statusContext.getEntityMemberId());
    }

    private String getArchiveName(String status) {
        // Status "D" maps to the localized archived label, and any other value, null included,
        // maps to the not-archived label.
        return Objects.equals("D", status) ? ResManager.loadKDString("已归档", "MergeStatus_0", "fi-bcm-business", new Object[0])
            : ResManager.loadKDString("未归档", "MergeStatus_1", "fi-bcm-business", new Object[0]);
    }

    private ResultBox archive() {
        ResultBox result = checkPeriodStatus();
        if (null != result) return result;
        McStatus mcStatus = getMergeData().getMergeStatus();
        // Already archived: report success at once so finishing twice never calls the service
        // twice.
        if (Objects.equals("D", mcStatus.getArchive().getStatus())){
            return getSuccessResult();
        }
        result = mergeService.archive(statusContext.getFixedItem());
        // The Boolean data mirrors the service's own success flag, matching the Boolean data set
        // by the other paths.
        result.setData(result.isSuccess());
        return result;
    }

    private ResultBox cancelArchive(){
        ResultBox result = checkPeriodStatus();
        if (null != result) return result;
        McStatus mcStatus = getMergeData().getMergeStatus();
        // Cancelling is only sent to the service when the status is "D"; otherwise it is a
        // successful no-op.
        if (!Objects.equals("D", mcStatus.getArchive().getStatus())){
            return getSuccessResult();
        }
        result = mergeService.cancelArchive(statusContext.getFixedItem());
        result.setData(result.isSuccess());
        return result;
    }

    private ResultBox submmit(TaskRelaOperEnum operEnum){
        ResultBox result = checkPeriodStatus();
        if (null != result) return result;
        McStatus mcStatus = getMergeData().getMergeStatus();
        // MergeEcSubmit reads the EC flow status; MergePcSubmit reads the PC flow.
        McStatus.Status status = operEnum == TaskRelaOperEnum.MergeEcSubmit ? mcStatus.getFlow(): mcStatus.getPcFlow();
        // An archived record, or a flow already at "C", skips the commit and reports success.
        if (Objects.equals("D", mcStatus.getArchive().getStatus()) || Objects.equals("C", status.getStatus())) {
            return getSuccessResult();
        }
        result = mergeService.stageOp(statusContext.getFixedItem(), getMergeStepOpDataMap(StageOpTypeEnum.COMMIT, operEnum));
        // A NONE_TASK message in the result is counted as success even if the box itself is not
        // marked successful.
        if (containMsg(result, MergeMessage.NONE_TASK)){
            result.setData(Boolean.TRUE);
        } else {
            result.setData(result.isSuccess());
        }
        return result;
    }
    /**
     * Unlike submmit, no archive or flow status check is made; after the period check the BACK
     * operation always goes to the service.
     */
    private ResultBox back(TaskRelaOperEnum operEnum){
        ResultBox result = checkPeriodStatus();
        if (null != result) return result;
        result = mergeService.stageOp(statusContext.getFixedItem(), getMergeStepOpDataMap(StageOpTypeEnum.BACK, operEnum));
        if (containMsg(result, MergeMessage.NONE_TASK)){
            result.setData(Boolean.TRUE);
        } else {
            result.setData(result.isSuccess());
        }
        return result;
    }

    /**
     * Builds the parameter map for a stage operation: no specific step, empty opinion, includeson
     * "1", the operation code, the EC/PC flag and no forced commit.
     */
    private Map<String, Object> getMergeStepOpDataMap(StageOpTypeEnum stageOpTypeEnum, TaskRelaOperEnum operEnum) {
        if (null == stageOpTypeEnum) {
            return Collections.emptyMap();
        }
        // Any value other than MergeEcSubmit, including a null enum, yields "PC".
        String isEc = operEnum == TaskRelaOperEnum.MergeEcSubmit ? "EC" : "PC";
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("stepid", null);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", stageOpTypeEnum.getCode());
        resultMap.put("isEc", isEc);
        resultMap.put("forcecommit", Boolean.FALSE);
        return resultMap;
    }

    private boolean containMsg(ResultBox result, MergeMessage mergeMessage) {
        boolean flag = false;
        // The message template has its "%s" placeholders removed and is matched as a substring of
        // each returned message; the first hit stops the loop.
        String msg = mergeMessage.getText().replaceAll("%s", "");
        for (MessageInfo info : result.getMessageList()) {
            if (info.getMessage().contains(msg)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Returns null when the check passes or when parameter CM012 is off; callers treat only a
     * non-null box as a failure.
     */
    private ResultBox checkPeriodStatus() {
        //期间管理的校验，如果开启这个参数则走校验
        ResultBox resultBox = null;
        Long modelId = statusContext.getModelId();
        if (ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            String orgNumber = statusContext.getFixedItem().getEntityNum();
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber,
                    statusContext.getScenarioMemberId(),
                    statusContext.getYearMemberId(),
                    statusContext.getPeriodMemberId(), "datastatus")) {
                resultBox = ResultBox.of();
                resultBox.setData(Boolean.FALSE);
                resultBox.add(ResManager.loadKDString("当前组织数据期间已关闭或未开启，请前往“期间管理”开启。", "MergeStatus_2", "fi-bcm-business", new Object[0]));
            }
        }
        return resultBox;
    }

}
