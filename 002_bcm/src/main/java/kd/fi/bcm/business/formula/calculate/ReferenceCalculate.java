package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * Values cell references (CELLREF) and areas (AreaRef): a cell whose formula is pooled in the same
 * calculation by its result, any other from the calculation's providers: the nested results, then
 * the external data provider, by code and then by reference text.
 */
public class ReferenceCalculate extends AbstractCalculate<Formula> {

    @Override
    protected void execCalculate(List<Formula> formulas) {
        for (Formula f : formulas) {
            try {
                // A formula with no parameters uses its own text as the reference.
                ParamItem ref = f.getParamList().isEmpty() ? new ParamItem(f.toString()) : f.getParamList().get(0);
                // The service is keyed by the reference text, and the lookup is passed as a
                // supplier rather than its result.
                Object value = _ctx.getCalculateService().refValue(ref.getParam().toString(), () -> getRefValue(f.getUUID(), ref));
                // An Exception returned as a value becomes the formula's error instead of being
                // filled back.
                if (value instanceof Exception) {
                    f.setException((Exception) value);
                } else {
                    f.fillBack(value);
                }
            } catch (Exception e) {
                // A failure stays on this formula; the rest of the batch still runs.
                f.setException(e);
            }
        }
    }

    @Override
    protected void initFormula() {
        // a reference has nothing to prepare
    }
}
