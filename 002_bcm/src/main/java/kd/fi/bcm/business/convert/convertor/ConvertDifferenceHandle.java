package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.IGenerator;
import kd.fi.bcm.business.convert.ctx.ICvtContext;

/**
 * Generates the translation differences of a conversion in the converted currency: for the
 * accounts set up for them, the current-period difference (CPTraDif = EndingBalance - BOP -
 * CPIncrease + CPDecrease) and the year difference (FYTraDif from BBOY and the year's changes).
 */
public class ConvertDifferenceHandle implements IGenerator {

    private final ICvtContext ctx;

    public ConvertDifferenceHandle(ICvtContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean generate() {
        // Differences are produced by the same step that ends the report conversion chain, so both
        // compute them the same way.
        new CvtInfluenceConvertor(ctx, true).doRunCvtInfluence();
        // Always reports that something was generated.
        return true;
    }
}
