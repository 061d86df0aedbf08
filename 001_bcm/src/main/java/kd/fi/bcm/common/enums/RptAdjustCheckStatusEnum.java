package kd.fi.bcm.common.enums;

/**
 * Whether an adjustment was checked against reconciliation (checkstatus).
 */
public enum RptAdjustCheckStatusEnum {
    NOTCHECKED("0"),
    CHECKED("1");

    private final String value;

    RptAdjustCheckStatusEnum(String value) {
        this.value = value;
    }

    public String getStatus() {
        return value;
    }
}
