/*
 * Holds one immutable debug log entry of a business rule: a level and a text. It is serializable
 * and prints as the level, a colon, then the text.
 */
package kd.fi.bcm.common.log;

import java.io.Serializable;

import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;

/**
 * 业务规则调试日志的一条：级别与内容
 */
public class BizRuleDebugLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BizRuleDebugLogInfoEnum level;
    private final String info;

    public BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        this.level = level;
        this.info = info;
    }

    public BizRuleDebugLogInfoEnum getLevel() {
        return level;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // A null level or info prints as the word null.
        return level + ":" + info;
    }
}
