/*
 * Describes each condition method of a business rule by three parts: its stored value, a script
 * fragment, and the expected result text. Most negated methods reuse their positive twin's
 * fragment and differ only in expecting false instead of true. getEnumByValue maps a stored value
 * back to its constant, and toString returns the display name.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Methods of a business-rule condition: the stored value, the script the condition becomes (a format for the value where it takes one) and the result the method is compared to.
 */
public enum CheckMethodEnum {
    /**
     * EQUAL and NOT_EQUAL differ in both operator and expected result. In every other pair the
     * script stays the same and only the result flips.
     */
    EQUAL("=", "==", "true", new MultiLangEnumBridge("等于", "CheckMethodEnum_0", "fi-bcm-common")),
    NOT_EQUAL("!=", "!=", "false", new MultiLangEnumBridge("不等于", "CheckMethodEnum_1", "fi-bcm-common")),
    INCLUDE("in", "includes", "true", new MultiLangEnumBridge("包含", "CheckMethodEnum_2", "fi-bcm-common")),
    NOT_INCLUDE("notin", "includes", "false", new MultiLangEnumBridge("不包含", "CheckMethodEnum_3", "fi-bcm-common")),
    DETAIL("isleaf", "isLeaf()", "true", new MultiLangEnumBridge("是明细成员", "CheckMethodEnum_4", "fi-bcm-common")),
    NOT_DETAIL("notleaf", "isLeaf()", "false", new MultiLangEnumBridge("不是明细成员", "CheckMethodEnum_5", "fi-bcm-common")),
    /**
     * The %s in these fragments is a format placeholder that must be filled with the condition's
     * value before the script runs. The first argument stays ctx.E.number exactly as written.
     */
    VALID_LEAF("validleaf", "isValidBase(ctx.E.number, %s)", "true", new MultiLangEnumBridge("是有效明细成员", "CheckMethodEnum_6", "fi-bcm-common")),
    NOT_VALID_LEAF("notvalidleaf", "isValidBase(ctx.E.number, %s)", "false", new MultiLangEnumBridge("不是有效明细成员", "CheckMethodEnum_7", "fi-bcm-common")),
    VALID_CHILD("validchild", "isValidChild(ctx.E.number, %s)", "true", new MultiLangEnumBridge("是有效直接下级成员", "CheckMethodEnum_8", "fi-bcm-common")),
    NOT_VALID_CHILD("notvalidchild", "isValidChild(ctx.E.number, %s)", "false", new MultiLangEnumBridge("不是有效直接下级成员", "CheckMethodEnum_9", "fi-bcm-common")),
    VALID_SUBORDINATE("validsub", "isValidDescendant(ctx.E.number, %s)", "true", new MultiLangEnumBridge("是有效下级成员", "CheckMethodEnum_10", "fi-bcm-common")),
    NOT_VALID_SUBORDINATE("notvalidsub", "isValidDescendant(ctx.E.number, %s)", "false", new MultiLangEnumBridge("不是有效下级成员", "CheckMethodEnum_11", "fi-bcm-common"));

    private final String value;
    private final String express;
    private final String defaultCondition;
    private final MultiLangEnumBridge bridge;

    CheckMethodEnum(String value, String express, String defaultCondition, MultiLangEnumBridge bridge) {
        this.value = value;
        this.express = express;
        this.defaultCondition = defaultCondition;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getExpress() {
        return express;
    }

    public String getDefaultCondition() {
        return defaultCondition;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static CheckMethodEnum getEnumByValue(String value) {
        for (CheckMethodEnum e : values()) {
            // Exact, case-sensitive match on the stored value. A null argument returns null, since
            // equals on a constant's value is false.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** The method's name, as listed in messages. */
    @Override
    public String toString() {
        // Returns getName, so concatenation and printed lists show the loaded name rather than the
        // constant's identifier.
        return getName();
    }
}
