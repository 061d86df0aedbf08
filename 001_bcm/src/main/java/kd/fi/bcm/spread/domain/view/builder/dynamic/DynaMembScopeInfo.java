package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimMember;

/**
 * A member and the scope taken from it (a RangeEnum value: the member, its children, ...) that
 * fills a floating line; custom when the member is a property value rather than a dimension member.
 */
public class DynaMembScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private IDimMember member;
    private int rangeId;
    private boolean isCustom;

    /**
     * All three values are set only here and do not change afterwards.
     */
    public DynaMembScopeInfo(IDimMember member, int rangeId, boolean isCustom) {
        this.member = member;
        this.rangeId = rangeId;
        this.isCustom = isCustom;
    }

    public IDimMember getMember() {
        return member;
    }

    public int getRangeId() {
        return rangeId;
    }

    public boolean isCustom() {
        return isCustom;
    }
}
