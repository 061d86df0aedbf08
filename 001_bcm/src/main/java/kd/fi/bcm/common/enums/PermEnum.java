package kd.fi.bcm.common.enums;

/**
 * Data permission on a member: none, read only, read and write. The value falls as the permission
 * widens (PermHandlerStrategy keys a combination by its values in falling order, "2#1" for none
 * or read).
 */
public enum PermEnum {
    /**
     * A larger value is narrower, so the larger of two permissions is the stricter one.
     */
    NOPERM(2),
    READONLY(1),
    READWRITE(0);

    private final int value;

    PermEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
