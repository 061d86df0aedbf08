/*
 * Background task that generates elimination spread entries for selected investment elimination
 * sheets. It deserializes a FixedItem and the sheet list from the job parameters, runs
 * InvElimSpreadGenerateService and forwards its progress to the task feedback. For sheets whose
 * template succeeded, it reloads them, switches storage status to hand status and saves them.
 * Success ids, processed count and messages are always returned as custom data, including when an
 * exception occurs.
 */
package kd.fi.bcm.business.invest.taskjob;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * @desc 计划任务 任务生成分录
 */
public class InvElimSpreadGenerateJobHandler extends AbstractTask {

    protected static final Log LOG = LogFactory.getLog(InvElimSpreadGenerateJobHandler.class);

    /**
     * The values under these keys are strings that ObjectSerialUtil.deSerializedBytes turns back
     * into objects.
     */
    public static final String PARAM_FIXED_ITEM = "spreadGenerateParam";
    public static final String SHEET_LIST = "sheetList";
    public static final String BACK = "generateSpreadBack";
    /**
     * Keys of the result map passed to feedbackCustomdata.
     */
    public static final String SUCCESS = "success";
    public static final String DEAL_COUNT = "dealCount";
    public static final String MESSAGE = "message";

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            feedbackProgress(0, ResManager.loadKDString("开始执行任务", "InvElimSpreadGenerateJobHandler_1", "fi-bcm-business", new Object[0]), null);
            FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes((String) map.get(PARAM_FIXED_ITEM));
            List<DynamicObject> selectedSheets = (List<DynamicObject>) ObjectSerialUtil.deSerializedBytes((String) map.get(SHEET_LIST));

            long modelId = fixedItem.getModelId();
            long scenarioId = fixedItem.getScenarioId();
            long fyId = fixedItem.getFyId();
            long periodId = fixedItem.getPeriodId();
            long orgId = fixedItem.getOrgId();

            InvElimSpreadGenerateService elimCreateService = new InvElimSpreadGenerateService(modelId, scenarioId, fyId, periodId, orgId, selectedSheets);
            // Each description and progress value from the service is reported straight back to
            // the task.
            elimCreateService.setObserver((desc, progress) -> feedbackProgress(progress, desc, null));
            Tuple<Integer, Set<Long>, String> generate = elimCreateService.generate();
            // The ids returned here are matched against each sheet's template.id, not the sheet
            // id.
            Set<Long> successIds = generate.p2;
            if (!successIds.isEmpty()) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_invlimsheetentity");
                // Several selected sheets may share an id, so distinct keeps each sheet from being
                // loaded twice.
                DynamicObject[] load = BusinessDataServiceHelper.load(selectedSheets.stream().filter(dy -> successIds.contains(dy.getLong("template.id"))).map(dy -> dy.getLong("id")).distinct().toArray(), dataEntityType);
                // Only sheets whose "from" is the storage status are changed; sheets in other
                // statuses are saved unchanged.
                Arrays.stream(load).filter(dy -> SheetStatusEnum.STORAGE.status().equals(dy.getString("from"))).forEach(dy -> dy.set("from", SheetStatusEnum.HAND.status()));
                SaveServiceHelper.save(dataEntityType, load);
            }

            int dealCount = generate.p1;
            Set<String> errMsg = elimCreateService.getErrMsg();
            if (successIds.isEmpty()) {
            }
            if (CollectionUtil.isEmpty(errMsg)) {
            }

            HashMap<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, successIds);
            result.put(DEAL_COUNT, dealCount);
            result.put(MESSAGE, errMsg);
            feedbackCustomdata(result);
        } catch (Exception e) {
            // On any failure the caller still receives a result: an empty success set, a count of
            // 0 and the exception message.
            LOG.error(ResManager.loadKDString("生成分录失败。", "InvElimSpreadGenerateJobHandler_2", "fi-bcm-business", new Object[0]), e);
            HashMap<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, Sets.newHashSet());
            result.put(DEAL_COUNT, 0);
            result.put(MESSAGE, Sets.newHashSet(e.getMessage()));
            feedbackCustomdata(result);
        }

    }
}
