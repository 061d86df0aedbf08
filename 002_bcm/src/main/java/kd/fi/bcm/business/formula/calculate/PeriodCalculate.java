package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.PeriodFormula;

/**
 * Period("Cell") or Period("Rpt"): the period of the cell (its month) or of the report (the report's
 * month), the period member's number as data collection hands them.
 */
public class PeriodCalculate extends AbstractCalculate<PeriodFormula> {

    @Override
    protected void initFormula() {
        // the months are set on each formula
    }

    @Override
    protected void execCalculate(List<PeriodFormula> formulas) {
        for (PeriodFormula f : formulas) {
            // No parameter gives "", which matches neither name and is reported as invalid.
            // Matching ignores case and surrounding spaces, so " rpt " selects the report's month.
            String which = f.getParamList().isEmpty() ? "" : f.getParamList().get(0).toString().trim();
            if ("Cell".equalsIgnoreCase(which)) {
                f.fillBack(f.getCellMonth());
            } else if ("Rpt".equalsIgnoreCase(which)) {
                f.fillBack(f.getRptMonth());
            } else {
                // The message shows the trimmed parameter.
                f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "PeriodCalculate_0",
                        "fi-bcm-business", new Object[0]), which)));
            }
        }
    }
}
