/*
 * Drives one currency-conversion run for a context and returns the error messages it collects.
 * Nothing happens if the period is closed or the report flow is already submitted. When conversion
 * applies, the model has a change-type dimension and a rate exists from source to target currency,
 * the subclass's beforeConvert runs first if the CM049 base-convert switch is on. Each convertor
 * in the chain then runs, and the accumulated cell values are saved to the cube. The convertors'
 * post-processing follows, and then the subclass's afterConvert and handleExceptions hooks.
 * Otherwise, for plain organizations, only the IRpt and RAdj business rules are run.
 */
package kd.fi.bcm.business.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.convert.convertor.ConvertorFactory;
import kd.fi.bcm.business.convert.convertor.IConvertor;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * description: 类的定位是做折算全流程相关的控制, 不应出现具体折算业务的代码
 */
public abstract class AbstractConvertService implements IConvertService {


    /**
     * Shared with subclasses, which read their scopes and currencies from it. The convertor chain
     * is also built from it.
     */
    protected ICvtContext ctx;

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    /**
     * Built once in the constructor. Its order decides the order in which convertors run and
     * post-process.
     */
    private List<IConvertor> chain;

    /**
     * Created on first use by getBizRuleExecuteService and reused afterwards.
     */
    private BizRuleExecuteService bizRuleSrv;


    public AbstractConvertService(ICvtContext ctx) {
        this.ctx = ctx;
        this.chain = ConvertorFactory.genConvertorChain(ctx);//生成折算器链条
    }

