/*
 * Runs one rule script at a time on a fresh ScriptExecutor, after the PRELUDE script, which
 * defines the global rule functions as thin forwards to __builtin__ and to __ctx__. execute
 * settles the ComputingContext and registers it, then the executor, with the outline. Only after
 * that does it run PRELUDE, because PRELUDE's first statement reads the context back from the
 * outline. The outline is state shared by every execute on this engine, and each call replaces its
 * context and executor. Results and exceptions come straight from the executor.
 */
package kd.fi.bcm.computing;

import java.util.HashMap;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptExecutor;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.model.BcmMap;

/**
 * 规则脚本的执行引擎：在脚本执行器上运行规则脚本，脚本中可用 __builtin__（ScriptBuiltin）、ctx（执行上下文）、
 * 参数，以及按编码或简码取得的维度和成员对象；下列全局函数转给 __builtin__ 或上下文。
 */
public class ComputingEngine {

    /**
     * The rule-script functions: scope, run/runs (one command for all expressions / one level per
     * expression, in order), v, save, fix/endFix, round/endRound and the rest of the builtin's
     * functions under their own names.
     */
    private static final String PRELUDE = String.join("\n",
            "var __ctx__ = __builtin__.getOutline().getComputingContext();",
            "function __args__(a, from) {",
            "  var arr = __builtin__.createObjectArray(a.length > from ? a.length - from : 0);",
            "  for (var i = from; i < a.length; i++) { arr[i - from] = a[i]; }",
            "  return arr;",
            "}",
            "function __strings__(p, from) {",
            "  var arr = __builtin__.createStringArray(p.length > from ? p.length - from : 0);",
            "  for (var i = from; i < p.length; i++) { arr[i - from] = String(p[i]); }",
            "  return arr;",
            "}",
            "function __opt__(x) { return x === undefined ? null : x; }",
            "function __scoped__(a) { return __builtin__.transParamsWithScope(__args__(a, a.length > 0 && __opt__(a[0]) === null ? 1 : 0)); }",
            "function scope() { return __builtin__.create(__args__(arguments, 0)); }",
            "function XDMScope() { return __builtin__.XDMScope(__args__(arguments, 0)); }",
            "function mergeScope(s, page, expression) { return __builtin__.mergeScope(s, __opt__(page), expression); }",
            "function run() { var p = __scoped__(arguments); __builtin__.compute('fel', '', p[0], __strings__(p, 1)); }",
            "function runs() { var p = __scoped__(arguments); __builtin__.computeSerial('fel', '', p[0], __strings__(p, 1)); }",
            "function agg() { var p = __scoped__(arguments); __builtin__.agg(p[0], __strings__(p, 1)); }",
            "function v() { return __builtin__.evalNew(__args__(arguments, 0)); }",
            "function save(target, value) { __builtin__.save(target, __opt__(value)); }",
            "function copy(expression, s) { __builtin__.copy(__opt__(expression), __opt__(s)); }",
            "function clear(s) { __builtin__.clear(__opt__(s)); }",
            "function fix(s) { __ctx__.fix(s); }",
            "function endFix() { __ctx__.endFix(); }",
            "function round(scale) { __ctx__.round(scale); }",
            "function endRound() { __ctx__.endRound(); }",
            "function getCellSet(s, selectAll, order) { return order === undefined ? __builtin__.getCellSet(s, !!selectAll)"
                    + " : __builtin__.getCellSet(s, !!selectAll, order); }",
            "function createScriptFactorList() { return __builtin__.createScriptFactorList(); }",
            "function runRule(s, ruleNumber) { __builtin__.runRule(s, ruleNumber); }",
            "function runConvert(s, src, target) { __builtin__.runConvert(s, src, target); }",
            "function runConsolidate(s, condition) { __builtin__.runConsolidate(s, condition); }",
            "function log(x) { __builtin__.log(__opt__(x)); }",
            "function debug(x) { __builtin__.debug(__opt__(x)); }",
            "function esp() { return __builtin__.esp(__args__(arguments, 0)); }",
            "function getRate() { return __builtin__.getRate(__args__(arguments, 0)); }",
            "function setRate() { __builtin__.setRate(__args__(arguments, 0)); }",
            "function inv(dims, type) { return __builtin__.inv(dims, type); }",
            "function translate(entity, currency) { __builtin__.translate(entity, currency); }",
            "function importScriptLib() { __builtin__.importScriptLib(__args__(arguments, 0)); }",
            "function getConAttr() { return __builtin__.getConAttr(__args__(arguments, 0)); }",
            "function setCache(key, value) { __builtin__.setCache(key, value); }",
            "function loadOrCache(key, f) { return __builtin__.loadOrCache(key, f); }",
            "function getFromCache(key) { return __builtin__.getFromCache(key); }",
            "function beginBatch() { __builtin__.beginBatch(); }",
            "function endBatch() { __builtin__.endBatch(); }",
            "function formatString(x) { return __builtin__.formatString(x); }",
            "function getLastPeriod() { return __builtin__.getLastPeriod(); }",
            "function getLastYearEnd() { return __builtin__.getLastYearEnd(); }",
            "function getEntityLastPeriod(entity) { return __builtin__.getEntityLastPeriod(entity); }",
            "function getAccountLastPeriod(account) { return __builtin__.getAccountLastPeriod(account); }",
            "function getSpecialLastPeriod(entity, account) { return __builtin__.getSpecialLastPeriod(entity, account); }",
            "function shareJournal(entity) { return __builtin__.shareJournal(entity); }",
            "function getOwnership() { return __builtin__.getOwnership(__args__(arguments, 0)); }",
            "function getOwnershipMap(parent, start, end) { return __builtin__.getOwnershipMap(parent, start, end); }",
            "function setOwnership() { __builtin__.setOwnership(__args__(arguments, 0)); }",
            "function delOwnership() { __builtin__.delOwnership(__args__(arguments, 0)); }",
            "function getInvestInfo(solution) { return __builtin__.getInvestInfo(solution, __strings__(arguments, 1)); }",
            "function isRptStatMatched() { return __builtin__.isRptStatMatched(__args__(arguments, 0)); }",
            "function getRptStats() { return __builtin__.getRptStats(__args__(arguments, 0)); }",
            "function getXDMSet() { return __builtin__.getXDMSet(__args__(arguments, 0)); }",
            "function xRuns() {",
            "  var a = __args__(arguments, 0);",
            "  if (__builtin__.checkXdmScope(a)) { __builtin__.xRuns(a[0], a[1], __strings__(a, 2)); }",
            "  else { __builtin__.xRuns(a[0], __builtin__.creatNewXdmScope(), __strings__(a, 1)); }",
            "}",
            "function xSyn() { __builtin__.xSyn(__args__(arguments, 0)); }",
            "function xCopy() { __builtin__.xCopy(__args__(arguments, 0)); }",
            "function when() { return __builtin__.when(__args__(arguments, 0)); }");

