package kd.fi.bcm.common.constant.invest.invtemplate;

/**
 * Constants of distributing investment templates (and share cases) to orgs.
 */
public class InvDistributeConstant {

    private InvDistributeConstant() {
    }

    /** The range of orgs taken from a chosen org: itself only, or all its non-leaf descendants. */
    public enum MemRangeComboEnum {
        /**
         * Codes are ints held on stored records; changing them stops stored ranges from matching
         * these constants.
         */
        ONLY_SELF(10),
        ALL_SUB_NONBASE(110);

        private final int code;

        MemRangeComboEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
