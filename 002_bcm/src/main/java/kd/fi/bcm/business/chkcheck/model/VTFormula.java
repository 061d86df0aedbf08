package kd.fi.bcm.business.chkcheck.model;

import java.util.List;

import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * A check formula split into its encoded expression and the formulas (V, X ...) it calls; the
 * code of a formula in the expression is its UUID.
 */
public class VTFormula {

    private final Pair<String, List<IFormula>> pair;

    public VTFormula(String formula) throws Exception {
        // The formula is parsed once, here. A parse failure throws from the constructor, never
        // later from getPair.
        this.pair = new ExpressParser().parse(formula, new EncoderService());
    }

    public Pair<String, List<IFormula>> getPair() {
        return pair;
    }
}
