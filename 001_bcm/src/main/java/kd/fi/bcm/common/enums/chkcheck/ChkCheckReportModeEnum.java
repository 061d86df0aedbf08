package kd.fi.bcm.common.enums.chkcheck;

/**
 * Which report processes a scheduled check runs on.
 */
public enum ChkCheckReportModeEnum {
    /**
     * Codes start at "1", so the ordinal and the stored mode differ by one.
     */
    ONLY_ERPT("1"),
    MIX("2");

    private final String value;

    ChkCheckReportModeEnum(String value) {
        this.value = value;
    }

    public String getMode() {
        return value;
    }
}
