package kd.fi.bcm.common.enums;

/**
 * Journal type of an adjustment (journaltype): normal, carried each period, or carried each year.
 */
public enum JournalTypeEnum {
    NORMAL("0"),
    PERIOD("1"),
    YEAR("2");

    private final String value;

    JournalTypeEnum(String value) {
        this.value = value;
    }

    public String getKey() {
        return value;
    }

    /** The constant of a stored value; null for an unknown one. */
    public static JournalTypeEnum getEumByKey(String value) {
        for (JournalTypeEnum e : values()) {
            // An exact match without trimming, so a null or unknown journaltype yields null and
            // callers must check.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
