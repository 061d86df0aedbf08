package kd.fi.bcm.business.convert.factor;

import java.util.Arrays;

import kd.fi.bcm.common.enums.CvtFactorEnum;

/**
 * One factor of a conversion equation: an amount or a rate, read at the cube point its parameters
 * name (one member per result column, without the measure). A factor that cannot be read (e.g. a
 * previous period that does not exist) is not effective and counts as zero.
 */
public class CvtFactor {

    private final CvtFactorEnum factor;
    /**
     * Not final: the parameters are rewritten to the point the factor actually reads.
     */
    private String[] params;
    /**
     * True until reading finds the point missing. The expression then writes this factor as 0.
     */
    private boolean effective = true;

    public CvtFactor(CvtFactorEnum factor, String[] params) {
        this.factor = factor;
        this.params = params;
    }

    public CvtFactorEnum getFactor() {
        return factor;
    }

    /**
     * The factor's name in its expression.
     */
    public String getName() {
        // The enum name is the factor's name in the expression, so two factors of the same kind
        // share one name.
        return factor.name();
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public boolean isEffective() {
        return effective;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }

    @Override
    public String toString() {
        return factor.name() + Arrays.toString(params);
    }
}
