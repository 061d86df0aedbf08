package kd.fi.bcm.business.formula.model.inv;

import java.util.StringJoiner;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * Keys of the investment formulas built from their parameters.
 */
final class InvFormulaKeys {

    private InvFormulaKeys() {
    }

    /**
     * The parameter texts joined by "#", e.g. "1#2#S#FY2023#M12#A#B".
     */
    static String join(ParamList params) {
        // An empty list gives an empty key.
        StringJoiner sj = new StringJoiner("#");
        for (ParamItem item : params) {
            // This uses toString, so texts join without quotes and numbers in plain form.
            sj.add(item.toString());
        }
        return sj.toString();
    }
}
