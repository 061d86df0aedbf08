/*
 * Holds trace tag lines grouped by the request's trace id, one queue per id. Its JSON form is what
 * RedisTraceLogImpl compresses and stores.
 */
package kd.fi.bcm.business.adjust.trace.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.context.RequestContext;

/**
 * 用于往redis里面存储细粒度的日志内容明细数据
 */
class RedisTraceLogInfo {

    private volatile Map<Object, ConcurrentLinkedQueue<String>> logQueueMap = new ConcurrentHashMap<>();

    public static RedisTraceLogInfo getInstance() {
        // Returns a new instance on every call, not a shared one.
        return new RedisTraceLogInfo();
    }

    public <T> void addTag(String key, T value) {
        // The grouping key is read from the request context at the time of the call, not from the
        // owning log. Each entry has the form key [value]. For example, ("amount", 5) adds "amount
        // [5] ".
        logQueueMap.computeIfAbsent(RequestContext.getOrCreate().getTraceId(), id -> new ConcurrentLinkedQueue<>()).add(key + " [" + value + "] ");
    }

    @Override
    public String toString() {
        // Pretty-printed JSON that keeps null map values and writes dates in a date format.
        return JSON.toJSONString(logQueueMap, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});
    }

    @JsonIgnore
    public boolean isEmpty() {
        return this.logQueueMap.isEmpty();
    }
}
