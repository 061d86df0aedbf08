package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Comparator;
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
        return sign != null && !sign.isEmpty() ? sign : (getDimension() == null ? null : getDimension().getNumber());
    }

    @Override
    public List<SpreadDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<DynaEntityObject> ownerSupplier) {
        List<SpreadDimensionEntry> entries = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return entries;
        }
        for (DynamicObject row : rows) {
            DynaEntityObject rowOwner = ownerSupplier.get();
            SpreadDimensionEntry entry = new SpreadDimensionEntry(rowOwner);
            if (row.containsProperty("id") && row.get("id") != null) {
                entry.setId(row.getLong("id"));
            }
            entry.setSeq(row.getInt("seq"));
            Dimension dimension = DimensionEntryLoader.loadDimension(row.getDynamicObject("spreaddimension"));
            entry.setDimension(dimension);
            if (row.containsProperty("spreadentitysign")) {
                entry.put("entitysign", row.getString("spreadentitysign"));
            }
            entry.setMember(DimensionEntryLoader.loadMember(rowOwner, dimension, row.getLong("spreadmembid")));
            entries.add(entry);
        }
        entries.sort(Comparator.comparingInt(DynaEntryObject::getSeq));
        return entries;
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = newSimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("spreaddimension", getDimension() == null ? null : getDimension().getId());
        dyna.set("spreadmembid", getMember() == null ? 0L : getMember().getId());
        dyna.set("seq", incrementer.getAndIncrement());
        if (dyna.containsProperty("spreadentitysign")) {
            dyna.set("spreadentitysign", get("entitysign"));
        }
        coll.add(dyna);
        return coll;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "member".equals(key) || "dimension".equals(key);
    }
}
