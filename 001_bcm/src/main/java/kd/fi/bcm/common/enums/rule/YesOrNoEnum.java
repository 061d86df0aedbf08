package kd.fi.bcm.common.enums.rule;

/**
 * Yes/no condition values of a business rule and their script text.
 */
public enum YesOrNoEnum {
    /**
     * The stored "1" or "0" maps to the script literal true or false.
     */
    YES("1", "true"),
    NO("0", "false");

    private final String value;
    private final String jsScript;

    YesOrNoEnum(String value, String jsScript) {
        this.value = value;
        this.jsScript = jsScript;
    }

    public String getJsScript() {
        return jsScript;
    }

    /** The constant of a stored value; null for an unknown one. */
    public static YesOrNoEnum getEnumByValue(String value) {
        // Exact match with no trim; null or any other text gives null.
        for (YesOrNoEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
