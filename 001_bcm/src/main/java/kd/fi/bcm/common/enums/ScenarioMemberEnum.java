package kd.fi.bcm.common.enums;

/**
 * Kinds of scenario a period offset is taken in: monthly report scenarios move month by month, the others by their own periods.
 */
public enum ScenarioMemberEnum {
    MRpt("MRpt"),
    QRpt("QRpt"),
    HYRpt("HYRpt"),
    YRpt("YRpt"),
    OTHER("");

    private final String number;

    ScenarioMemberEnum(String number) {
        this.number = number;
    }

    /** The kind of a scenario member number; OTHER for a scenario of no preset kind. */
    public static ScenarioMemberEnum getMemberByNumber(String number) {
        for (ScenarioMemberEnum e : values()) {
            // OTHER is skipped here, so it is reached only as the fallback, for any unknown number
            // and for null.
            if (e != OTHER && e.number.equals(number)) {
                return e;
            }
        }
        return OTHER;
    }
}
