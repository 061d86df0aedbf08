package kd.fi.bcm.common.enums;

/**
 * Which year a beginning-of-year value is taken from.
 */
public enum FyEnum {
    CURRENT("0"),
    PRE("1");

    /**
     * A public final code read directly. This enum has no lookup by code.
     */
    public final String index;

    FyEnum(String index) {
        this.index = index;
    }
}
