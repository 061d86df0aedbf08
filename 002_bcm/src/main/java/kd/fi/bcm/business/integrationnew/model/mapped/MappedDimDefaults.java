/*
 * Pairs one dimension with an ordered, growing list of default members; addDefVal appends even
 * duplicates and returns this for chaining, and getDefVals hands out the live list.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.List;

/**
 * A mapped dimension with its default members, in their order.
 */
public class MappedDimDefaults {

    private final MappedDimItem dimItem;
    private final List<MappedDefaultVal> defVals = new ArrayList<>();

    public MappedDimDefaults(MappedDimItem dimItem) {
        this.dimItem = dimItem;
    }

    public MappedDimItem getDimItem() {
        return dimItem;
    }

    public List<MappedDefaultVal> getDefVals() {
        return defVals;
    }

    public MappedDimDefaults addDefVal(MappedDefaultVal val) {
        defVals.add(val);
        return this;
    }
}
