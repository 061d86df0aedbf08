package kd.fi.bcm.common.enums.rule;

/**
 * How a condition of a business rule joins the one before: nothing (the first), and, or; with its script text.
 */
public enum LinkSymbolEnum {
    /**
     * A blank value maps to EMPTY, whose script adds nothing before the first condition.
     */
    EMPTY("", ""),
    AND("and", " && "),
    OR("or", " || ");

    private final String value;
    private final String jsScript;

    LinkSymbolEnum(String value, String jsScript) {
        this.value = value;
        this.jsScript = jsScript;
    }

    public String getValue() {
        return value;
    }

    public String getJsScript() {
        return jsScript;
    }

    /** The symbol of a stored value; EMPTY for a blank value, null for an unknown one. */
    public static LinkSymbolEnum getEnumByValue(String value) {
        // Null, empty or whitespace-only values give EMPTY before the loop. Other values are
        // trimmed, so " and " finds AND.
        if (value == null || value.trim().isEmpty()) {
            return EMPTY;
        }
        for (LinkSymbolEnum e : values()) {
            if (e.value.equals(value.trim())) {
                return e;
            }
        }
        return null;
    }
}
