/*
 * Carries one operation's trace record from the publisher to the consumer, which persists it with
 * save. The sending side fills the fields through setters; save maps each field onto a new
 * bcm_tracelog object, lifts the ruleid entry of the trace map into its own field and stores the
 * whole map as JSON.
 */
package kd.fi.bcm.common.trace;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 追踪日志消息：一次操作（追踪号、操作、描述、操作人、时间）及当时的追踪信息；经消息队列发出，由消费方保存（bcm_tracelog）
 */
public class TraceLogMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String traceId;
    private String bizAppId;
    private String bizObjId;
    private String opName;
    private String opDescription;
    /**
     * Primitive, so a message whose user was never set saves 0.
     */
    private long userId;
    private Date opTime;
    /**
     * Starts empty, and setTraceInfo turns null into an empty map, so save can read ruleid without
     * a null check.
     */
    private Map<String, String> traceInfo = new LinkedHashMap<>();

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public void setBizObjId(String bizObjId) {
        this.bizObjId = bizObjId;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setTraceInfo(Map<String, String> traceInfo) {
        this.traceInfo = traceInfo == null ? new LinkedHashMap<>() : traceInfo;
    }

    /**
     * 保存为一条追踪日志（bcm_tracelog）
     */
    public void save() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_tracelog");
        log.set("traceid", traceId);
        log.set("bizappid", bizAppId);
        log.set("bizobjid", bizObjId);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("userid", userId);
        log.set("optime", opTime);
        // Null when no ruleid entry was in the trace cache when the message was built.
        log.set("ruleid", traceInfo.get("ruleid"));
        log.set("traceinfo", ObjectSerialUtil.toJson(traceInfo));
        // Saves the single new object in its own call, one save per message.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
