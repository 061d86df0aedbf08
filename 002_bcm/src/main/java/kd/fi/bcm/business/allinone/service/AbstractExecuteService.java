package kd.fi.bcm.business.allinone.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * One step of a merge run for one organization: it reads the organization's merge-control state,
 * runs unless the state or the run says to skip, collects the errors of the step instead of
 * throwing them, and writes them to the run's progress record.
 */
public abstract class AbstractExecuteService {

    protected WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());
    protected ExecuteContext _ctx;
    protected OrgNode orgNode;
    protected MergeData mergeData;
    protected McStatus status;
    /** Errors of this step, one line each; empty while the step went well. */
    protected StringBuilder logCollector = new StringBuilder();
    /** The model has extension models, whose data is converted along with the merge. */
    protected boolean isExistExtDimension = false;

    /**
     * initEnv runs outside the try, so a failure while reading the organization or its
     * merge-control rows propagates, and neither afterExecuteService nor saveProcessRecord runs.
     * Once inside the try, a failure of any hook is collected instead of thrown, and the finally
     * block always logs and saves.
     */
    public void executeService(ExecuteContext ctx) {
        this._ctx = ctx;
        initEnv();
        try {
            if (!willSkipExecuteService()) {
                beforeExecuteService();
                doExecuteService();
            }
        } catch (Exception e) {
            // orgNode was set by initEnv before the try, so the organization number is at hand
            // here.
            logger.error(String.format("org[%s] executeService error: ", orgNode.getNumber()), e);
            collectLog(e);
        } finally {
            afterExecuteService();
            saveProcessRecord(ctx);
        }
    }

    /**
     * Reads what every step needs: the organization (with its direct children) when it was not
     * given, its merge-control rows and whether the model has extension models.
     */
    protected void initEnv() {
        // An organization a subclass or an earlier call already set is kept as is. Only a missing
        // one is built, with its direct children.
        if (orgNode == null) {
            OrgBuilder builder = OrgBuilder.build(_ctx.getModel().getId(), _ctx.getScenario().getId(), _ctx.getFy().getId(),
                    _ctx.getPeriod().getId());
            orgNode = builder.genOrgNode(_ctx.getOrg().getId());
            builder.extendDirectChildren(orgNode);
        }
        // This needs orgNode, so it has to come after the organization is built.
        initMergeControlData();
        isExistExtDimension = QueryServiceHelper.exists("bcm_extendsmodel",
                new QFilter[] {new QFilter("model", "=", _ctx.getModel().getId())});
    }

    protected void initMergeControlData() {
        mergeData = MergeStatusService.getInstance().getOrInitMcData(_ctx.getModel().getId(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId(), orgNode.getId(), orgNode.getPC());
        // status is a copy taken at init. Later changes to mergeData only show through
        // getStatus().
        status = getStatus();
    }

    public McStatus getStatus() {
        return mergeData.getMergeStatus();
    }

    /**
     * A run whose progress has been cancelled skips the remaining organizations.
     */
    protected boolean willSkipExecuteService() {
        // This is checked once, before the step starts. A cancel that arrives while the step runs
        // does not stop it.
        return AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId());
    }

    protected abstract void beforeExecuteService();

    protected abstract void doExecuteService();

    protected abstract void afterExecuteService();

    /** The fixed scope (year, period, scenario, currency ...) of the scripts this step runs. */
    protected abstract ScopeBuilder genRunScriptScope();

    /** The scope every aggregation of this step adds to the run scope. */
    protected IAggSpecialScopeAdd addSpecialDimensionScope() {
        // This default adds nothing, so the aggregation keeps only the run scope and the caller's
        // scope.
        return ss -> {
            // no scope of its own; the steps that aggregate override this
        };
    }

    protected void collectLog(Exception e) {
        // A BcmTransferException with a message contributes the message alone. Any other error
        // contributes its full stack text. Each entry takes one line.
        String text = e instanceof BcmTransferException && e.getMessage() != null ? e.getMessage() : ThrowableHelper.toString(e);
        logCollector.append(text).append('\n');
    }

    /**
     * Writes the errors and the rule logs of this step to the progress record of the run; a run
     * without a progress record (id 0) keeps them in the log only.
     */
    protected void saveProcessRecord(ExecuteContext ctx) {
        long progressId = ctx.getProgressId();
        String ruleLog = null;
        try {
            // A failure while reading the rule logs is logged and treated as no rule log, so the
            // collected errors are still written.
            ruleLog = ctx.getBizRuleLogInfos();
        } catch (Exception e) {
            logger.error(e);
        }
        boolean hasRuleLog = ruleLog != null && !ruleLog.isEmpty();
        // Progress id 0 means there is no record. With nothing to write, the record is not loaded
        // either.
        if (progressId == 0L || (logCollector.length() == 0 && !hasRuleLog)) {
            return;
        }
        DynamicObject progress = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        // If the progress record is gone, nothing is written, and the rule logs stay in the
        // context.
        if (progress == null) {
            return;
        }
        // Without an organization in the context, the error block carries an empty organization
        // number.
        String org = ctx.getOrg() == null ? "" : ctx.getOrg().getNumber();
        if (logCollector.length() > 0) {
            String failed = progress.getString("failedlog");
            // Errors are appended, never replaced, so every organization of a run adds its own
            // block to failedlog, each on a new line.
            progress.set("failedlog", (failed == null ? "" : failed) + String.format(
                    ResManager.loadKDString("\n组织[%1$s]：%2$s", "AbstractExecuteService_0", "fi-bcm-business", new Object[0]), org, logCollector));
        }
        if (hasRuleLog) {
            String old = progress.getString("bizrulelog");
            progress.set("bizrulelog", (old == null ? "" : old) + ruleLog);
            // The rule logs are removed from the context once taken, so a later step on the same
            // context does not append them again.
            ctx.removeBizRuleLogInfos();
        }
        SaveServiceHelper.save(new DynamicObject[] {progress});
    }

    protected BizRuleExecuteService getBizRuleExecuteService() {
        return new BizRuleExecuteService(_ctx, orgNode);
    }

    protected void executeBizRule(String process, String currency) {
        executeBizRule(Arrays.asList(process), currency);
    }

    /**
     * Runs the rules of the processes for this organization; a failing rule is collected and the
     * step goes on.
     */
    protected void executeBizRule(List<String> processes, String currency) {
        try {
            // The service gets a new modifiable list, separate from the caller's, which may be the
            // fixed-size list from Arrays.asList.
            getBizRuleExecuteService().executeRule(new ArrayList<>(processes), currency);
        } catch (Exception e) {
            logger.error(String.format("org[%s] execute rule %s error: ", orgNode.getNumber(), processes), e);
            collectLog(e);
        }
    }

    /**
     * Runs the rules of the processes for several organizations (the relation members of the
     * children, typically); a failing rule is collected and the step goes on.
     */
    protected void executeMultiOrgBizRule(List<String> processes, String currency, PairList<Long, String> orgs) {
        // With no organizations, no rule runs.
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        try {
            getBizRuleExecuteService().executeMultiOrgRule(new ArrayList<>(processes), currency, orgs);
        } catch (Exception e) {
            logger.error(String.format("org[%s] execute multi-org rule %s error: ", orgNode.getNumber(), processes), e);
            collectLog(e);
        }
    }

    /**
     * Aggregates each given member of a dimension from its children, inside the run scope, the
     * step's scope and the scope the caller adds.
     */
    protected void executeAggRule(PairList<String, String> aggList, IAggSpecialScopeAdd specialScope) {
        // Scopes are added in a fixed order: the run scope, then the step's own scope, then the
        // caller's.
        AggScriptBuilder ss = new AggScriptBuilder(_ctx.getModel().getNumber());
        genRunScriptScope().getScopes().forEach(s -> ss.addDimensionScope(s.getDimNum(), s.getScope()));
        addSpecialDimensionScope().addScope(ss);
        if (specialScope != null) {
            specialScope.addScope(ss);
        }
        aggList.forEach(p -> ss.addAggMember(p.p1, p.p2));
        ss.setSourceEnum(OlapSourceEnum.C1);
        // The aggregation writes its results without updating the data status.
        ss.setNeedUpdateDataStatus(false);
        ss.execute();
    }

    /**
     * The dimensions a merge aggregates to their top member: account, change type and audit trail,
     * and with {@code includeCustom} the custom dimensions of the model; each only when the model
     * has it.
     */
    protected PairList<String, String> getNormalAggDims(boolean includeCustom, String modelNumber) {
        // Each pair is (dimension, dimension): the member aggregated has the dimension's own
        // number, e.g. an account dimension "Account" gives ("Account", "Account").
        PairList<String, String> dims = new PairList<>();
        List<String> candidates = new ArrayList<>(Arrays.asList(PresetConstant.ACCOUNT_DIM, PresetConstant.CHANGETYPE_DIM,
                PresetConstant.AUDITTRIAL_DIM));
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        Collection<String> modelDims = MemberReader.getModelDimIDAndNumberMap(modelId).p1.values();
        if (includeCustom) {
            candidates.addAll(MergeControlHelper.getUserDefineDimensionNumListByModel(modelId));
        }
        for (String dim : candidates) {
            // Candidates the model does not have are dropped. The order stays account, change
            // type, audit trail, then the custom dimensions.
            if (modelDims.contains(dim)) {
                dims.addPair(dim, dim);
            }
        }
        return dims;
    }

    /** The errors the step collected, one line each; empty when it went well. */
    public String getErrorLog() {
        return logCollector.toString();
    }

    /** The application-cache key of this run's waiting notes for one organization. */
    protected String packCacheKey(String orgNumber) {
        // For progress 1001 and organization "E1" the key is "MergeWaiting$1001$E1". All runs
        // without a progress record (id 0) share one key per organization.
        return "MergeWaiting$" + _ctx.getProgressId() + "$" + orgNumber;
    }
}
