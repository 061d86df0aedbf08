package kd.fi.bcm.common.enums;

/**
 * Where a merge node takes its report data from (CSTE: consolidated; SIRpt: the single report of the node).
 */
public enum MergeDataSourceEnum {
    /**
     * The codes are the text "1" and "2", read through getIndex.
     */
    CSTE("1"),
    SIRpt("2");

    private final String value;

    MergeDataSourceEnum(String value) {
        this.value = value;
    }

    public String getIndex() {
        return value;
    }
}
