package kd.fi.bcm.business.invest.changecase;

import java.io.Serializable;

/**
 * A dimension scope of a change case: a member and the range (RangeEnum value) of its members the
 * case covers.
 */
public class DimScope implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields stay 0 until set. With the dimension id they form the member cache key in
     * InvChangeCaseEntryService.
     */
    private long memId;
    private int scope;

    public long getMemId() {
        return memId;
    }

    public void setMemId(long memId) {
        this.memId = memId;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
