package kd.fi.bcm.common.enums;

/**
 * Kind of an extension data model group: common extension data or equity (investment) data.
 */
public enum ExtendDimGroupType {
    COMMON("1", new MultiLangEnumBridge("通用", "ExtendDimGroupType_0", "fi-bcm-common")),
    EQUITY("2", new MultiLangEnumBridge("权益", "ExtendDimGroupType_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ExtendDimGroupType(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getIndex() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static ExtendDimGroupType getEnumByIndex(String value) {
        for (ExtendDimGroupType e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
