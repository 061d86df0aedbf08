package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * Fields of a shareholding record (bcm_invsharerela).
 */
public class InvShareRelaConstant {

    private InvShareRelaConstant() {
    }

    /** The fields that identify a shareholding: one per share case, period, holder and invested company. */
    public static String[] uniqueCombo() {
        // Each call returns a new array, so a caller may change it without affecting others.
        return new String[] {"model", "sharecase", "scenario", "year", "period", "shareholder", "investeecompany"};
    }

    /** The other fields an update of a shareholding writes. */
    public static String[] otherUpdateField() {
        return new String[] {"sharescale", "investdate", "investamount", "remark"};
    }
}
