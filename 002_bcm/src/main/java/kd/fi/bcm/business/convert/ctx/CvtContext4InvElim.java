/*
 * Translation context with the same initialisation as CvtContext, except that it is always built
 * unforced and reports itself as being for investment elimination.
 */
package kd.fi.bcm.business.convert.ctx;

@Deprecated
public class CvtContext4InvElim extends CvtContext {

    public CvtContext4InvElim(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, String process) {
        super(modelVo, cvtCurrVo, fixScopeParameter, process, false);
    }

    @Override
    protected void initCondition() {
        super.initCondition();
    }

    @Override
    public boolean isConvert4InvElim() {
        return true;
    }
}
