package kd.fi.bcm.common.enums;

/**
 * Debit/credit direction of an account member (drcrdirect).
 */
public enum DrCRDirectEnum {
    NONE("0"),
    BORROW_PLUS_lOAN_MINUS("1"),
    BORROW_MINUS_LOAN_PLUS("2");

    /**
     * This field is public and final, so reading it directly equals calling getOIndex.
     */
    public final String index;

    DrCRDirectEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }
}
