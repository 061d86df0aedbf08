package kd.fi.bcm.business.adjust.model;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;
import kd.fi.bcm.business.template.model.Member;

/**
 * 展开维度分录: a dimension of an adjustment (or adjustment template) entered row by row, read
 * from and written to the spreadmembentry entry (spreaddimension, spreadmembid, seq). Its number
 * is the column's entity sign when it has one (bcm_mergenode for the merge node column),
 * otherwise the dimension number.
 */
public class SpreadDimensionEntry extends DynaEntryObject
        implements ILoader<DynamicObjectCollection, List<SpreadDimensionEntry>, DynaEntityObject> {

    private static final long serialVersionUID = 1L;

    public SpreadDimensionEntry(DynaEntityObject owner) {
        // Without an owner the entry binds to the report adjustment's spread member entry; with
        // one it uses the owner's entity number.
        setDataEntityNumber(owner == null ? "bcm_rptadjust.spreadmembentry" : owner.getSpreadDataEntityNumber());
    }

    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    public void setDimension(Dimension dimension) {
        put("dimension", dimension);
    }

    /**
     * The default member of the column; null when none is set.
     */
    public Member getMember() {
        return (Member) get("member");
    }

    public void setMember(Member member) {
        put("member", member);
    }

    @Override
    public String getNumber() {
        String sign = (String) get("entitysign");
        // An empty entity sign counts as none. With neither a sign nor a dimension the number is
        // null.
        return sign != null && !sign.isEmpty() ? sign : (getDimension() == null ? null : getDimension().getNumber());
    }

    @Override
    public List<SpreadDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<DynaEntityObject> ownerSupplier) {
        // The "spread" prefix selects the spreaddimension, spreadmembid and spreadentitysign
        // fields of each row.
        return DimensionEntryLoader.loadEntries(rows, ownerSupplier, "spread", SpreadDimensionEntry::new);
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // A column without a default member is written with member id 0, which loading reads back
        // as none.
        return DimensionEntryLoader.genEntryRow(this, newSimpleDynamicObject(), parent, incrementer, "spread");
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Member and dimension are held as objects rather than plain row values, so they are added
        // to the fields the base class includes.
        return super.isIncludeField(key) || "member".equals(key) || "dimension".equals(key);
    }
}
