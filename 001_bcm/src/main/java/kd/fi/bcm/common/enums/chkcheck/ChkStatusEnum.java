package kd.fi.bcm.common.enums.chkcheck;

/**
 * Check status of a report (checkedstatus, chkresult).
 */
public enum ChkStatusEnum {
    /**
     * Status 0 means there is no formula; it does not mean a failed check.
     */
    NOFORMULA(0),
    PASS(1),
    UNPASS(2);

    private final int value;

    ChkStatusEnum(int value) {
        this.value = value;
    }

    public int getStatus() {
        return value;
    }
}
