/*
 * Shared by CommDimensionEntry and SpreadDimensionEntry, which pass a field prefix ("com" or
 * "spread") so one set of static helpers serves both entry types. loadEntries turns stored rows
 * into entry objects through a factory, building each row's Dimension with loadDimension and its
 * Member with loadMember. genEntryRow goes the other way and writes one entry into a fresh row. It
 * numbers that row from a counter the caller shares across entries.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Reads and writes the common and spread dimension entries, whose rows differ only in the prefix
 * of their fields (comdimension, commembid, comentitysign; spreaddimension, ...), and builds their
 * dimension and member objects.
 */
final class DimensionEntryLoader {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DimensionEntryLoader() {
    }

    /**
     * The entries of the rows in seq order, each holding its dimension, member and entity sign.
     */
    static <T extends DynaEntryObject> List<T> loadEntries(DynamicObjectCollection rows, Supplier<DynaEntityObject> ownerSupplier,
                                                           String prefix, Function<DynaEntityObject, T> factory) {
        // A null collection gives an empty, modifiable list rather than null.
        List<T> entries = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return entries;
        }
        for (DynamicObject row : rows) {
            // The supplier is called once per row, and that same owner is handed to loadMember,
            // which reads the owner's model to name the member.
            DynaEntityObject rowOwner = ownerSupplier.get();
            T entry = factory.apply(rowOwner);
            // The id is set only when the row type has an id property and it holds a value;
            // otherwise the entry keeps whatever id its constructor left.
            if (row.containsProperty("id") && row.get("id") != null) {
                entry.setId(row.getLong("id"));
            }
            entry.setSeq(row.getInt("seq"));
            Dimension dimension = loadDimension(row.getDynamicObject(prefix + "dimension"));
            entry.put("dimension", dimension);
            // Entity sign is copied only where the row type has the field; without it getNumber
            // falls back to the dimension number.
            if (row.containsProperty(prefix + "entitysign")) {
                entry.put("entitysign", row.getString(prefix + "entitysign"));
            }
            // A stored member id of 0 yields a null member (see loadMember).
            entry.put("member", loadMember(rowOwner, dimension, row.getLong(prefix + "membid")));
            entries.add(entry);
        }
        // Entries are sorted after loading, so row order in the collection does not matter;
        // List.sort is stable, so equal seq values keep their row order.
        entries.sort(Comparator.comparingInt(DynaEntryObject::getSeq));
        return entries;
    }

    /**
     * The entry as one row of a collection under the parent, numbered by the incrementer.
     */
    static DynamicObjectCollection genEntryRow(DynaEntryObject entry, DynamicObject dyna, DynamicObject parent,
                                               AtomicInteger incrementer, String prefix) {
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        Dimension dimension = (Dimension) entry.get("dimension");
        Member member = (Member) entry.get("member");
        // A null dimension is written as null and a null member as 0, the value loadMember reads
        // back as no member, so the round trip keeps the null.
        dyna.set(prefix + "dimension", dimension == null ? null : dimension.getId());
        dyna.set(prefix + "membid", member == null ? 0L : member.getId());
        // The stored seq of the entry is not used. With the counter at 1, three entries written in
        // turn get seq 1, 2 and 3, and the counter ends at 4.
        dyna.set("seq", incrementer.getAndIncrement());
        if (dyna.containsProperty(prefix + "entitysign")) {
            dyna.set(prefix + "entitysign", entry.get("entitysign"));
        }
        coll.add(dyna);
        return coll;
    }

    static Dimension loadDimension(DynamicObject dimDy) {
        if (dimDy == null) {
            return null;
        }
        Dimension dimension = new Dimension();
        dimension.loadSimpleDynamicObject(dimDy);
        // The entity number comes from the row's own type name, and the member entity number from
        // its membermodel field.
        dimension.setDataEntityNumber(dimDy.getDataEntityType().getName());
        dimension.setMemberEntityNumber(dimDy.getString("membermodel"));
        dimension.setFieldmapped(dimDy.getString("fieldmapped"));
        if (dimDy.containsProperty("shortnumber")) {
            dimension.setShortNumber(dimDy.getString("shortnumber"));
        }
        return dimension;
    }

    /**
     * The member with the id, named from the member cache of the owner's model; null for id 0 or
     * a dimension that is not known.
     */
    static Member loadMember(DynaEntityObject owner, Dimension dimension, long memberId) {
        // With id 0 or no dimension no Member is built.
        if (memberId == 0L || dimension == null) {
            return null;
        }
        Member member = new Member();
        member.setDimension(dimension);
        member.setId(memberId);
        member.setDataEntityNumber(dimension.getMemberEntityNumber());
        Object model = owner == null ? null : owner.get("model");
        if (model != null && LongUtil.toLong(model) != 0L && dimension.getMemberEntityNumber() != null) {
            String modelNum = MemberReader.findModelNumberById(LongUtil.toLong(model));
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dimension.getMemberEntityNumber(), memberId);
            // When the model or member entity is unknown, or the member is not in the cache, the
            // member still carries its id, dimension and entity number, but no number or name.
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                member.loadSimpleDynamicObject(node, dimension.getMemberEntityNumber());
            }
        }
        return member;
    }
}
