package kd.fi.bcm.common.enums;

/**
 * Kinds of member detail a member range is resolved for.
 */
public enum DetailTypeEnum {
    /**
     * Each code is text, "1" or "2", held in a private field.
     */
    MEMBERPERM("1"),
    OTHERS("2");

    private final String value;

    DetailTypeEnum(String value) {
        this.value = value;
    }
}