    /**
     * Given to the context created when none is passed, and to each variable provider.
     */
    private final OlapConnection olapConnection;

    /**
     * Holds the current context and executor; every execute overwrites both.
     */
    private final IOutline outline;

    /**
     * Only stores its arguments; no script work happens until execute.
     */
    public ComputingEngine(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    /**
     * Runs one rule script and gives its completion value. The arguments are visible to the
     * script by name; "ctx" holds the run's context (a context without common members is made when
     * none is given), "ruleid" names the script in error positions, and a true "ignoreVerify" skips
     * the flow-status check before computing.
     */
    public Object execute(String script, Map<String, Object> args) {
        // A null map becomes a new one. A given map is used as it is, so when it holds no ctx it
        // must accept put, and afterwards the caller finds the created context in it.
        Map<String, Object> arguments = args == null ? new HashMap<>(4) : args;
        ComputingContext ctx;
        if (arguments.get("ctx") instanceof ComputingContext) {
            ctx = (ComputingContext) arguments.get("ctx");
            // A passed context is registered here because only ComputingContext.create registers
            // itself; without this step, __ctx__ in PRELUDE would read whatever context the
            // outline held before.
            outline.setComputingContext(ctx);
        } else {
            // An empty CommonParam gives no scope items, so verifyCanExecuteRule returns at once
            // and runtime scopes hold only what scripts name or fix.
            ctx = ComputingContext.create(olapConnection, outline, new BizRuleExecParam.CommonParam());
            arguments.put("ctx", ctx);
        }
        // Only a Boolean true skips the check; a missing value or the string "true" gives false,
        // and a passed context's earlier flag is overwritten on each run.
        ctx.setIgnoreVerify(Boolean.TRUE.equals(arguments.get("ignoreVerify")));
        // A new executor per call, which reads script variables through VarProviderImpl over the
        // same connection, arguments and outline.
        ScriptExecutor executor = new ScriptExecutor(new VarProviderImpl(olapConnection, arguments, outline));
        outline.setScriptExecutor(executor);
        // BcmMap is registered on every new executor before any script runs.
        executor.register(BcmMap.class);
        // PRELUDE runs before the rule so that run, save, fix and the other functions exist. Its
        // helper __scoped__ drops a leading null or undefined argument, so run(null, "A = B") and
        // run("A = B") both hand transParamsWithScope only the expression, and __args__(arguments,
        // 1) on three arguments copies the last two.
        executor.exec(PRELUDE, "builtin");
        // The source name appears in error positions: ruleid 501 gives bizrule_501, and no ruleid
        // gives script.
        Object ruleId = arguments.get("ruleid");
        // Returns the script's completion value; an exception thrown by the script reaches the
        // caller, since nothing here catches it.
        return executor.exec(script, ruleId == null ? "script" : "bizrule_" + ruleId);
    }
}
