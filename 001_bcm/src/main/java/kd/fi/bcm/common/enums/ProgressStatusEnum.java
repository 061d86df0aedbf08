package kd.fi.bcm.common.enums;

/**
 * Status of a merge progress record (fstatus).
 */
public enum ProgressStatusEnum {
    PROCESSING("1"),
    SUCCESS("2"),
    FAIL("3"),
    /**
     * The codes are the text "1" to "5", read through getCode.
     */
    TERMING("4"),
    TERMINATION("5");

    private final String value;

    ProgressStatusEnum(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
