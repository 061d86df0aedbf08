/*
 * Extends the external-data save command for saving rules. A failed size check is rethrown as a
 * BizRuleException, the value check always passes, and getSrcStr returns the fixed source marker
 * held in srcStr.
 */
package kd.fi.bcm.business.bizrule.extendscript;

import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.common.exception.BizRuleException;

public class SaveCommand extends EDSaveComInfo {
    private String srcStr = "RLE";

    public SaveCommand(String modelNum, String extGroup, String extendModelNum) {
        super(modelNum, extGroup, extendModelNum);
    }

    @Override
    protected boolean checkSize(Object[] value, String[] dimValues) {
        try {
            return super.checkSize(value, dimValues);
        } catch (Exception e) {
            // Any exception from the parent's size check is wrapped, so callers only see the
            // rule-specific exception type.
            throw new BizRuleException(e);
        }
    }

    //规则保存时不校验值
    @Override
    protected boolean checkValue(Object[] values) {
        return true;
    }

    @Override
    public String getSrcStr() {
        return srcStr;
    }
}
