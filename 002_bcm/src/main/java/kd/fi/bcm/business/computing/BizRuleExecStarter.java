/*
 * Starts business rules outside a merge, either by rule id or, when a report is saved, by the
 * report's template. Both entry points end in run, which reloads the rules ordered by executeseq,
 * hands their scripts to the parameter and executes them in one batch through the OLAP script
 * service. Script errors come back as one BcmTransferException that each entry point logs, turns
 * into false or rethrows.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * Starts business rules (bcm_bizruleentity) outside a merge: those given by id, or those of a
 * process that belong to a report template when the report is saved.
 */
public class BizRuleExecStarter {

    private static final Log log = LogFactory.getLog(BizRuleExecStarter.class);

    private BizRuleExecStarter() {
    }

    /** The enabled rules tied to any of the templates. */
    public static Set<Long> getRuleByTmp(List<Long> templateIds) {
        // Null or empty input returns an empty set without a query; templates match through the
        // multi-valued templates field, and only deleted rules are filtered out here.
        if (templateIds == null || templateIds.isEmpty()) {
            return new HashSet<>(0);
        }
        QFilter filter = new QFilter("templates.fbasedataid.id", "in", new ArrayList<>(templateIds));
        filter.and("deletestatus", "=", Boolean.FALSE);
        return QueryServiceHelper.query("bcm_bizruleentity", "id", filter.toArray()).stream().map(r -> r.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * Runs the rules of the parameter's process that belong to the saved report's template, in their
     * execution order. False when a rule failed (the failure is logged), true otherwise.
     */
    public static boolean execBizRuleWhenSave(long templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
        // The process member may be absent from the common parameters; getBizRule then gets a null
        // process number.
        Pair<Long, String> process = param.getCommonParam().getCommonParamPairs().get(PresetConstant.PROCESS_DIM);
        Set<Long> ruleIds = getRuleByTmp(Collections.singletonList(templateId));
        if (ruleIds.isEmpty()) {
            return true;
        }
        List<Long> ids = new ArrayList<>(ruleIds.size());
        QFilter filter = new QFilter("bizrule.id", "in", ruleIds);
        // Keeps only the template's rules that getBizRule returns for the model and process, in
        // the order it yields them; if none remain, run returns at once and the save still counts
        // as a success.
        BizRuleServiceHelper.getBizRule(param.getModelNum(), f -> f.add(filter), process == null ? null : process.p2)
                .forEach(r -> ids.add(r.getLong("bizrule.id")));
        // Any exception is caught, not only BcmTransferException, so a failed rule never stops the
        // save; the caller only sees false.
        try {
            run(ids, param, app);
            return true;
        } catch (Exception e) {
            log.error(String.format("execBizRuleWhenSave template[%s] error", templateId), e);
            return false;
        }
    }

    public static void execBizRule(List<Long> ruleIds, BizRuleExecParam param, boolean isAsync) {
        execBizRule(ruleIds, param, isAsync, true);
    }

    /**
     * Runs the given rules that are enabled, in their execution order; asynchronously on the rule
     * pool, or now, a failure then raised when {@code throwError}.
     */
    public static void execBizRule(List<Long> ruleIds, BizRuleExecParam param, boolean isAsync, boolean throwError) {
        if (ruleIds == null || ruleIds.isEmpty()) {
            return;
        }
        // The caller returns before the rules run, the rules always run under the CM application,
        // and failures are only logged.
        if (isAsync) {
            ThreadPoolService.runRulesAsyncThread(() -> {
                try {
                    run(ruleIds, param, ApplicationTypeEnum.CM);
                } catch (Exception e) {
                    log.error("execBizRule async error", e);
                }
            });
            return;
        }
        try {
            run(ruleIds, param, ApplicationTypeEnum.CM);
        } catch (BcmTransferException e) {
            if (throwError) {
                throw e;
            }
            log.error("execBizRule error", e);
        }
    }

    private static void run(List<Long> ruleIds, BizRuleExecParam param, ApplicationTypeEnum app) {
        if (ruleIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", new ArrayList<>(ruleIds));
        // Only rules with status "1" that are not deleted are run; ids that fail either test are
        // skipped without notice.
        filter.and("status", "=", "1");
        filter.and("deletestatus", "=", Boolean.FALSE);
        List<Pair<Long, String>> rules = new ArrayList<>(ruleIds.size());
        for (DynamicObject rule : QueryServiceHelper.query("bcm_bizruleentity", "id,content,executeseq", filter.toArray(), "executeseq")) {
            // Rules with no script content are dropped; if every rule is dropped, nothing is
            // executed.
            if (rule.getString("content") != null && !rule.getString("content").isEmpty()) {
                rules.add(Pair.onePair(rule.getLong("id"), rule.getString("content")));
            }
        }
        if (rules.isEmpty()) {
            return;
        }
        param.setBizRuleList(rules);
        List<BizRuleExecParam> params = new ArrayList<>(1);
        params.add(param);
        Map<Long, String> errors = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), params, app);
        // All error messages are joined with newlines into one exception, so two failing rules
        // give a two-line message.
        if (errors != null && !errors.isEmpty()) {
            throw new BcmTransferException(String.join("\n", errors.values()));
        }
    }
}
