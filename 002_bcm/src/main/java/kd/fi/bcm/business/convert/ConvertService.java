/*
 * Concrete conversion service. Before conversion, it clears previously converted values by running
 * a cube script that sets matching scenario cells to null within scopes taken from the context.
 * After conversion, it can generate the difference table when the CM049 diff-convert switch is on.
 * It then runs the business rules for the process and, for a full conversion, records the
 * conversion status. Collected conversion errors are only logged.
 */
package kd.fi.bcm.business.convert;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * description: 执行所有的折算相关服务
 */
public class ConvertService extends AbstractConvertService {

    public ConvertService(ICvtContext ctx) {
        super(ctx);
    }

    /**
     * Called only on the base-convert path, once, before any convertor runs.
     */
    @Override
    protected void beforeConvert() {
        //折算计算前清空历史数据
        clearCvtData();
    }


    protected void clearCvtData() {
        //折算币为空或与源币相同时不清理
        if (ctx.getCvtCurrencyVo().number == null || ctx.getCvtCurrencyVo().number.equals(ctx.getSrcCurrencyVo().number))
            return;
        // The script assigns null to the scenario's cells. Every dimension scope added below
        // narrows which cells are cleared.
        RunScriptBuilder run = new RunScriptBuilder(ctx.getModelVo().number);
        run.setSourceEnum(OlapSourceEnum.T1);
        run.appendV(new PairList()
                .addPair(PresetConstant.SCENE_DIM, ctx.getScenarioVo().number));
        run.appendEqualSign();
        run.appendStr("null");
        run.endRunExpress();
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, ctx.getCvtCurrencyVo().number);
        // The process "Rpt" is cleared as "IRpt"; any other process is used as is.
        run.addDimensionScope(PresetConstant.PROCESS_DIM, Objects.equals(ctx.getProcess(), "Rpt") ? "IRpt" : ctx.getProcess());
        run.addDimensionScope(PresetConstant.ENTITY_DIM, ctx.getCvtOrgVo().number);
        run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCvtYearVo().number);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCvtPeriodVo().number);
        // 不参与折算的科目不用清

        BaseData baseData = ctx.getBaseData();
        // For organizations without auto-convert, clearing is limited to accounts that take part
        // in exchange. If that set is empty, no account scope is added and all accounts inside the
        // other scopes are cleared.
        boolean isautoconvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, ctx.getCvtOrgVo());
        if (!isautoconvert) {
            Set<String> accounts = getValidAccount();
            if (accounts.size() > 0)
                run.addDimensionScope(PresetConstant.ACCOUNT_DIM, accounts.toArray(new String[0]));
        }

        // Context scopes are added except for dimensions already scoped above. The audit-trial
        // dimension is added only when the context has no convert audit trial set.
        Iterator<Pair<String, String[]>> iterator = ctx.getScopes().iterator();
        iterator.forEachRemaining(e -> {
            if (willBeAddDimensionScope(e.p1))  {
                run.addDimensionScope(e.p1, e.p2);
            }
        });
        //处理折算中清理底稿数据的口径问题，用户勾选几个口径才清理几个口径数据
        Pair<String, String[]> changeType = (Pair<String, String[]>) ctx.get("scopes_" + PresetConstant.CHANGETYPE_DIM);
        String[] changetypes = changeType == null ? new String[0] : changeType.p2;
        Set<String> changeSet = Sets.newHashSet();
        if(changetypes != null && changetypes.length > 0){
            for(String ct: ctx.getExchangeTypeFilter()){
                for(String c : changetypes){
                    if(ct.equals(c)){
                        changeSet.add(ct);
                        break;
                    }
                }
            }
        }
        if(changeSet.isEmpty()) {
            changeSet.addAll(Sets.newHashSet(ctx.getExchangeTypeFilter()));
        }
        // The change-type scope is added only if the model has that dimension.
        if (MemberReader.isExistChangeTypeDimension(ctx.getModelVo().number))
            run.addDimensionScope(PresetConstant.CHANGETYPE_DIM, changeSet.toArray(new String[0]));
        run.runScript();
    }

    /**
     * Loaded once per model under a global cache key. Each call wraps the cached collection in a
     * new HashSet, so callers may change their copy.
     */
    private Set<String> getValidAccount() {
        Long modelId = ctx.getModelVo().id;
        return new HashSet<>((Collection<? extends String>) GlobalCacheServiceHelper.getOrLoadNode("clearCvtAcct#" + modelId, () -> {
            QFilter qfilter = new QFilter("model", "=", modelId);
            // Only stored or unshared accounts whose exchange setting is not NONE are kept.
            qfilter.and("storagetype", "in", new String[]{
                    StorageTypeEnum.STORAGE.getOIndex(),
                    StorageTypeEnum.UNSHARE.getOIndex()});
            qfilter.and("exchange", "!=", ExchangeEnum.NONE.index);
            DynamicObjectCollection accounts = QueryServiceHelper.query("bcm_accountmembertree", "number", new QFilter[]{qfilter});
            Set<String> accountList = new HashSet<>(accounts.size());
            accounts.forEach(m -> accountList.add(m.getString("number")));
            return accountList;
        }));
    }

    /**
     * Dimensions already given a fixed scope in clearCvtData, so context scopes for them are
     * skipped.
     */
    public static final Set<String> canAddDimensionScopeDimSet = Sets.newHashSet(PresetConstant.ENTITY_DIM,
            PresetConstant.FY_DIM,
            PresetConstant.PERIOD_DIM,
            PresetConstant.SCENE_DIM,
            PresetConstant.CURRENCY_DIM,
            PresetConstant.CHANGETYPE_DIM,
            PresetConstant.PROCESS_DIM,
            PresetConstant.AUDITTRIAL_DIM
    );

    /**
     * True for dimensions outside the set. The audit-trial dimension also passes when no convert
     * audit trial is set.
     */
    protected boolean willBeAddDimensionScope(String dim) {
        return !canAddDimensionScopeDimSet.contains(dim)
                || (dim.equals(PresetConstant.AUDITTRIAL_DIM) && ctx.getConvertAudittrial() == null);
    }

    @Override
    protected void afterConvert() {
        // 生成差额表、差额表单体调整
        boolean willDiffConvert = ConfigServiceHelper.getBoolChildParam(ctx.getModelVo().id,
                "CM049", ChildConfigEnum.DIFFCONVERT.getBusinesstypevalue());
        if (willDiffConvert) {
            new ConvertDifferenceHandle(ctx).generate();
            log.info(String.format(ResManager.loadKDString("组织[%s]执行完折算差。", "AbstractConvertService_1", "fi-bcm-business", new Object[]{}), ctx.getCvtOrgVo().number));

        }

        String processNum = Objects.equals(ctx.getProcess(), "Rpt") ? "IRpt" : ctx.getProcess();
        // "Rpt" runs all rule types for IRpt and RAdj. Any other process runs only its own
        // adjustment rules.
        if ("Rpt".equals(ctx.getProcess())) {
            getBizRuleExecuteService().executeRule(Arrays.asList("IRpt",
                            "RAdj"),
                    ctx.getCvtCurrencyVo().number, BizRuleExecuteTypeEnum.ALL);
            log.info(String.format(ResManager.loadKDString("组织[%s]执行完业务规则。", "AbstractConvertService_2", "fi-bcm-business", new Object[]{}), ctx.getCvtOrgVo().number));
        } else {
            getBizRuleExecuteService().executeRule(Collections.singletonList(processNum), ctx.getCvtCurrencyVo().number, BizRuleExecuteTypeEnum.ADJEJE_ONLY);
        }

        // 折算完成回写折算状态为已折算,且没有局部币种
        if (ctx.isConvertAll())
            ConvertServiceHelper.updateConvertStatus(ctx.getModelVo().number, ctx.getScenarioVo().number, ctx.getCvtYearVo().number, ctx.getCvtPeriodVo().number,
                    ctx.getCvtOrgVo().number, ctx.getSrcCurrencyVo().number, ctx.getProcess(), ctx.getCvtCurrencyVo().number);
    }


    @Override
    protected void handleExceptions(Set<String> errorMsgs) {
        // Only logs the messages; the set is not changed and nothing is thrown.
        if (!errorMsgs.isEmpty()) {
            log.error("折算找不到的汇率详情--->" + ToStringHelper.deepToString(errorMsgs));
        }
    }


}
