package kd.fi.bcm.service;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.dispatch.CslService2Dispatcher;
import kd.fi.bcm.business.allinone.dispatch.CslServiceDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McContributionDispatcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.msservice.param.MergeControlParam;

/**
 * The consolidation service (CslService) a business-rule script starts with runConsolidate: the
 * request (a MergeControlParam as JSON) names the model and the organization, year, period and
 * scenario, and the organization is merged as a one-key merge with its own progress record. With
 * calcAll every organization below it is calculated and merged first, otherwise the organization
 * alone is merged from its children's data; check and elim turn the reconciliation and the
 * elimination entries of the merge on. A run that ends failed raises its log.
 */
public class CslServiceImpl {

    /**
     * The model, the four dimension members and calcAll come from the request. check and elim only
     * switch steps off when false.
     */
    public void cslCalculateFormBizrule(String paramJson) {
        MergeControlParam param = readParam(paramJson);
        SimpleItem model = SimpleItem.newOne(param.getModel().p1, param.getModel().p2);
        // Entity, Year, Period and Scenario must all be in the request, or member() raises a
        // missing-dimension message.
        SimpleItem org = member(param, PresetConstant.ENTITY_DIM);
        SimpleItem fy = member(param, PresetConstant.FY_DIM);
        SimpleItem period = member(param, PresetConstant.PERIOD_DIM);
        SimpleItem scenario = member(param, PresetConstant.SCENE_DIM);
        // another merge running over an overlapping part of the tree stops this one
        List<MessageInfo> running = MergeProgressHelper.checkOnProcessing(model.getId(), org.getId(), scenario.getId(), fy.getId(),
                period.getId()).getMessageList();
        // Only the first message is raised. No progress record has been written yet.
        if (!running.isEmpty()) {
            throw new KDBizException(running.get(0).getMessage());
        }
        FixedItem fixedItem = FixedItem.newOne(model, scenario, fy, period);
        // The progress record is saved before dispatch. Its id ties the run's cache and the final
        // status check to this request.
        DynamicObject progress = MergeControlService.getInstance().saveProgressInfo(fixedItem, org.getId(),
                MergeTaskTypeEnum.OneKeyMerge.getCode(), true, param.isCalcAll());
        long progressId = progress.getLong("id");
        ExecuteContext ctx = new ExecuteContext(model, org, fy, period, scenario, false);
        ctx.setEntryCtx(true);
        ctx.setEntryOrgId(org.getId());
        ctx.setProgressId(progressId);
        ctx.setUserId(RequestContext.get().getCurrUserId());
        ctx.setMergeAll(param.isCalcAll());
        // One elim flag switches all three kinds of elimination together.
        ctx.setSkipCheck(!param.isCheck());
        ctx.setSkipInvElim(!param.isElim());
        ctx.setSkipIntrElim(!param.isElim());
        ctx.setSkipCommPaperElim(!param.isElim());
        // calcAll also marks the run as consolidation and initialises its progress cache. The
        // model's isNewDispatcher setting picks the dispatcher.
        if (param.isCalcAll()) {
            ctx.setCsl(true);
            ProgressCacheHelper.initProcess(progressId);
            if (ConfigServiceHelper.getBoolParam(model.getId(), "isNewDispatcher")) {
                new CslService2Dispatcher().dispatchService(ctx);
            } else {
                new CslServiceDispatcher().dispatchService(ctx);
            }
        } else {
            new McContributionDispatcher().dispatchService(ctx);
        }
        // The outcome is read back from the progress row, not from the dispatcher. A missing row,
        // or any status other than FAIL, returns normally.
        DynamicObject result = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "fstatus,failedlog",
                new QFilter[] {new QFilter("id", "=", progressId)});
        if (result != null && ProgressStatusEnum.FAIL.getCode().equals(result.getString("fstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s合并失败：%2$s", "CslServiceImpl_1", "fi-bcm-service",
                    new Object[0]), org.getNumber(), result.getString("failedlog")));
        }
    }

    /** The request read back from its JSON: model and dimension members as (id, number) pairs. */
    @SuppressWarnings("unchecked")
    private static MergeControlParam readParam(String paramJson) {
        // The model entry is required; without it, reading p1 fails. Dimension keys are dimension
        // numbers. Absent flags pass null to setBooleanValue.
        Map<String, Object> json = JacksonUtils.fromJson(paramJson, Map.class);
        MergeControlParam param = new MergeControlParam();
        Map<String, Object> model = (Map<String, Object>) json.get("model");
        param.setModel(toLong(model.get("p1")), (String) model.get("p2"));
        Map<String, Map<String, Object>> dimensions = (Map<String, Map<String, Object>>) json.get("dimensions");
        if (dimensions != null) {
            dimensions.forEach((dim, member) -> param.addDimension(DimTypesEnum.getDimTypesEnumByNumber(dim), toLong(member.get("p1")),
                    (String) member.get("p2")));
        }
        param.setBooleanValue((Boolean) json.get("calcAll"), (Boolean) json.get("check"), (Boolean) json.get("elim"),
                (Boolean) json.get("recordShare"));
        return param;
    }

    private static Long toLong(Object value) {
        // Parsed JSON numbers may be Integer or Long; Number covers both.
        return value == null ? null : ((Number) value).longValue();
    }

    /**
     * Members are keyed by dimension number.
     */
    private static SimpleItem member(MergeControlParam param, String dimNumber) {
        Pair<Long, String> member = param.getDimensions().get(dimNumber);
        if (member == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并范围缺少维度%s的成员。", "CslServiceImpl_0", "fi-bcm-service",
                    new Object[0]), dimNumber));
        }
        return SimpleItem.newOne(member.p1, member.p2);
    }
}
