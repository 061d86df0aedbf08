package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Constants of distributing investment sheets to orgs.
 */
public class InvSheetDistributeConstant {

    private InvSheetDistributeConstant() {
    }

    /** Which orgs under a chosen merge node a sheet goes to. */
    public enum MemRangeComboEnum {
        /**
         * The code is the text stored on records, so it must stay stable for stored values to map
         * back.
         */
        INDEPENDENT_LEGAL_PERSON_SELF("1"),
        INDEPENDENT_LEGAL_PERSON_ALL_SUB("2");

        private final String code;

        MemRangeComboEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
