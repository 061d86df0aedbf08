package kd.fi.bcm.common.enums.chkcheck;

/**
 * Whether a check status record was newly made (isnewgenerate).
 */
public enum ChkStatusGenEnum {
    /**
     * Codes are text; a blank value matches neither constant.
     */
    OLD("0"),
    NEW("1");

    private final String value;

    ChkStatusGenEnum(String value) {
        this.value = value;
    }

    public String getGenerateType() {
        return value;
    }
}
