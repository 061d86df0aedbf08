package kd.fi.bcm.common.enums.integration;

/**
 * Check state of an integration run log.
 */
public enum CheckStatusEnum {
    /**
     * Stored as text: FAIL is "0" and SUCCESS is "1".
     */
    FAIL("0"),
    SUCCESS("1");

    private final String value;

    CheckStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
