package kd.fi.bcm.business.convert.ctx;

/**
 * The conversion context of an adjustment: used to find the rate of adjustment amounts, so it does
 * not convert the whole point and never counts as already converted.
 */
public class CvtContext4Adjust extends CvtContext {

    public CvtContext4Adjust(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
    }

    @Override
    public boolean isConvertAll() {
        // Never reports that the whole point was converted.
        return false;
    }
}
