package kd.fi.bcm.business.model.formula;

/**
 * A ledger account formula (acct(...)) of a floating row of a data collection: the formula engine
 * calculates it like any engine expression, alone by {@link #excute(Long)} or, grouped by its
 * assist dimensions, in a batch of the collect service which keeps its status.
 */
public class AcctFormulaModel extends AcctJudgeFormula {

    public AcctFormulaModel(String formulaStr) {
        super(formulaStr);
    }

    @Override
    public String toString() {
        // Shows only the formula text. Parameters, result, message and status are left out.
        return "AcctFormulaModel{" + formulaStr + "}";
    }
}
