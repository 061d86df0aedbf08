/*
 * Runs business-rule scripts against one OLAP cube and reports, per rule id, why a rule failed.
 * excuteScript4ReportParams opens a single connection from getOlapConnection and builds one
 * outline and one ComputingEngine for the whole batch. It then runs every rule of every parameter
 * set with a fresh context and argument map. A failure becomes a localized message built by
 * getErrMsg, which finds the deepest cause through getBottomEx. Start and end times are kept in
 * ThreadCache, and rules that take a second or more log their cost through ScriptDebugLogInfoUtil.
 * The connection is closed in a finally block.
 */
package kd.fi.bcm.computing.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.OlapConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.trace.TraceLogCache;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;

/**
 * @description 业务规则执行相关帮助类。
 */
public class RuleExecuteServiceHelper {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RuleExecuteServiceHelper.class);

    /**
     * Returns a map from rule id to error text, holding entries only for rules that threw. A rule
     * id already in the map is skipped for later parameter sets, so a rule that failed once does
     * not run again. A rule that succeeded runs again for each parameter set that lists it. When
     * isDebug is true, most messages leave out the full stack trace of the exception.
     */
    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app, boolean isDebug) {
        Map<Long, String> res = new HashMap<>(16);
        OlapConnection olapConnection = getOlapConnection(cube);
        // Open is called before the try block, so Close in the finally block runs only after a
        // successful open.
        olapConnection.Open();
        try {
            IOutline outline = Outline.create(olapConnection);
            // The engine is shared by every rule in this call. The cached map loaded next is keyed
            // per cube, and it maps each rule id of the model to an int built by appending the
            // rule's internal value to the R1 type text and parsing the result, so the combined
            // text must be a valid int.
            ComputingEngine computingEngine = new ComputingEngine(olapConnection, outline);
            // 先预热
            Map<Long, Integer> idNumMap = GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAllBizRule_" + cube, () -> QueryServiceHelper.query("bcm_bizruleentity"
                    , "id,internal", new QFBuilder("model", "=", MemberReader.findModelIdByNum(cube)).toArray()).stream()
                    .collect(Collectors.toMap(k -> k.getLong("id")
                            , k -> Integer.parseInt("" + OlapSourceEnum.R1.getType() + k.getLong("internal")))));

            long starttime = 0L;
            for (BizRuleExecParam execParam : paramList) {
                List<Pair<Long, String>> bizRuleList = execParam.getBizRuleList();
                for (Pair<Long, String> bizRule : bizRuleList) {
                    // Rules with an empty script are skipped without an entry in the result.
                    if (!res.containsKey(bizRule.p1) && StringUtils.isNotEmpty(bizRule.p2)) {
                        // A new context is built for each rule from that parameter set's common
                        // parameters, so state does not carry from one rule to the next.
                        ComputingContext ctx = ComputingContext.create(olapConnection, outline, execParam.getCommonParam());
                        Map<String, Object> args = new HashMap<>(4);
                        args.put("ctx", ctx);
                        args.put("outline", outline);
                        args.put("ruleid", bizRule.p1.toString());
                        // This value is null when the rule id is missing from the cached map.
                        args.put("ruleInternal", idNumMap.get(bizRule.p1));
                        args.put("executeType", execParam.getExecuteType());
                        args.put("paperTemplateNumber", execParam.getPaperTemplateNumber());
                        args.put("calcTypeWay", execParam.getCalcTypeWay());

                        starttime = System.currentTimeMillis();
                        String str = bizRule.p2;
                        // Timing keys are the rule id plus a suffix, for example 42startTime and
                        // 42endTime, so each rule's times stay separate within the thread.
                        ThreadCache.put(bizRule.p1 + "startTime", starttime);
                        try {
                            // Trace logs written during execution carry the current rule id.
                            TraceLogCache.put("ruleid", bizRule.p1.toString());
                            computingEngine.execute(str, args);
                            TraceLogCache.remove("ruleid");
                        } catch (Exception e) {
                            log.error("olap operator: excute script(" + str + "), result: failure, spendtime ", e);
                            // The message is the rule's number in brackets followed by the
                            // detailed text from getErrMsg, and it is stored under the rule id so
                            // the rule is not retried.
                            res.put(bizRule.p1, String.format(ResManager.loadKDString("业务规则编码[%1$s],%2$s",
                                    "RuleExecuteServiceHelper_0", "fi-bcm-computing", new Object[0]),
                                    getBizNumber(bizRule.p1), getErrMsg(e, execParam, isDebug)));
                            // When the all_in_one_thread flag is set, the short deepest-cause
                            // message is also added to the rule's debug log.
                            if (ThreadCache.exists("all_in_one_thread")) {
                                ScriptDebugLogInfoUtil.log(bizRule.p1 + "", getErrMsg(e));
                            }
                        } finally {
                            long endTime = System.currentTimeMillis();
                            // Example: a start of 1000 and an end of 2500 give 1500, which meets
                            // the 1000 ms threshold, so "cost:1500ms" is logged; formatBizLogInfo
                            // later moves such entries into the rule's header.
                            long spendTime = endTime - starttime;
                            ThreadCache.put(bizRule.p1 + "endTime", endTime);
                            // 超过1000ms 记录下日志。
                            if (spendTime >= 1000L) {
                                ScriptDebugLogInfoUtil.log(bizRule.p1 + "", "cost:" + spendTime + "ms");
                                if (DebugServiceHelper.isDebugModel()) {
                                    ScriptDebugLogInfoUtil.log(bizRule.p1 + "", AuditLogHelper.outputAuditStatistics());
                                }
                            }
                            // Audit state is cleared after each rule, so the statistics printed in
                            // debug mode cover only one rule.
                            AuditLogHelper.clearCurrent();
                        }
                    }
                }
            }
        } finally {
            olapConnection.Close();
        }
        return res;
    }

    /**
     * 执行脚本
     *
     * @param cube
     * @param paramList
     * @param app
     * @return
     */
    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app) {
        // Runs with isDebug false, so most failure messages also carry the full stack trace.
        return excuteScript4ReportParams(cube, paramList, app, false);
    }

    /**
     * Gives the message of the deepest cause, or its toString when that message is empty.
     */
    private static String getErrMsg(Throwable e) {
        Throwable bottomEx = getBottomEx(e);
        return StringUtils.isEmpty(bottomEx.getMessage()) ? Objects.toString(bottomEx) : bottomEx.getMessage();
    }

    /**
     * Starts with the common parameters on their own line. It then walks the cause chain to the
     * first RhinoException and reports the failing function name from the first script frame, the
     * file and line from the last frame, and the deepest-cause message. When no Rhino exception is
     * found, debug mode appends only the deepest-cause message, and other modes append e's message
     * plus its stack trace.
     */
    private static String getErrMsg(Throwable e, BizRuleExecParam execParam, boolean isDebug) {
        Throwable ex = e;
        StringBuilder sb = new StringBuilder();
        String param = execParam.getCommonParam().toString();
        sb.append(param).append(System.lineSeparator());
        // A null exception yields just the parameter line.
        if (ex == null) {
            return sb.toString();
        }
        Throwable bottomEx = getBottomEx(e);
        // 截取错误提示, 根据逻辑可能不准确。
        for (; ex != null; ex = ex.getCause()) {
            if (ex instanceof RhinoException) {
                RhinoException exception = ((RhinoException) ex);
                ScriptStackElement scriptStackElement = null;
                String bottomMessage = getBottomMessage(bottomEx);
                // The marker text in the deepest message triggers an extra hint about writing
                // member numbers that contain operators with the v-function form.
                if (StringUtils.isNotEmpty(bottomMessage) && bottomMessage.contains("#DragonEngineException1000")) {
                    bottomMessage += ResManager.loadKDString("成员编码中存在运算符号的请使用带v函数的写法"
                            , "ScriptBuiltin_42", "fi-bcm-computing", new Object[0]);
                }
                if (exception.getScriptStack() != null && exception.getScriptStack().length > 0) {
                    if (StringUtils.isNotEmpty(exception.getScriptStack()[0].functionName)) {
                        sb.append(String.format(ResManager.loadKDString("%s函数执行失败"
                                , "RuleExecuteServiceHelper_1", "fi-bcm-computing", new Object[0])
                                , exception.getScriptStack()[0].functionName)).append(",");
                    }
                    // The first frame names the function, and the last frame gives the location
                    // written as file:line.
                    scriptStackElement = exception.getScriptStack()[exception.getScriptStack().length - 1];
                    sb.append(String.format("at %s:%s", scriptStackElement.fileName, scriptStackElement.lineNumber)).append(System.lineSeparator())
                            .append(bottomMessage);
                } else {
                    // When there is no script stack, the location comes from the Rhino exception's
                    // own source name and line number.
                    sb.append(String.format("at %s:%s", ((RhinoException) ex).sourceName(), ((RhinoException) ex).lineNumber())).append(System.lineSeparator())
                            .append(bottomMessage);
                }
                if (!isDebug) {
                    sb.append(System.lineSeparator()).append(ThrowableHelper.toString(e));
                }
                return sb.toString();
            }
        }
        if (isDebug) {
            return sb.append(getBottomMessage(bottomEx)).toString();
        }
        return sb.append(e.getMessage()).append(System.lineSeparator()).append(ThrowableHelper.toString(e)).toString();
    }

    private static String getBottomMessage(Throwable bottomEx) {
        return StringUtils.isEmpty(bottomEx.getMessage()) ? ThrowableHelper.toString(bottomEx) : bottomEx.getMessage();
    }

    /**
     * Follows getCause to the end of the chain: for A caused by B caused by C it returns C. When e
     * has no cause it returns e itself.
     */
    private static Throwable getBottomEx(Throwable e) {
        Throwable bottomEx = e.getCause();
        while (bottomEx != null) {
            if (bottomEx.getCause() == null) {
                return bottomEx;
            } else {
                bottomEx = bottomEx.getCause();
            }
        }
        return e;
    }

    private static String getBizNumber(long bizRuleId) {
        // The rule number is read once per thread and rule id, then served from ThreadCache.
        return ThreadCache.get("getBizNumber:" + bizRuleId, () -> BusinessDataServiceHelper.loadSingleFromCache(bizRuleId, "bcm_bizruleentity", "number").getString("number"));
    }

    /**
     * 获取一个OlapConnection
     *
     * @param cube
     * @return
     */
    public static OlapConnection getOlapConnection(String cube) {
        return getOlapConnection(cube, false);
    }

    public static OlapConnection getOlapConnection(String cube, boolean isNestedOpenClose) {
        // The returned connection is not opened; callers must call Open and Close themselves, as
        // excuteScript4ReportParams does.
        OlapConnection conn = new OlapConnection(OlapConstant.getConnectSerial(cube, isNestedOpenClose));
        String password = OlapConstant.getConnectMsg(cube).getPassword();
        // A password stored with the OlapPwd_ prefix has the prefix removed and the rest
        // AES-decrypted. Any other password is used as stored.
        if (password.startsWith("OlapPwd_")) {
            String subPwd = password.substring("OlapPwd_".length());
            password = EncrypterFactory.getAesEncrypter().decrypt(subPwd);
        }
        conn.setUserName(OlapConstant.getConnectMsg(cube).getUsername());
        conn.setPassword(password);
        return conn;
    }
}
