/*
 * Tags OLAP commands and operation logs with the current request's trace id and the thread's trace
 * entries from TraceLogCache. currentTrace builds the joined text that setTraceId puts on a
 * command, and setTraceLog copies an operation log into a TraceLogMsg and publishes it through
 * MQCommonPublisher.
 */
package kd.fi.bcm.common.trace;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.mq.MQCommonPublisher;

/**
 * OLAP 命令与操作日志的追踪：命令带上当前请求的追踪号（及正在执行的业务规则），操作日志另发一条追踪日志消息
 */
public class OlapComTraceUtil {

    private OlapComTraceUtil() {
    }

    /**
     * 当前请求的追踪号；有追踪信息时附在后面，如 4f2a..|ruleid=1001
     */
    static String currentTrace() {
        // With no request context or no trace id the text starts empty but entries still follow,
        // e.g. just |ruleid=1001.
        RequestContext rc = RequestContext.get();
        StringBuilder trace = new StringBuilder(rc == null || rc.getTraceId() == null ? "" : rc.getTraceId());
        // getAll returns a copy in insertion order, so entries appear in the order they were put;
        // with no entries the result is the trace id alone.
        for (Map.Entry<String, String> e : TraceLogCache.getAll().entrySet()) {
            trace.append('|').append(e.getKey()).append('=').append(e.getValue());
        }
        return trace.toString();
    }

    public static void setTraceId(CommandInfo command) {
        command.setTraceId(currentTrace());
    }

    /**
     * 为操作日志发一条追踪日志消息（消息队列 bcm_tracelog）
     */
    public static void setTraceLog(AppLogInfo logInfo) {
        RequestContext rc = RequestContext.get();
        TraceLogMsg msg = new TraceLogMsg();
        msg.setTraceId(rc == null ? null : rc.getTraceId());
        msg.setBizAppId(logInfo.getBizAppID());
        msg.setBizObjId(logInfo.getBizObjID());
        msg.setOpName(logInfo.getOpName());
        msg.setOpDescription(logInfo.getOpDescription());
        // The request's current user is used; the log's own user is used only when there is no
        // request context.
        msg.setUserId(rc == null ? logInfo.getUserID() : rc.getCurrUserId());
        // A log with no operation time gets the service's current time.
        msg.setOpTime(logInfo.getOpTime() == null ? TimeServiceHelper.now() : logInfo.getOpTime());
        // getAll hands over a copy, so later puts or removes on the thread's cache do not alter
        // the message already built.
        msg.setTraceInfo(TraceLogCache.getAll());
        MQCommonPublisher.publishTraceLog(msg);
    }
}
