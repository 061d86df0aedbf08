package kd.fi.bcm.common.enums;

/**
 * Kinds of intercompany elimination a reconciliation template checks: the stored value and the elimination process number.
 */
public enum ElimTypeEnum {
    CURRENTACCOUNT("1", "EICA"),
    TRANSACTION("2", "EIT"),
    INVESTMENT("3", "EOE"),
    CASHFLOW("4", "ECF"),
    OTHER("5", "EOther");

    private final String value;
    private final String number;

    ElimTypeEnum(String value, String number) {
        this.value = value;
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    /** The kind of a stored value (given as text or number); null for an unknown value. */
    public static ElimTypeEnum getEnum(Object value) {
        // Checked first because String.valueOf(null) would give the text "null".
        if (value == null) {
            return null;
        }
        // Trimming the text form lets both an Integer 3 and " 3 " resolve to INVESTMENT.
        String text = String.valueOf(value).trim();
        for (ElimTypeEnum e : values()) {
            if (e.value.equals(text)) {
                return e;
            }
        }
        return null;
    }
}
