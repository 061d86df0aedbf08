package kd.fi.bcm.common.enums;

/**
 * Execution status of a business-rule run record (execstatus).
 */
public enum BRExecStatusEnum {
    /**
     * Codes are texts, so compare them with equals, not as numbers.
     */
    EXECUTING("0"),
    SUCCESS("1"),
    FAILED("2");

    private final String index;

    BRExecStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
