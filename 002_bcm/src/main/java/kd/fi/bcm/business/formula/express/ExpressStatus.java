package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * An expression added to a calculation: its text, the encoded form that the engine evaluates (each
 * function call replaced by its code), the formulas it holds, and a parse failure.
 */
public class ExpressStatus {

    private final String formula;
    private String parseExpr;
    /**
     * Never null: the setter turns null into an empty list.
     */
    private List<IFormula> formulas = Collections.emptyList();
    private Exception exception;
    private String axis;

    public ExpressStatus(String formula) {
        this.formula = formula;
    }

    /**
     * The expression as written.
     */
    public String getFormula() {
        return formula;
    }

    public String getParseExpr() {
        return parseExpr;
    }

    public void setParseExpr(String parseExpr) {
        this.parseExpr = parseExpr;
    }

    /**
     * The codes (UUIDs) of the expression's top-level formulas in the order they are written.
     */
    public List<String> getChildParseExpr() {
        List<String> uuids = new ArrayList<>(formulas.size());
        for (IFormula f : getTopFormulas()) {
            uuids.add(f.getUUID());
        }
        return uuids;
    }

    /**
     * All formulas of the expression, nested ones first.
     */
    public List<IFormula> getFormulas() {
        // The held list, not a copy. The empty default cannot be changed.
        return formulas;
    }

    public void setFormulas(List<IFormula> formulas) {
        // A copy is kept, so later changes to the caller's list do not reach this status.
        this.formulas = formulas == null ? Collections.emptyList() : new ArrayList<>(formulas);
    }

    /**
     * The formulas at the top level of the expression.
     */
    public List<IFormula> getTopFormulas() {
        List<IFormula> top = new ArrayList<>(formulas.size());
        for (IFormula f : formulas) {
            // Calc level 0 marks a top-level formula; formulas at any other level are nested.
            if (f.getCalcLevel() == 0) {
                top.add(f);
            }
        }
        return top;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    public void setAxis(String axis) {
        this.axis = axis;
    }

    @Override
    public String toString() {
        // The expression as written, not its encoded form.
        return formula;
    }
}
