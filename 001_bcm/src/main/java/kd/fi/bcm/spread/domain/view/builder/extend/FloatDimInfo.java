package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimension;

/**
 * A dimension column of an extension-data area: the member scopes it floats over, or one fixed
 * member, and how its members are shown.
 */
public class FloatDimInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    /**
     * The scopes start empty and are filled through the live list that getDynaMembScopes returns.
     */
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(2);
    private PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;
    /**
     * A fixed member column does not float over the scopes.
     */
    private boolean isFixMember;

    public FloatDimInfo(IDimension dimension, boolean isFixMember) {
        this.dimension = dimension;
        this.isFixMember = isFixMember;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        // Null is read as NAME and stored, the same default PositionInfo uses.
        if (floatMemDisplayPattern == null) {
            floatMemDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAME;
        }
        return floatMemDisplayPattern;
    }

    /** Whether the column holds one fixed member rather than floating over scopes. */
    public boolean isFixMember() {
        return isFixMember;
    }
}
