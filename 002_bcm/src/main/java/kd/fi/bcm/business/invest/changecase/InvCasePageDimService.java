package kd.fi.bcm.business.invest.changecase;

/**
 * 变动方案页面维度 (bcm_invcasepagedim): a change of an organisation a change case carries, from an
 * organisation and period to a target organisation (under a target parent) and period, and how
 * its handling went.
 */
public class InvCasePageDimService {

    /**
     * allProperties joins these as "id,model,scenario,..." so that a load selects every field of
     * the page dimension.
     */
    private static final String[] ALL_PROPERTIES = {"id", "model", "scenario", "case", "year", "period", "tarperiod", "org", "tarorg",
            "tarparentorg", "tarorgnumber", "status", "sourcetype", "modifier", "modifydate", "creator", "createdate"};

    private InvCasePageDimService() {
    }

    /**
     * Every field of a page dimension, as a load selects them.
     */
    public static String allProperties() {
        return String.join(",", ALL_PROPERTIES);
    }
}
