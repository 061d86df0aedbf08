package kd.fi.bcm.common.enums;

/**
 * Kind of a data-collection log line (type).
 */
public enum DataCollectLogEnum {
    TIP('1'),
    ERROR('2');

    /**
     * Codes are chars, so compare them with ==, not with a string.
     */
    public final char index;

    DataCollectLogEnum(char index) {
        this.index = index;
    }
}
