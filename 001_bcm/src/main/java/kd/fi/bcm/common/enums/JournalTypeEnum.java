package kd.fi.bcm.common.enums;

/**
 * Journal type of an adjustment (journaltype): normal, carried each period, or carried each year.
 */
public enum JournalTypeEnum {
    NORMAL("0", new MultiLangEnumBridge("普通", "JournalTypeEnum_0", "fi-bcm-common")),
    PERIOD("1", new MultiLangEnumBridge("期间持续", "JournalTypeEnum_1", "fi-bcm-common")),
    YEAR("2", new MultiLangEnumBridge("年度持续", "JournalTypeEnum_2", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    JournalTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getKey() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static JournalTypeEnum getEumByKey(String value) {
        for (JournalTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
