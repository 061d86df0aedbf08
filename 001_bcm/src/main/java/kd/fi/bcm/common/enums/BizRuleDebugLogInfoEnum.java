package kd.fi.bcm.common.enums;

/**
 * Level of a line a business-rule script writes to its debug log.
 */
public enum BizRuleDebugLogInfoEnum {
    DEBUG("DEBUG"),
    LOG("LOG");

    /**
     * The level text equals the constant's name for both constants.
     */
    private final String level;

    BizRuleDebugLogInfoEnum(String level) {
        this.level = level;
    }
}
