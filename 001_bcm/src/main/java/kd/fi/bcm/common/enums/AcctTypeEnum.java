package kd.fi.bcm.common.enums;

/**
 * Kinds of account formula; the name is the formula function a handler answers to.
 */
public enum AcctTypeEnum {
    ACCT("ACCT");

    /**
     * This field is separate from name(); here both are ACCT.
     */
    public final String name;

    AcctTypeEnum(String name) {
        this.name = name;
    }
}
