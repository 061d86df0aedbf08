package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

/**
 * A column of an extension-data area computed from others: the column and its formula.
 */
public class CalculateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String calcol;
    private String formula;

    /**
     * Both values are set only here and never changed.
     */
    public CalculateInfo(String calcol, String formula) {
        this.calcol = calcol;
        this.formula = formula;
    }

    public String getCalcol() {
        return calcol;
    }
}
