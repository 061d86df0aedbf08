package kd.fi.bcm.common.enums;

/**
 * Child parameters of the account collection setting (CM014): the business type value each is kept under.
 */
public enum AcctCollectConfigTypeEnum {
    /**
     * The number must equal the stored business type value.
     */
    ISSTRINGCHECK("isstringcheck");

    private final String number;

    AcctCollectConfigTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
