/*
 * Collects debug output for business rules in per-thread lists keyed by rule id, kept in
 * ThreadCache. log and debug append entries through addInfo, and formatBizLogInfo later drains
 * each rule's list into one text report. It drops DEBUG entries and moves "cost:" entries into the
 * section header. A second mechanism keeps a StringBuilder per key: collectLog2Cache appends to
 * it, getCollectLogs reads it and removeCollectLogs drops it.
 */
package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.json.JSONObject;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;

import org.mozilla.javascript.NativeObject;

public class ScriptDebugLogInfoUtil {
    /**
     * This matches the prefix RuleExecuteServiceHelper writes for rules that take a second or
     * more; formatBizLogInfo uses it to pick those entries out.
     */
    public static final String COST_PREFIX = "cost:";

    private static BizRuleDebugLogInfo newLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        return new BizRuleDebugLogInfo(level, info);
    }

    public static void debug(String ruleid, Object info) {
        addInfo(ruleid, BizRuleDebugLogInfoEnum.DEBUG, info);
    }

    public static void log(String ruleid, Object info) {
        addInfo(ruleid, BizRuleDebugLogInfoEnum.LOG, info);
    }

    /**
     * The list comes from ThreadCache, so entries accumulate per thread until formatBizLogInfo
     * clears them.
     */
    private static void addInfo(String ruleid, BizRuleDebugLogInfoEnum level, Object info) {
        List<BizRuleDebugLogInfo> infolist = getLogInfoByBizRuleId(ruleid);
        infolist.add(newLogInfo(level, info == null ? "null" : transObject(info)));
    }

    /**
     * Converts recursively: a NativeObject or a HashMap (including its subclasses) becomes a JSON
     * object with string keys and values, and an Object[] becomes bracketed, comma-joined text.
     * For example, {1, "x"} becomes "[1, x]". Any other value uses toString, and null becomes
     * "null".
     */
    private static String transObject(Object info) {
        if(info instanceof NativeObject){
            NativeObject nativeObject = (NativeObject) info;
            JSONObject jsonObject = new JSONObject();
            for(Map.Entry<Object, Object> entry : nativeObject.entrySet()){
                jsonObject.put(transObject(entry.getKey()),transObject(entry.getValue()));
            }
            return jsonObject.toJSONString();
        } else if(info instanceof HashMap){
            JSONObject jsonObject = new JSONObject();
            HashMap<Object, Object> map = (HashMap)info;
            for(Map.Entry<Object, Object> entry : map.entrySet()){
                jsonObject.put(transObject(entry.getKey()),transObject(entry.getValue()));
            }
            return jsonObject.toJSONString();
        } else if(info instanceof Object[]){
            StringBuilder stringBuilder = new StringBuilder("[");
            StringJoiner sj = new StringJoiner(", ");
            for(Object o : (Object[])info){
                sj.add(transObject(o));
            }
            stringBuilder.append(sj).append("]");
            return stringBuilder.toString();
        }
        return info == null ? "null" : info.toString();
    }

    public static List<BizRuleDebugLogInfo> getLogInfoByBizRuleId(String ruleId) {
        // The list is created lazily under the bare rule id key and returned by reference, so
        // callers change the cached list directly.
        return ThreadCache.get(ruleId, () -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public static String formatBizLogInfo(String bizLogTitle, Collection<Long> ruleIds) {
        StringBuilder log = new StringBuilder();
        for (Long ruleId : ruleIds) {
            List<BizRuleDebugLogInfo> logs = getLogInfoByBizRuleId(ruleId.toString());
            StringBuilder cost = new StringBuilder();
            // removeIf changes the cached list in place. DEBUG entries are discarded, and cost
            // entries are taken out and joined into the header text.
            logs.removeIf(p -> {
                if (BizRuleDebugLogInfoEnum.DEBUG == p.getLevel()) {
                    return true;
                }
                if (p.getInfo() != null && p.getInfo().startsWith(COST_PREFIX)) {
                    cost.append(p.getInfo());
                    return true;
                }
                return false;
            });

            // 日志信息不为空 才输出
            if (!logs.isEmpty() || cost.length() > 0) {
                log.append("--------------------------------");
                if (cost.length() > 0) {
                    log.append(cost).append("----");
                }
                // The header holds the cost text, the rule's base info from BizRuleServiceHelper,
                // a pipe and the given title, with each remaining entry on its own line after it.
                log.append(BizRuleServiceHelper.getBizRuleBaseInfo(ruleId)).append('|').append(bizLogTitle).append("------------------------\n");
                logs.forEach(l -> log.append(l.getInfo()).append('\n'));
            }
            // The list is emptied so a later call does not report the same entries again.
            logs.clear();
        }
        return log.toString();
    }

    public static void collectLog2Cache(String key, String log) {
        getLogHolder(key).append(log);

    }

    public static String getCollectLogs(String key) {
        return getLogHolder(key).toString();
    }

    private static StringBuilder getLogHolder(String key) {
        // One builder is created per key on first use and stays in ThreadCache until
        // removeCollectLogs is called.
        return ThreadCache.get(key, StringBuilder::new);
    }

    /**
     * 移除收集的日志缓存
     * @param key
     */
    public static void removeCollectLogs(String key) {
        ThreadCache.remove(key);
    }
}
