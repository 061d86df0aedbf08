package kd.fi.bcm.common.enums.dimension;

/**
 * The system dimensions a model may have: number, short number, member entity and the field
 * ("sign") that holds the dimension in extension data.
 */
public enum SysDimensionEnum {
    /**
     * getEnumByNumber matches the number only and never the short number.
     */
    Entity("Entity", "E", "bcm_entitymembertree", "entity"),
    Account("Account", "A", "bcm_accountmembertree", "account"),
    Scenario("Scenario", "S", "bcm_scenemembertree", "scenario"),
    Year("Year", "FY", "bcm_fymembertree", "year"),
    Period("Period", "P", "bcm_periodmembertree", "period"),
    Process("Process", "BP", "bcm_processmembertree", "process"),
    Currency("Currency", "C", "bcm_currencymembertree", "currency"),
    AuditTrail("AuditTrail", "AT", "bcm_audittrialmembertree", "audittrail"),
    ChangeType("ChangeType", "CT", "bcm_changetypemembertree", "changetype"),
    InternalCompany("InternalCompany", "IC", "bcm_icmembertree", "internalcompany"),
    MultiGAAP("MultiGAAP", "MG", "bcm_rulemembertree", "multigaap"),
    DataSort("DataSort", "DS", "bcm_datasortmembertree", "datasort"),
    MyCompany("MyCompany", "MC", "bcm_mycompanymembertree", "mycompany"),
    /**
     * These three share one member entity, so a lookup by entity always returns Project.
     */
    Project("Project", "PJ", "bcm_userdefinedmembertree", "project"),
    BusinessPartner("BusinessPartner", "BT", "bcm_userdefinedmembertree", "businesspartner"),
    MultiBook("MultiBook", "MB", "bcm_userdefinedmembertree", "multibook");

    private final String number;
    private final String shortnumber;
    private final String memberTreemodel;
    private final String sign;

    SysDimensionEnum(String number, String shortnumber, String memberTreemodel, String sign) {
        this.number = number;
        this.shortnumber = shortnumber;
        this.memberTreemodel = memberTreemodel;
        this.sign = sign;
    }

    public String getNumber() {
        return number;
    }

    public String getShortnumber() {
        return shortnumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /** The entity the dimension's members are read from. */
    public String getMemberTreefrom() {
        // Returns the same entity as getMemberTreemodel.
        return memberTreemodel;
    }

    public String getSign() {
        return sign;
    }

    /** The dimension whose number matches, ignoring case; null for a user-defined dimension. */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum dim : values()) {
            // A null number matches nothing and gives null, because equalsIgnoreCase(null) is
            // false.
            if (dim.number.equalsIgnoreCase(number)) {
                return dim;
            }
        }
        return null;
    }

    /**
     * The dimension whose member entity matches; the first of those sharing the user-defined
     * entity, null for an unknown entity.
     */
    public static SysDimensionEnum getEnumByMemberTreemodel(String memberTreemodel) {
        for (SysDimensionEnum dim : values()) {
            // A null entity gives null; for the shared user-defined entity, the first declared
            // constant wins.
            if (dim.memberTreemodel.equalsIgnoreCase(memberTreemodel)) {
                return dim;
            }
        }
        return null;
    }
}
