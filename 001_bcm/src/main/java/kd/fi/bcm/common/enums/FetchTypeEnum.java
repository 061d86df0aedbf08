package kd.fi.bcm.common.enums;

/**
 * Fetch types of a ledger formula: the balance each reads and the field of a ledger balance row that holds it in local or original currency.
 */
public enum FetchTypeEnum {
    QCYE("QCYE", "beginlocal", "beginfor"),
    NCYE("NCYE", "yearbeginlocal", "yearbeginfor"),
    JFFS("JFFS", "debitlocal", "debitfor"),
    DFFS("DFFS", "creditlocal", "creditfor"),
    JFLJ("JFLJ", "yeardebitlocal", "yeardebitfor"),
    DFLJ("DFLJ", "yearcreditlocal", "yearcreditfor"),
    QMYE("QMYE", "endlocal", "endfor");

    private final String value;
    private final String localField;
    private final String foreignField;

    FetchTypeEnum(String value, String localField, String foreignField) {
        this.value = value;
        this.localField = localField;
        this.foreignField = foreignField;
    }

    public String getValue() {
        return value;
    }

    /**
     * The balance field a fetch type reads: the original-currency field when a currency is named
     * (currencyId not 0), else the local one; null for an unknown fetch type. Every formula type
     * (ZB/SB/PB/TB/FLEX) reads the same balance fields.
     */
    public static String getField(String fetchType, String formulaType, long currencyId) {
        for (FetchTypeEnum e : values()) {
            // Case-sensitive, so "qmye" or a null fetch type matches nothing and yields null.
            if (e.value.equals(fetchType)) {
                // Example: getField("QMYE", "ZB", 0) gives "endlocal", and any other currencyId
                // gives "endfor".
                return currencyId == 0L ? e.localField : e.foreignField;
            }
        }
        return null;
    }
}
