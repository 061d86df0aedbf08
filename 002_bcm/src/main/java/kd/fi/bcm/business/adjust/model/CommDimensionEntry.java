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
 * 公共维度分录: a dimension of an adjustment (or adjustment template) fixed to one member for all
 * its rows, read from and written to the commembentry entry (comdimension, commembid, seq).
 */
public class CommDimensionEntry extends DynaEntryObject
        implements ILoader<DynamicObjectCollection, List<CommDimensionEntry>, DynaEntityObject> {

    private static final long serialVersionUID = 1L;

    public CommDimensionEntry(DynaEntityObject owner) {
        // Without an owner the entry binds to the report adjustment's common member entry; with
        // one it uses the owner's entity number, so template entries bind to the template's own
        // entry.
        setDataEntityNumber(owner == null ? "bcm_rptadjust.commembentry" : owner.getCommonDataEntityNumber());
    }

    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    public void setDimension(Dimension dimension) {
        put("dimension", dimension);
    }

    /**
     * The member the dimension is fixed to; null when none is chosen.
     */
    public Member getMember() {
        return (Member) get("member");
    }

    public void setMember(Member member) {
        put("member", member);
    }

    /**
     * The entity sign of the column, or else the dimension number.
     */
    @Override
    public String getNumber() {
        String sign = (String) get("entitysign");
        // An empty entity sign counts as none. With neither a sign nor a dimension the number is
        // null.
        return sign != null && !sign.isEmpty() ? sign : (getDimension() == null ? null : getDimension().getNumber());
    }

    @Override
    public List<CommDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<DynaEntityObject> ownerSupplier) {
        // The "com" prefix selects the comdimension, commembid and comentitysign fields of each
        // row.
        return DimensionEntryLoader.loadEntries(rows, ownerSupplier, "com", CommDimensionEntry::new);
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // An entry without a member is written with member id 0, which loading reads back as no
        // member.
        return DimensionEntryLoader.genEntryRow(this, newSimpleDynamicObject(), parent, incrementer, "com");
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Member and dimension are held as objects rather than plain row values, so they are added
        // to the fields the base class includes.
        return super.isIncludeField(key) || "member".equals(key) || "dimension".equals(key);
    }
}
