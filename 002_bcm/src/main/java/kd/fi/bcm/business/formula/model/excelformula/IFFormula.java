package kd.fi.bcm.business.formula.model.excelformula;

/**
 * IF(condition, then, else): a failed branch only fails the formula when it is the one taken.
 */
public class IFFormula extends ExcelFormula {

    public IFFormula() {
        this("IF");
    }

    public IFFormula(String name) {
        super(name);
    }

    @Override
    public boolean iSParamCanAccExp(int index) {
        // Index 1 is the then branch and index 2 the else branch. The condition at 0 may not fail.
        return index == 1 || index == 2;
    }
}
