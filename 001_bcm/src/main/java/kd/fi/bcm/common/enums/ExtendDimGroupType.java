package kd.fi.bcm.common.enums;

/**
 * Kind of an extension data model group: common extension data or equity (investment) data.
 */
public enum ExtendDimGroupType {
    COMMON("1"),
    EQUITY("2");

    private final String value;

    ExtendDimGroupType(String value) {
        this.value = value;
    }

    public String getIndex() {
        return value;
    }

    /** The constant of a stored value; null for an unknown one. */
    public static ExtendDimGroupType getEnumByIndex(String value) {
        for (ExtendDimGroupType e : values()) {
            // An exact, case-sensitive match with no trimming, so null or " 1 " yields null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
