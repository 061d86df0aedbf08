package kd.fi.bcm.common.enums;

/**
 * The preset dimensions of a model: the dimension number and its short number (the prefix of a
 * member in formulas, "E.Org1").
 */
public enum DimTypesEnum {
    ENTITY("Entity", "E"),
    ACCOUNT("Account", "A"),
    /**
     * Short numbers have one or two letters, and lookups compare the whole string, so "F" matches
     * nothing.
     */
    YEAR("Year", "FY"),
    PERIOD("Period", "P"),
    SCENARIO("Scenario", "S"),
    PROCESS("Process", "BP"),
    CURRENCY("Currency", "C"),
    AUDITTRIAL("AuditTrail", "AT"),
    CHANGETYPE("ChangeType", "CT"),
    /**
     * The number "InternalCompany" differs from the constant name. Look up by number with
     * getDimTypesEnumByNumber, not with valueOf.
     */
    INTERCOMPANY("InternalCompany", "IC"),
    MULTIGAAP("MultiGAAP", "MG"),
    DATASORT("DataSort", "DS"),
    DATATYPE("DataType", "DT"),
    MYCOMPANY("MyCompany", "MC");

    private final String number;
    private final String shortNumber;

    DimTypesEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** The constant whose dimension number matches, ignoring case; null for any other dimension. */
    public static DimTypesEnum getDimTypesEnumByNumber(String number) {
        for (DimTypesEnum type : values()) {
            // A null number never matches, since equalsIgnoreCase(null) is false, so null yields
            // null.
            if (type.number.equalsIgnoreCase(number)) {
                return type;
            }
        }
        return null;
    }

    /** The constant whose short number matches, ignoring case; null for any other dimension. */
    public static DimTypesEnum getDimTypesEnumByShowNumber(String shortNumber) {
        for (DimTypesEnum type : values()) {
            if (type.shortNumber.equalsIgnoreCase(shortNumber)) {
                return type;
            }
        }
        return null;
    }

    /** The short number of a preset dimension number; any other number is returned unchanged. */
    public static String getShortNumberByNumber(String number) {
        DimTypesEnum type = getDimTypesEnumByNumber(number);
        // Custom dimensions pass through: "Entity" gives "E", while "Custom1" stays "Custom1".
        return type == null ? number : type.shortNumber;
    }
}
