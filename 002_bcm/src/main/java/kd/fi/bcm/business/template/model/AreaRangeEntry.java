/*
 * Converts a template area between its in-memory form and its stored rows in
 * bcm_templateentity.arearangeentry. In memory, the entry's map holds the range text under
 * "arearange" and two lists of BaseEntry under "rowdims" and "coldims". The stored row keeps each
 * list as comma-joined dimension numbers. genDynamicObjectCollection writes one row, and
 * loadDynaObject rebuilds entries from rows by splitting those strings into new BaseEntry objects
 * that carry only a dimension number. For example, row dimensions Entity and Account are stored as
 * "Entity,Account" and load back as two entries with seq 0 and 1.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 区域范围实体: an area of the template sheet (an A1 range) with the dimensions laid out on its
 * rows and on its columns, in order.
 */
public class AreaRangeEntry extends DynaEntryObject
        implements ILoader<DynamicObjectCollection, List<AreaRangeEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    private TemplateModel template;

    public AreaRangeEntry(TemplateModel template) {
        this.template = template;
        // Both lists are created here, so the getters never return null and loading can append to
        // them directly.
        put("rowdims", new ArrayList<BaseEntry>());
        put("coldims", new ArrayList<BaseEntry>());
        setDataEntityNumber("bcm_templateentity.arearangeentry");
    }

    public String getAreaRange() {
        return (String) get("arearange");
    }

    public void setAreaRange(String areaRange) {
        put("arearange", areaRange);
    }

    @SuppressWarnings("unchecked")
    public List<BaseEntry> getRowDimEntries() {
        return (List<BaseEntry>) get("rowdims");
    }

    @SuppressWarnings("unchecked")
    public List<BaseEntry> getColDimEntries() {
        return (List<BaseEntry>) get("coldims");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = newSimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("arearange", getAreaRange());
        dyna.set("rowdimension", join(getRowDimEntries()));
        dyna.set("coldimension", join(getColDimEntries()));
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }

    private static String join(List<BaseEntry> entries) {
        // Keeps the list order. An empty list gives "", which split reads back as an empty list.
        return entries.stream().map(e -> e.getDimension().getNumber()).collect(Collectors.joining(","));
    }

    @Override
    public List<AreaRangeEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> templateSupplier) {
        List<AreaRangeEntry> entries = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // The supplier is asked once per row, and each loaded entry is tied to the template it
            // returns.
            TemplateModel owner = templateSupplier.get();
            AreaRangeEntry entry = new AreaRangeEntry(owner);
            entry.setId(row.getLong("id"));
            entry.setSeq(row.getInt("seq"));
            entry.setAreaRange(row.getString("arearange"));
            split(owner, row.getString("rowdimension"), entry.getRowDimEntries());
            split(owner, row.getString("coldimension"), entry.getColDimEntries());
            entries.add(entry);
        }
        return entries;
    }

    private static void split(TemplateModel owner, String dims, List<BaseEntry> into) {
        // A null or blank string leaves the list empty.
        if (dims == null || dims.trim().isEmpty()) {
            return;
        }
        int seq = 0;
        // Each number is trimmed, so "Entity, Account" gives Entity and Account.
        for (String number : dims.split(",")) {
            Dimension dimension = new Dimension();
            dimension.setNumber(number.trim());
            BaseEntry entry = new BaseEntry(owner);
            entry.setDimension(dimension);
            // seq restarts at 0 for each list and follows the order in the string.
            entry.setSeq(seq++);
            into.add(entry);
        }
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // The two lists held in the map count as fields, in addition to those the parent includes.
        return super.isIncludeField(key) || "rowdims".equals(key) || "coldims".equals(key);
    }
}