    @Override
    public Set<String> convert() {
        // A set, so the same message reported by several convertors appears once.
        final Set<String> errorMsgs = new HashSet<>(16);
        // Both early returns give back an empty set and only log the reason.
        if (!ctx.checkPeriodStatusIsOpen()) { // 期间没启用
            String msg = String.format(ResManager.loadKDString("组织[%s]期间关闭,折算不执行。", "AbstractConvertService_3", "fi-bcm-business", new Object[]{}), ctx.getCvtOrgVo().number);
            log.info(msg);
            return errorMsgs;
        } else if (ctx.checkPcFlowStatusIsSubmit()) { // 报告流程状态已经上报
            String msg = String.format(ResManager.loadKDString("组织[%s]折算币状态已提交,折算不执行。", "AbstractConvertService_4", "fi-bcm-business", new Object[]{}), ctx.getCvtOrgVo().number);
            log.info(msg);
            return errorMsgs;
        }
        //校验模型是否存在折算维度
        boolean existCTDimension = MemberReader.isExistChangeTypeDimension(ctx.getModelVo().id.longValue());
        // True when the organization's rate schema has no rate model for the source-to-target
        // currency pair.
        Boolean noRateCondition = whenCvtPathNoRate(ctx);

        // All three conditions are required. When the base-convert switch is off, afterConvert and
        // handleExceptions still run without any convertor having run.
        if (ctx.willBeConvert() && existCTDimension && (!noRateCondition)) {
            boolean willBaseConvert = ConfigServiceHelper.getBoolChildParam(ctx.getModelVo().id, "CM049", ChildConfigEnum.BASECONVERT.getBusinesstypevalue());
            if (willBaseConvert) {
                beforeConvert();

                // Each convertor's preparation runs immediately before its own conversion, not all
                // preparations first.
                chain.forEach(convertor -> {
                    //前置处理
                    convertor.beforeConvert();
                    //正式执行折算
                    errorMsgs.addAll(convertor.doConvert());
                });

                // Values gathered in the context by the whole chain are written in one save, after
                // every doConvert and before any convertor's afterConvert.
                saveCvtValues2CubeDb(ctx.getSaveValPairs());

                //后置处理
                chain.forEach(convertor -> errorMsgs.addAll(convertor.afterConvert()));

                log.info(String.format(ResManager.loadKDString("组织[%s]执行完标准折算。", "AbstractConvertService_0", "fi-bcm-business", new Object[]{}), ctx.getCvtOrgVo().number));
            }

            // 执行业务规则
            afterConvert();

            // Receives messages from both doConvert and the convertors' afterConvert.
            handleExceptions(errorMsgs);

            log.info(String.format(ResManager.loadKDString("组织[%s]执行完标准折算", "AbstractConvertService_0", "fi-bcm-business", new Object[]{}), ctx.getCvtOrgVo().number));
        } else if (!(ctx.isConvert4InvElim()) && !(ctx.isConvert4Checking()) && !(ctx.getCvtOrgVo().number.contains("_"))) {
            // 折算路径为空时只执行投资eje
            // 成员构建、合并组织折算、勾稽不触发业务规则执行
            // 环境币的合并组织折算也不需要
            getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), ctx.getCvtCurrencyVo().number);
            log.info(String.format(ResManager.loadKDString("组织[%s]执行完业务规则。", "AbstractConvertService_2", "fi-bcm-business", new Object[]{}), ctx.getCvtOrgVo().number));
        }

        return errorMsgs;
    }

    private Boolean whenCvtPathNoRate(ICvtContext ctx) {
        BaseData baseData = new BaseData(ctx.getModelVo(), ctx.getScenarioVo(), ctx.getCvtYearVo(),
                ctx.getCvtPeriodVo());
        RateSchema orgRate = ExchangeQueryHelper.getRateSchemaByOrg(baseData, ctx.getCvtOrgVo());
        RateModel rm = orgRate.getRateModelBySrcTgt(ctx.getSrcCurrencyVo().number, ctx.getCvtCurrencyVo().number);
        // Compared by identity with the empty sentinel, so only that exact instance counts as "no
        // rate".
        if (rm == RateModel.EMPTY_RATE_MODEL) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 持久化到CUBE库
     */
    private void saveCvtValues2CubeDb(List<Pair<String[], Object>> cvtValues) {
        // An empty list returns before any builder is created, so no save is attempted.
        if (cvtValues.isEmpty())
            return;
        OlapSaveBuilder save = new OlapSaveBuilder(ctx.getModelVo().number);
        save.setSourceEnum(OlapSourceEnum.T1);
        save.setNeedMonitorDataStatus(ctx.isNeedMonitorDataStatus()); //控制是否需要监控业务状态
        //除币种外的所有维度（本次折算选择要折算的所有维度，相当于SQL中的group by）
        save.setCrossDimensions(getFilterFields().toArray(new String[0]));
        //最小粒度成员币种维度
        save.setMeasures(ctx.getMeasures());
        //注意FixDimension：该集合的维度值最终会被放置维最后的 filter 中,不会抽取出来
        addfixedDimension(save);
        // The cells are attached only after the cross, measure and fixed dimensions are
        // configured.
        save.setCellSet(cvtValues);
        // save to cube
        save.doSave();
    }

    /**
     * Every fixed dimension-to-member pair of the context becomes a fixed dimension of the save.
     */
    private void addfixedDimension(OlapSaveBuilder save) {
        ctx.getFixDim2MembNumber().forEach((dimNumber, membNumber) -> save.addFixedDimension(dimNumber, membNumber));
    }

    /**
     * 获取所有需要过滤的 字段
     */
    protected List<String> getFilterFields() {
        //选择维度
        String[] allDimKeys = ctx.getSelectDimKes();
        // Selected dimensions minus the fixed ones. For example, selected [A, B, C] and fixed [C]
        // give [A, B]. removeAll drops every occurrence of a fixed key.
        List<String> filterDimKeys = new ArrayList<>(10);
        filterDimKeys.addAll(Arrays.asList(allDimKeys));
        filterDimKeys.removeAll(Arrays.asList(ctx.getFixDims()));
        return filterDimKeys;
    }

    /**
     * 处理异常
     *
     * @param errorMsgs the error msgs
     */
    protected abstract void handleExceptions(Set<String> errorMsgs);

    /**
     * 折算前要做的一些准备工作, 如:套数据清理等
     */
    protected abstract void beforeConvert();

    /**
     * 折算后要执行业务规则
     */
    protected abstract void afterConvert();

    /**
     * The rule service is bound to the model, organization, year, period and scenario of the
     * context at first call. When a template id exists, it is marked as coming from a report and
     * limited to that one template, parsed from its string form as a Long.
     */
    protected BizRuleExecuteService getBizRuleExecuteService() {
        if (this.bizRuleSrv == null) {
            ExecuteContext exeCtx = new ExecuteContext(SimpleItem.newOne(ctx.getModelVo()), SimpleItem.newOne(ctx.getCvtOrgVo()), SimpleItem.newOne(ctx.getCvtYearVo()), SimpleItem.newOne(ctx.getCvtPeriodVo()), SimpleItem.newOne(ctx.getScenarioVo()), false);

            if (ctx.getTemplateId() != null) {
                exeCtx.setFromRpt(true);
                exeCtx.setTempids(Collections.singletonList(Long.valueOf(ctx.getTemplateId().toString())));
            }
            this.bizRuleSrv = new BizRuleExecuteService(exeCtx);
        }
        return this.bizRuleSrv;
    }


}
