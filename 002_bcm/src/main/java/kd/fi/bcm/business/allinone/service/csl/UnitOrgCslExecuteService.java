/*
 * Runs the consolidation chain for a single organization node and records how long each step
 * takes. doExecuteService returns early when a successful calculation already exists and the run
 * is not forced. Otherwise it sums the children into SRPT, or runs the CSTE rule. Under a
 * distributed lock it generates adjustment and elimination entries one process group at a time. It
 * then rolls the children's process data up into the node's S-prefixed processes and writes IRpt
 * from SRPT, ADJT and EJET, or from CSTE. After that it runs the report rules and copies CWP text
 * to ATTotal. Every step reads the shared _ctx, orgNode and status from the base class. Most
 * generator steps catch their exceptions and pass them to collectLog, so the chain continues after
 * a failure.
 */
package kd.fi.bcm.business.allinone.service.csl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustBatchCreateCommonEntryOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.MultiDimAggCommandBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * 单体组织合并
 */
public class UnitOrgCslExecuteService extends AbstractCslExecuteService {

    /**
     * Timing logger for the whole run. startWatch opens it at the start of doExecuteService and
     * infoEnd closes it there; WatchLoggerUtil.logTime times each individual step.
     */
    protected WatchLogger unitOrgLog = BcmLogFactory.getWatchLogInstance(UnitOrgCslExecuteService.class);

    /**
     * The node handed to the base class is the organization every step below reads through
     * orgNode.
     */
    public UnitOrgCslExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    /**
     * Step order matters: doSum fills SRPT, doElim creates the ADJ/EJE-family entries,
     * doJournalContribution rolls those process members up into S-processes, and doCsl then
     * combines them into IRpt. Later steps only read what the earlier ones wrote.
     */
    @Override
    protected void doExecuteService() {
        unitOrgLog.startWatch();
        // A successful earlier calculation ends the run here unless the context forces execution.
        // In that case even the extension-dimension, convert and contribution steps are skipped.
        if (!_ctx.isForceExec() && status.getCalculate().isSuccess()) {
            return;
        }
        // The consolidation chain up to generateDataOfCurrPeriodOrYDT runs only when the flow
        // status needs it and needUpdateCalStatus agrees. When either is false, control goes
        // straight to the extension-dimension step.
        if (status.getFlow().isNeeded() && needUpdateCalStatus()) {
            WatchLoggerUtil.logTime(unitOrgLog, this::doSum,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]执行计算报表汇耗时", "UnitOrgCslExecuteService_22", "fi-bcm-business"), orgNode.getNumber()));
            Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
            // The lock key is built from the model, scenario, year, period and organization
            // numbers and then encoded. Two runs for the same combination therefore contend for
            // the same lock, while different organizations or periods do not block each other.
            String encryptKey = encrypt.ecode(String.format("/UnitOrgCslExecuteService/%s/%s/%s/%s/%s", _ctx.getModel().getNumber(), _ctx.getScenario().getNumber(), _ctx.getFy().getNumber(), _ctx.getPeriod().getNumber(), orgNode.getNumber()));
            try (DLock lock = DLock.create(encryptKey)) {
                // If tryLock does not succeed within the limit passed here, doElim is silently
                // skipped for this run. The remaining steps below still execute.
                if (lock.tryLock(36000)) {
                    try {
                        WatchLoggerUtil.logTime(unitOrgLog, this::doElim,
                                String.format(ResManager.loadKDString("智能合并：组织[%s]生成调整抵销分录耗时", "UnitOrgCslExecuteService_23", "fi-bcm-business"), orgNode.getNumber()));
                    } finally {
                        // Unlocking in finally releases the lock even when doElim throws. The
                        // try-with-resources block then closes the lock object as well.
                        lock.unlock();
                    }
                }
            }
            // Runs after doElim so that the ADJ, CADJ, EJE and CCADJ entries just generated are
            // present when this step rolls them up into SADJ, SEJE and the related processes.
            WatchLoggerUtil.logTime(unitOrgLog, this::doJournalContribution,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]计算分录贡献耗时", "UnitOrgCslExecuteService_24", "fi-bcm-business"), orgNode.getNumber()));
            WatchLoggerUtil.logTime(unitOrgLog, this::doDAdjAndDeje,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]过程DADJ和DEJE调整抵销耗时", "UnitOrgCslExecuteService_25", "fi-bcm-business"), orgNode.getNumber()));
            // doCsl reads SRPT, ADJT and EJET (or CSTE), so it must follow doSum and
            // doJournalContribution.
            WatchLoggerUtil.logTime(unitOrgLog, this::doCsl,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]计算出合并报表耗时", "UnitOrgCslExecuteService_26", "fi-bcm-business"), orgNode.getNumber()));
            WatchLoggerUtil.logTime(unitOrgLog, this::doExecuteCsRptRule,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]执行合并报表规则耗时", "UnitOrgCslExecuteService_27", "fi-bcm-business"), orgNode.getNumber()));
            WatchLoggerUtil.logTime(unitOrgLog, this::dealCwpText,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]执行删除CWP的数据耗时", "UnitOrgCslExecuteService_28", "fi-bcm-business"), orgNode.getNumber()));
            WatchLoggerUtil.logTime(unitOrgLog, this::generateDataOfCurrPeriodOrYDT,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]执行默认币倒挤耗时", "UnitOrgCslExecuteService_29", "fi-bcm-business"), orgNode.getNumber()));
        }
        //拓展维数据处理
        WatchLoggerUtil.logTime(unitOrgLog, this::doExtDimensionDataConvert,
                String.format(ResManager.loadKDString("智能合并：组织[%s]执行拓展维汇总耗时", "UnitOrgCslExecuteService_30", "fi-bcm-business"), orgNode.getNumber()));

        // Currency conversion is skipped when the context is an entry context.
        if (!_ctx.isEntryCtx()) {
            WatchLoggerUtil.logTime(unitOrgLog, this::doConvert,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]执行折算耗时", "UnitOrgCslExecuteService_31", "fi-bcm-business"), orgNode.getNumber()));
        }
        long modelId = (long) _ctx.getModel().getId();
        boolean isContribution = ConfigServiceHelper.getBoolParam(modelId, "isContribution");
        // Contribution rules run only when the model's isContribution parameter is on and the node
        // is not marked to skip merging.
        if (isContribution && !orgNode.isSkipMerge()) {
            WatchLoggerUtil.logTime(unitOrgLog, this::executeAdjAndElimBizRule,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]执行调整抵销规则耗时", "UnitOrgCslExecuteService_32", "fi-bcm-business"), orgNode.getNumber()));
        }
        unitOrgLog.infoEnd(String.format(ResManager.loadKDString("智能合并：组织[%s]执行[doExecuteService]总耗时", "UnitOrgCslExecuteService_17", "fi-bcm-business"), orgNode.getNumber()));
    }

