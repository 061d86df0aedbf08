package kd.fi.bcm.common.enums.chkcheck;

/**
 * Status of a check formula (status).
 */
public enum CHKFormulaStatusEnum {
    /**
     * Stored status is text, not a number; compare by getIndex.
     */
    disable("0"),
    enable("1");

    private final String value;

    CHKFormulaStatusEnum(String value) {
        this.value = value;
    }

    public String getIndex() {
        return value;
    }
}
