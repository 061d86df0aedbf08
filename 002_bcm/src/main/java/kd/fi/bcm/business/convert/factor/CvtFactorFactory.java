package kd.fi.bcm.business.convert.factor;

import kd.fi.bcm.common.enums.CvtFactorEnum;

/**
 * Creates the factors of conversion equations.
 */
public class CvtFactorFactory {

    private CvtFactorFactory() {
    }

    /**
     * A factor at the point of the given row parameters; the factor gets its own copy of them, as
     * its parameters are later rewritten to the point it reads.
     */
    public static CvtFactor instance(CvtFactorEnum factor, String[] params) {
        // Null params give an empty array. The copy keeps later rewriting of the factor's params
        // from reaching the caller's array.
        return new CvtFactor(factor, params == null ? new String[0] : params.clone());
    }
}