    /**
     * 数据范围
     */
    @Override
    protected ScopeBuilder genRunScriptScope() {
        // Year, period and scenario are fixed to the context values. The currency is the node's
        // consolidation currency when the context is a consolidation run, and its EC otherwise.
        // When the run comes from a report, every dimension in the temporary scope is added with
        // all of its member numbers.
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? orgNode.getCslCurrency() : orgNode.getEC());
        if (_ctx.isFromRpt()) {
            for (String k : _ctx.getTmpscope().keySet()) {
                ss.addDimensionScope(k, _ctx.getTmpscope().get(k).toArray(new String[0]));
            }
        }
        return ss;
    }

    /**
     * Handles three cases. A CSTE node runs the CSTE business rule on its EC, unless the run comes
     * from a report or a merge sum. A node with children to aggregate posts a sum command. A node
     * without such children has its SRPT cleared.
     */
    protected void doSum() {
        if (orgNode.getMergeType() == MergeDataSourceEnum.CSTE) {
            if (!_ctx.isFromRpt() && !_ctx.isMergeSum()) {
                executeBizRule("CSTE", orgNode.getEC());
            }
        } else {
            // Only the children that are not excluded from the aggregation operator count here. An
            // empty array means there is nothing to sum into SRPT.
            String[] childrenNums = orgNode.getNoSkipAggOprtChildrenNums();
            if (childrenNums.length > 0) {
                executeSumCommand();
            } else {
                // Builds one "SRPT of this entity = null" expression, limited to the full scope
                // filters and the C1 source. A node without summable children therefore keeps no
                // SRPT value from an earlier run.
                RunScriptBuilder runs = new RunScriptBuilder(_ctx.getModel().getNumber());
                List<String> processes = new ArrayList<>(6);
                processes.add("SRPT");
                processes.forEach(p -> buildEqualsNullRunScript(runs, p));
                getFullScopeInfo().getFilters().forEach(f -> runs.addDimensionScope(f.getName(), f.getValues().toArray(new String[]{})));
                runs.setSourceEnum(OlapSourceEnum.C1);
                runs.runScript();
            }
        }
    }

    /**
     * CSTE nodes contribute no journal data. For other nodes, a node with summable children gets
     * one equation per S-process, each filled from the matching child process. A node without such
     * children has every S-process cleared instead.
     */
    protected void doJournalContribution() {
        if (orgNode.getMergeType() == MergeDataSourceEnum.CSTE) {
            return;
        }
        String[] childrenNums = orgNode.getNoSkipAggOprtChildrenNums();
        if (childrenNums.length > 0) {
            // The equations are concatenated into a single script and executed once. Each builder
            // ends its equation with ';', so the concatenation stays valid.
            StringBuilder script = new StringBuilder();
            script.append(buildEliminationScript());
            script.append(buildAdjustScript());

            //智能合并补齐：SCADJ和SCCADJ
            script.append(buildSCADJScript());
            script.append(buildSCCADJScript());
            executeTheRunScript(script.toString());
        } else {
            RunScriptBuilder runs = new RunScriptBuilder(_ctx.getModel().getNumber());
            List<String> processes = new ArrayList<>(6);
            // The processes cleared here mirror the equations in buildEliminationScript. A CM02
            // model has the single SEJE, while other models have the five split elimination
            // processes. SADJ, SCADJ and SCCADJ are always added.
            if (DimensionServiceHelper.isCM02Model(_ctx.getModel().getId())) {
                processes.add("SEJE");
            } else {
                processes.add("SECF");
                processes.add("SEIC");
                processes.add("SEIT");
                processes.add("SEOE");
                processes.add("SEOther");
            }
            processes.add("SADJ");

            //智能合并补齐：SCADJ和SCCADJ
            processes.add("SCADJ");
            processes.add("SCCADJ");

            processes.forEach(p -> buildEqualsNullRunScript(runs, p));
            getFullScopeInfo().getFilters().forEach(f -> runs.addDimensionScope(f.getName(), f.getValues().toArray(new String[]{})));
            runs.setSourceEnum(OlapSourceEnum.C1);
            runs.runScript();
        }
    }

    /**
     * The consolidated report is written only through the IRpt equation built by buildCslScript.
     */
    protected void doCsl() {
        doCslRpt();
    }

    /**
     * 获取智能合并的所需计算抵销的过程
     *
     * @param modelId 模型
     */
    private List<List<String>> getUnitProcessForMerge(long modelId) {
        // Returns ordered groups, and doElim handles each group as one unit. For a CM02 model the
        // groups are [ADJ], [CADJ], [EJE], [CCADJ]. For other models the third group becomes [EJE,
        // EICA, EIT, EOE, ECF, EOther], so there are still four groups.
        List<List<String>> elimProcess = new ArrayList<>(16);
        elimProcess.add(Collections.singletonList("ADJ"));
        elimProcess.add(Collections.singletonList("CADJ"));
        //CM02
        if (DimensionServiceHelper.isCM02Model(modelId)) {
            elimProcess.add(Collections.singletonList("EJE"));
            //CM01
        } else {
            // EJE must stay first in this group: doGenInnerTransaction takes processes.get(0) as
            // the process it generates for, and the EJE test in doElim relies on this group
            // containing it.
            elimProcess.add(Arrays.asList("EJE", "EICA", "EIT", "EOE", "ECF", "EOther"));
        }
        elimProcess.add(Collections.singletonList("CCADJ"));
        return elimProcess;
    }

    /**
     * 单体合并，过程DADJ和DEJE的调整抵销
     */
    private List<List<String>> getUnitDADJAndDEJEProcesses() {
        // DADJ and DEJE each form their own group, so doDAdjAndDeje handles them one after the
        // other.
        List<List<String>> DADJAndDEJEProcess = new ArrayList<>(16);
        DADJAndDEJEProcess.add(Collections.singletonList("DADJ"));
        DADJAndDEJEProcess.add(Collections.singletonList("DEJE"));

        return DADJAndDEJEProcess;
    }

    /**
     * calculateRpt runs first, and the internal-trade paper is generated once before the loop.
     * Each process group then passes through the same numbered steps in order. The generator steps
     * catch and collect their own exceptions, so a failure in one group does not stop the later
     * groups.
     */
    private void doElim() {
        calculateRpt();
        // 是否跳过内部交易
        if (!_ctx.isSkipIntrElim()) {
            WatchLoggerUtil.logTime(unitOrgLog, this::doGenIntrElim,
                    String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%s]生成内部交易底稿耗时", "UnitOrgCslExecuteService_33", "fi-bcm-business"), orgNode.getNumber()));
        }
        long modelId = (long) _ctx.getModel().getId();
        // 所有子节点与父节点的关系
        PairList<Long, String> pair = orgNode.getMergeChildrenRelaWithParentPair();
        // 一、获取要计算抵销的过程
        List<List<String>> elimProcess = getUnitProcessForMerge(modelId);
        // 二、执行计算抵销公式
        elimProcess.forEach(p -> {
            // 1、组织变动业务数据处理
            WatchLoggerUtil.logTime(unitOrgLog, () -> InvChangeHandleServiceHelper.handleAfterMerge(_ctx,p),
                    String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]过程%2$s组织变动数据处理耗时", "UnitOrgCslExecuteService_34", "fi-bcm-business"), orgNode.getNumber(), p));
            // 2、生成公共业务底稿
            if (!_ctx.isSkipCommPaperElim()) {
                WatchLoggerUtil.logTime(unitOrgLog, () -> doGenCommonPaperTmp(1, p),
                        String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]过程%2$s通用分录耗时", "UnitOrgCslExecuteService_35", "fi-bcm-business"), orgNode.getNumber(), p));
            }
            // 3、执行对账
            if (p.contains("EJE")) {
                if (!_ctx.isSkipCheck()) {
                    WatchLoggerUtil.logTime(unitOrgLog, this::doChecking,
                            String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]过程%2$s对账耗时", "UnitOrgCslExecuteService_36", "fi-bcm-business"), orgNode.getNumber(), p));
                }
            }
            // 4、生成内部交易分录
            if (!_ctx.isSkipIntrElim()) {
                WatchLoggerUtil.logTime(unitOrgLog, () -> doGenInnerTransaction(p),
                        String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]过程%2$s内部交易生成分录耗时", "UnitOrgCslExecuteService_37", "fi-bcm-business"), orgNode.getNumber(), p));
            }
            // 5、生成权益抵销分录
            if (!_ctx.isSkipInvElim()) {
                // 5.1、生成权益老底稿分录
                WatchLoggerUtil.logTime(unitOrgLog, () -> doGenInvElim(1, p),
                        String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]过程%2$s权益老底稿生成分录耗时", "UnitOrgCslExecuteService_38", "fi-bcm-business"), orgNode.getNumber(), p));

                // 5.2、生成权益底稿数据
                WatchLoggerUtil.logTime(unitOrgLog, () -> doGenInvSheet(p),
                        String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]过程%2$s权益底稿数据生成耗时", "UnitOrgCslExecuteService_39", "fi-bcm-business"), orgNode.getNumber(), p));

                // 5.3、生成权益底稿分录
                WatchLoggerUtil.logTime(unitOrgLog, () -> doGenInvSheetElim(p),
                        String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]过程%2$s权益底稿分录生成耗时", "UnitOrgCslExecuteService_40", "fi-bcm-business"), orgNode.getNumber(), p));
            }
            // 6、执行规则
            if (p.contains("ADJ") || p.contains("CADJ") || p.contains("EJE") || p.contains("CCADJ")) {
                // The EJE aggregation runs only for non-CM02 models, where EJE shares its group
                // with the split elimination processes. It runs before the rules execute on that
                // group.
                if (p.contains("EJE") && !DimensionServiceHelper.isCM02Model((long) _ctx.getModel().getId())) {
                    // 6.1、执行抵销聚合
                    WatchLoggerUtil.logTime(unitOrgLog, this::doCalcEJE,
                            String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]执行抵销聚合耗时", "UnitOrgCslExecuteService_42", "fi-bcm-business"), orgNode.getNumber()));
                }
                // 6.2、执行规则
                WatchLoggerUtil.logTime(unitOrgLog, () -> executeMultiOrgBizRule(p, orgNode.getEC(), pair),
                        String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]过程%2$s执行规则耗时", "UnitOrgCslExecuteService_41", "fi-bcm-business"), orgNode.getNumber(), p));
            }
        });

    }

    /**
     * 单体合并，过程DADJ和DEJE的调整抵销
     */
    private void doDAdjAndDeje() {
        // Unlike doElim, these groups have no lock, checking, internal-trade or investment steps.
        // Their rules are skipped when the run comes from a report or a merge sum.
        List<List<String>> dadjAndDejeProcesses = getUnitDADJAndDEJEProcesses();
        dadjAndDejeProcesses.forEach(p -> {
            // 1、组织变动业务数据处理
            InvChangeHandleServiceHelper.handleAfterMerge(_ctx, p);
            // 2、生成公共业务底稿
            if (!_ctx.isSkipCommPaperElim()) {
                doGenCommonPaperTmp(1, p);
            }
            // 3、执行规则
            if (!_ctx.isFromRpt() && !_ctx.isMergeSum()) {
                executeBizRule(p, orgNode.getEC());
            }
        });
    }

    // 执行抵销聚合
    private void doCalcEJE() {
        // Aggregates the EJE process only, limited to this node's EC currency and to all of its
        // children's relation-with-parent entity members. The skip-aggregation filter used
        // elsewhere is not applied here.
        PairList<String, String> aggList = new PairList<>();
        aggList.addPair(PresetConstant.PROCESS_DIM, "EJE");
        executeAggRule(aggList, ss -> {
            // 添加对象数据范围
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getEC());
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, orgNode.getChildrenRelaWithParent());
        });
    }

    /**
     * 对账
     */
    private void doChecking() {
        try {
            // The organization and its EC are passed as id/number pairs. The currency pair carries
            // id 0 with the EC number.
            CheckResult checkResult = CheckServiceHelper.check(SimpleItem.toPair(_ctx.getModel()), SimpleItem.toPair(_ctx.getScenario()), SimpleItem.toPair(_ctx.getFy()), SimpleItem.toPair(_ctx.getPeriod()), Pair.onePair(orgNode.getId(), orgNode.getNumber()), Pair.onePair(0L, orgNode.getEC()));
            // An unsuccessful check result is recorded as an error in the collected log instead of
            // being thrown.
            if (!checkResult.getSuccess()) {
                collectLog(new BcmTransferException(String.format(ResManager.loadKDString("组织%1$s对账发生异常: %2$s", "UnitOrgCslExecuteService_12", "fi-bcm-business"), orgNode.getNumber(), checkResult.getMessage())));
            }
        } catch (Exception e) {
            String errmsg = String.format(ResManager.loadKDString("组织%1$s对账发生异常:", "UnitOrgCslExecuteService_11", "fi-bcm-business"), orgNode.getNumber());
            unitOrgLog.error(errmsg, e);
            // A KDBizException with code inner_chk_100 is logged but returns before collectLog, so
            // it never appears among the collected errors.
            if (e instanceof KDBizException) {
                String code = ((KDBizException) e).getErrorCode().getCode();
                if ("inner_chk_100".equals(code)) {
                    return;
                }
            }
            collectLog(new BcmTransferException(errmsg, e));
        }
    }

    private void doCslRpt() {
        executeTheRunScript(buildCslScript());
    }

    // 将指定过程的数据置空
    private void buildEqualsNullRunScript(RunScriptBuilder runs, String process) {
        // Appends the single expression "process member of this entity = null" and ends it. The
        // caller adds the scope filters and the source before running.
        runs.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, process).addPair(PresetConstant.ENTITY_DIM, orgNode.getNumber()));
        runs.appendEqualSign();
        runs.appendStr("null");
        runs.endRunExpress();
    }

    // 执行合并报表规则
    private void doExecuteCsRptRule() {
        // EIRpt and ERAdj rules run on the node's EC, and the organization cache is saved
        // afterwards.
        getBizRuleExecuteService().executeRule(Lists.newArrayList("EIRpt", "ERAdj"), orgNode.getEC());
        saveOrgCacheByCalc();
    }

    // 构造IRpt方程式
    private String buildCslScript() {
        // The left side is IRpt of this node, narrowed to the EntityInput audit-trail member when
        // the model has that dimension. The right side depends on the merge type. SIRpt uses SRPT,
        // ADJT and EJET, each narrowed to ATTotal when the audit-trail dimension exists. CSTE uses
        // the single CSTE member. buildEquation then joins the two sides.
        StringBuilder script = new StringBuilder();
        PairList<String, String> dimpairList;
        dimpairList = PairList.newWithParam(PresetConstant.PROCESS_DIM, "IRpt");
        if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
            dimpairList.addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput");
        }
        PairList<String, String> left = this.buildLeft(dimpairList, orgNode.getNumber());
        PairList<String, String> tempPair1;
        PairList<String, String> tempPair2;
        PairList<String, String> tempPair3;
        PairList<String, String> tempPair4;
        List<PairList<String, String>> rightList = new ArrayList<>(10);
        MergeDataSourceEnum mergeType = orgNode.getMergeType();
        Pair<String, String> atPair = Pair.onePair(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
        // Switching on a null merge type throws NullPointerException before any case is checked.
        switch (mergeType) {
            case SIRpt:
                tempPair1 = new PairList<>();
                tempPair2 = new PairList<>();
                tempPair3 = new PairList<>();
                //rightList 顺序固定: SRPT ADJT EJET
                tempPair1.addPair(PresetConstant.PROCESS_DIM, "SRPT");
                tempPair2.addPair(PresetConstant.PROCESS_DIM, "ADJT");
                tempPair3.addPair(PresetConstant.PROCESS_DIM, "EJET");
                if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
                    tempPair1.add(atPair);
                    tempPair2.add(atPair);
                    tempPair3.add(atPair);
                }
                rightList.add(this.buildLeft(tempPair1, orgNode.getNumber()));
                rightList.add(this.buildLeft(tempPair2, orgNode.getNumber()));
                rightList.add(this.buildLeft(tempPair3, orgNode.getNumber()));
                break;
            case CSTE:
                tempPair4 = new PairList<>();
                tempPair4.addPair(PresetConstant.PROCESS_DIM, "CSTE");
                if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
                    tempPair4.add(atPair);
                }
                rightList.add(this.buildLeft(tempPair4, orgNode.getNumber()));
                break;
            default:
                // Any merge type other than SIRpt and CSTE stops the script build with this
                // exception.
                throw new KDBizException("Invalidata MergeType:" + mergeType);
        }
        String equation = buildEquation(left, rightList);
        // Each equation is wrapped in the run function and ends with ';', so this script can be
        // concatenated with others.
        script.append(this.wrapRunFunction(equation)).append(';');
        return script.toString();
    }

    private void executeSumCommand() {
        // Posts one aggregation to the C1 source. The entity axis sums the summable children into
        // this node, and the process axis maps Rpt into SRPT. The result is that SRPT of this node
        // receives the children's Rpt totals within the full scope filters.
        MultiDimAggCommandBuilder builder = new MultiDimAggCommandBuilder(_ctx.getModel().number, OlapSourceEnum.C1);
        //执行单体机构汇总
        builder.builtAggAxis().setMainDimensionName(PresetConstant.ENTITY_DIM).setLeftAggExpressionItem(orgNode.getNumber()).setRightAggExpressionItemsByDefaultAddOprt(orgNode.getNoSkipAggOprtChildrenNums()).endBuilt();
        builder.builtAggAxis().setMainDimensionName(PresetConstant.PROCESS_DIM).setLeftAggExpressionItem("SRPT").setRightAggExpressionItemsByDefaultAddOprt("Rpt").endBuilt();
        builder.builtFilter().setDimensionFilter(new ArrayList<>(getFullScopeInfo().getFilters())).endBuilt();
        builder.postCommand();
    }

    // 构造ADJ方程式
    private String buildAdjustScript() {
        StringBuilder script = new StringBuilder();
        // SADJ of this node is built from the ADJ process of each summable child's
        // relation-with-parent member.
        PairList<String, String> left = this.buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SADJ"), orgNode.getNumber());
        List<PairList<String, String>> right = this.buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"), orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        String equation = this.buildEquation(left, right);
        script.append(this.wrapRunFunction(equation)).append(';');
        return script.toString();
    }

    /**
     * 智能合并补齐：SCADJ
     */
    private String buildSCADJScript() {
        // When the model has no SCADJ process member, an empty string is returned and the
        // concatenated script simply omits this equation. buildSCCADJScript does the same for
        // SCCADJ.
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "SCADJ") == IDNumberTreeNode.NotFoundTreeNode) {
            return "";
        }
        StringBuilder script = new StringBuilder();
        PairList<String, String> left = this.buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SCADJ"), orgNode.getNumber());
        List<PairList<String, String>> right = this.buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CADJ"), orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        String equation = this.buildEquation(left, right);
        script.append(this.wrapRunFunction(equation)).append(';');
        return script.toString();
    }

    /**
     * 智能合并补齐：SCCADJ
     */
    private String buildSCCADJScript() {
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "SCCADJ") == IDNumberTreeNode.NotFoundTreeNode) {
            return "";
        }
        StringBuilder script = new StringBuilder();
        PairList<String, String> left = this.buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SCCADJ"), orgNode.getNumber());
        List<PairList<String, String>> right = this.buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CCADJ"), orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        String equation = this.buildEquation(left, right);
        script.append(this.wrapRunFunction(equation)).append(';');
        return script.toString();
    }

    // 抵销script-多个
    private String buildEliminationScript() {
        // All equations read the same child relation-with-parent members. CM02 models map EJE to
        // SEJE. Other models map ECF to SECF, EICA to SEIC, EIT to SEIT, EOE to SEOE and EOther to
        // SEOther.
        String[] orgRelaWithParent = orgNode.getNoSkipAggOprtChildrenRelaWithParent();
        StringBuilder script = new StringBuilder();
        PairList<String, String> left;
        List<PairList<String, String>> right;
        String equation;
        //CM02
        if (DimensionServiceHelper.isCM02Model((long) _ctx.getModel().getId())) {
            left = this.buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEJE"), orgNode.getNumber());
            right = this.buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EJE"), orgRelaWithParent);
            equation = this.buildEquation(left, right);
            script.append(this.wrapRunFunction(equation)).append(';');
            // CM01模型
        } else {
            // SECF
            left = this.buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SECF"), orgNode.getNumber());
            right = this.buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ECF"), orgRelaWithParent);
            equation = this.buildEquation(left, right);
            script.append(this.wrapRunFunction(equation)).append(';');
            // SEIC
            left = this.buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEIC"), orgNode.getNumber());
            // The source process is EICA, not EIC, even though the target is SEIC.
            right = this.buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EICA"), orgRelaWithParent);
            equation = this.buildEquation(left, right);
            script.append(this.wrapRunFunction(equation)).append(';');
            // SEIT
            left = this.buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEIT"), orgNode.getNumber());
            right = this.buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EIT"), orgRelaWithParent);
            equation = this.buildEquation(left, right);
            script.append(this.wrapRunFunction(equation)).append(';');

            // SEOE
            left = this.buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEOE"), orgNode.getNumber());
            right = this.buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EOE"), orgRelaWithParent);
            equation = this.buildEquation(left, right);
            script.append(this.wrapRunFunction(equation)).append(';');
            // SEOther
            left = this.buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEOther"), orgNode.getNumber());
            right = this.buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EOther"), orgRelaWithParent);
            equation = this.buildEquation(left, right);
            script.append(this.wrapRunFunction(equation)).append(';');
        }
        return script.toString();
    }

    // 处理文本
    private void dealCwpText() {
        // 如果模型中不存在CWP成员，直接返回
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.AUDITTRIAL_DIM, "CWP") == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        // 查询条件
        SQLBuilder sql = new SQLBuilder(_ctx.getModel().number);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        sql.addFilter(PresetConstant.FY_DIM, _ctx.getFy().number);
        sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        // Filters on the context organization (_ctx.getOrg()), not on orgNode, both when querying
        // and when saving.
        sql.addFilter(PresetConstant.ENTITY_DIM, _ctx.getOrg().number);
        sql.addFilter(PresetConstant.PROCESS_DIM, "IRpt");
        sql.addFilter(PresetConstant.AUDITTRIAL_DIM, "CWP");
        // A mutable copy of the dimension list is needed because the fixed dimensions are removed
        // from it later. All dimensions are selected so that buildKey can read every remaining one
        // from each row.
        List<String> dimNumList = new ArrayList<>(QueryDimensionServiceHelper.getDimensionNums((long) _ctx.getModel().getId()));
        sql.addSelectField(dimNumList.toArray(new String[0]));
        // 查询符合条件的文本数据
        MDResultSet set = OlapServiceHelper.queryData(sql);
        SaveCommandInfo info = new SaveCommandInfo();
        //保存到IRpt-ATTotal
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // 设置固定维度
        info.addfixedDimension(new String[]{PresetConstant.SCENE_DIM, _ctx.getScenario().number});
        info.addfixedDimension(new String[]{PresetConstant.FY_DIM, _ctx.getFy().number});
        info.addfixedDimension(new String[]{PresetConstant.PERIOD_DIM, _ctx.getPeriod().number});
        info.addfixedDimension(new String[]{PresetConstant.ENTITY_DIM, _ctx.getOrg().number});
        info.addfixedDimension(new String[]{PresetConstant.PROCESS_DIM, "IRpt"});
        info.addfixedDimension(new String[]{PresetConstant.AUDITTRIAL_DIM, "ATTotal"});
        // 去掉固定维度
        List<String> fixDim = Arrays.asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.ENTITY_DIM, PresetConstant.PROCESS_DIM, PresetConstant.AUDITTRIAL_DIM);
        // After removal, the list holds only the free dimensions. The CellSet keys and the save
        // command's dimensions are built from this same list, so their orders match.
        dimNumList.removeAll(fixDim);
        // 设置剩余维度
        info.addDimensions(dimNumList.toArray(new String[0]));
        CellSet cellSets = new CellSet(dimNumList.toArray(new String[0]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        cellSets.setFromQuery(false);
        while (set.next()) {
            Row row = set.getRow();
            Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
            // 是否是文本
            if (!(value instanceof Number)) {
                // set 值为空
                if (value != null && value.toString().endsWith(ResManager.loadKDString("已删除", "UnitOrgCslExecuteService_0", "fi-bcm-business"))) {
                    cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                    continue;
                }
                cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
            }
        }
        // 保存数据
        OlapCommandUtil.addSourceMeasure(_ctx.getModel().number, info, OlapSourceEnum.C1);
        OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().number, true, true);
    }

    // 构造KEY
    private String[] buildKey(Row row, List<String> dim) {
        // The key order follows the dimension list, matching the CellSet built from that same
        // list. For example, a list [A, B] gives {row A value, row B value}.
        String[] key = new String[dim.size()];
        for (int i = 0; i < dim.size(); i++) {
            key[i] = row.getString(dim.get(i));
        }
        return key;
    }

    /**
     * 生成权益底稿数据
     *
     * @param process 抵销过程
     */
    private void doGenInvSheet(List<String> process) {
        try {
            // A leaf node uses its parent's id as the unit, and any other node uses its own id.
            // The investment paper is then generated only for the processes of the given group.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().number, orgNode.getId());
            // 末级组织时取父级组织
            long unitId = org.getId();
            if (orgNode.isLeaf()) {
                IDNumberTreeNode parent = org.getParent();
                unitId = parent.getId();
            }
            InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService((long) _ctx.getModel().getId(), (long) _ctx.getScenario().getId(), (long) _ctx.getFy().getId(), (long) _ctx.getPeriod().getId(), unitId);
            paperGenService.setSpecifiedProcess(process);
            paperGenService.generatePaper();
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("组织%1$s生成权益抵销底稿发生异常。", "UnitOrgCslExecuteService_15", "fi-bcm-business"), orgNode.getNumber());
            unitOrgLog.error(msg, e);
            collectLog(new BcmTransferException(msg, e));
        }

    }

    /**
     * 生成权益底稿分录
     *
     * @param process 抵销过程
     */
    private void doGenInvSheetElim(List<String> process) {
        // Uses the same leaf-to-parent unit rule as doGenInvSheet, then generates the investment
        // entries for the given process group. Exceptions are logged and collected.
        try {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), orgNode.getId());
            // 末级组织时取父级组织
            long unitId = org.getId();
            if (orgNode.isLeaf()) {
                IDNumberTreeNode parent = org.getParent();
                unitId = parent.getId();
            }
            InvElimSpreadGenerateService elimGenService = new InvElimSpreadGenerateService(_ctx.getModel().getId(), _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId(), unitId);
            elimGenService.setSpecifiedProcess(process);
            elimGenService.generate();
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("组织%1$s生成权益抵销底稿分录发生异常。", "UnitOrgCslExecuteService_16", "fi-bcm-business"), orgNode.getNumber());
            unitOrgLog.error(msg, e);
            collectLog(new BcmTransferException(msg, e));
        }

    }

    /**
     * 生成权益抵销分录
     *
     * @param genType   抵销模板类型
     * @param processes 指定过程
     */
    private void doGenInvElim(int genType, List<String> processes) {
        try {
            long unitId = orgNode.getId();
            IDNumberTreeNode unitNode = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), unitId);
            // 当前合并节点是末级时取父级组织
            if (orgNode.isLeaf()) {
                IDNumberTreeNode parent = unitNode.getParent();
                unitId = parent.getId();
            }
            // The property is cast to a primitive long, so a missing value throws here. The catch
            // block below then records that exception.
            long schemeId = (long) unitNode.getProperty("cslscheme.id");
            // 权益抵销
            InvElimGenerateService service = new InvElimGenerateService(_ctx.getModel().getId(), _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId(), unitId, schemeId, true);
            service.setElimTemplateType(genType);
            service.setSpecifiedProcess(processes);
            // 末级组织时指定明细实体及其币种
            if (orgNode.isLeaf()) {
                service.setDetailEntity(Pair.onePair(orgNode.getId(), orgNode.getNumber()));
                service.setDetailEntityCurrency(Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), orgNode.getEC()).getId(), orgNode.getEC()));
            }
            service.generate();
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("组织%1$s生成权益抵销分录发生异常。", "UnitOrgCslExecuteService_13", "fi-bcm-business"), orgNode.getNumber());
            unitOrgLog.error(msg, e);
            collectLog(new BcmTransferException(msg, e));
        }
    }

    /**
     * 生成通用抵销分录
     *
     * @param genType 抵销模板类型
     */
    private void doGenCommonPaperTmp(int genType, List<String> processes) {
        try {
            AdjustOperationContext actx = new AdjustOperationContext((long) _ctx.getModel().getId(), (long) _ctx.getScenario().getId(), (long) _ctx.getFy().getId(), (long) _ctx.getPeriod().getId());
            AdjustBatchCreateCommonEntryOperation commonEntryOperation = new AdjustBatchCreateCommonEntryOperation(actx, orgNode.getId());
            commonEntryOperation.setElimTemplateType(genType);
            // Only genType 1 limits the generation to the given processes. Every caller here
            // passes 1.
            if (genType == 1) {
                commonEntryOperation.setSpecifiedProcess(processes);
            }
            commonEntryOperation.generate();
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("组织 %1$s 生成普通抵销底稿发生异常。", "UnitOrgCslExecuteService_14", "fi-bcm-business"), orgNode.getNumber());
            unitOrgLog.error(msg, e);
            collectLog(new BcmTransferException(msg, e));
        }
    }

    /**
     * 生成内部交易底稿
     */
    private void doGenIntrElim() {
        try {
            SimpleItem entity = SimpleItem.newOne(orgNode.getId(), orgNode.getNumber());
            // Generates the internal-trade paper for this organization on behalf of the current
            // user, and records any failure instead of throwing.
            IntrMergeHelper.generate4SmartMerge(UserServiceHelper.getCurrentUserId(), _ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod(), entity);
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("组织 %1$s 生成内部交易底稿发生异常。", "UnitOrgCslExecuteService_20", "fi-bcm-business"), orgNode.getNumber());
            unitOrgLog.error(errorMsg, e);
            collectLog(new BcmTransferException(errorMsg, e));
        }
    }

    /**
     * 根据底稿生成内部交易分录
     */
    private void doGenInnerTransaction(List<String> processes) {
        // The process used is the first member of the group. For the multi-process elimination
        // group, that is EJE. Its id and the node's EC id are looked up by number before entries
        // are generated.
        if (processes.contains("ADJ") || processes.contains("CADJ") || processes.contains("EJE") || processes.contains("CCADJ")) {
            String process = processes.get(0);
            try {
                long modelId = (long) _ctx.getModel().getId();
                String modelNumber = _ctx.getModel().getNumber();
                long scenarioId = (long) _ctx.getScenario().getId();
                long fyId = (long) _ctx.getFy().getId();
                long periodId = (long) _ctx.getPeriod().getId();
                long orgId = orgNode.getId();
                Long ecId = MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getEC()).getId();
                Long processId = MemberReader.findProcessMemberByNum(modelNumber, process).getId();
                AdjustRecordHelper.generateAdj4SmartMerge(modelId, scenarioId, fyId, periodId, ecId, orgId, processId);
            } catch (Exception e) {
                // The error message includes the process, so a failure can be traced to the exact
                // group that caused it.
                String errorMsg = String.format(ResManager.loadKDString("组织 %1$s 在过程 %2$s 上生成内部交易分录发生异常。", "UnitOrgCslExecuteService_19", "fi-bcm-business"), orgNode.getNumber(), process);
                unitOrgLog.error(errorMsg, e);
                collectLog(new BcmTransferException(errorMsg, e));
            }
        }
    }

}
