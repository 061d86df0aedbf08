/*
 * Groups the rows of a template's page-property entry by their dimension, giving one model entry
 * per dimension that holds the property values chosen for it, and turns them back into rows when
 * saving. loadDynaObject reads the rows, loads the referenced property values in one cached query,
 * and attaches each value with its scope. genDynamicObjectCollection writes one row per held value
 * and numbers seq from the counter that the whole entry list shares.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 页签属性维度实体: a page dimension whose members are chosen by values of a defined property.
 */
public class PageDimPropEntry extends BaseEntry
        implements ILoader<DynamicObjectCollection, List<PageDimPropEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public PageDimPropEntry(TemplateModel template) {
        super(template);
        // The list must exist before loading or saving. isIncludeField keeps it out of the plain
        // field copy.
        put("membproperties", new ArrayList<MembProperty>());
        setDataEntityNumber("bcm_templateentity.pagepropentry");
    }

    @SuppressWarnings("unchecked")
    public List<MembProperty> getAllMembProperties() {
        return (List<MembProperty>) get("membproperties");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // This first object is used only for its row type, which the returned collection is built
        // with. When no values are held, the collection stays empty.
        DynamicObject dyna = newSimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        for (MembProperty m : getAllMembProperties()) {
            dyna = newSimpleDynamicObject();
            dyna.set("pagepropdimension", getDimension().getId());
            dyna.set("pagepropmembid", m.getId());
            dyna.set("pagepropmembound", m.getScope());
            // seq comes from the incrementer that genDynamicObject shares across all entries of
            // the list, so two dimensions with 2 and 3 values get seq 0-1 and 2-4.
            dyna.set("seq", incrementer.getAndIncrement());
            coll.add(dyna);
        }
        return coll;
    }

    @Override
    public List<PageDimPropEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> templateSupplier) {
        Map<Long, PageDimPropEntry> dimMap = new LinkedHashMap<>();
        Map<Long, List<DynamicObject>> dimRows = new HashMap<>();
        List<Long> valueIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject dimDyo = row.getDynamicObject("pagepropdimension");
            long dimId = dimDyo.getLong("id");
            // Only the first row of a dimension creates its entry, so that row's seq becomes the
            // entry's seq, and the entry's id is the dimension id.
            dimMap.computeIfAbsent(dimId, k -> {
                PageDimPropEntry entry = new PageDimPropEntry(templateSupplier.get());
                Dimension dimension = new Dimension();
                dimension.loadSimpleDynamicObject(dimDyo);
                dimension.setMemberEntityNumber(dimDyo.getString("membermodel"));
                dimension.setFieldmapped(dimDyo.getString("fieldmapped"));
                entry.setDimension(dimension);
                entry.setId(dimId);
                entry.setSeq(row.getInt("seq"));
                return entry;
            });
            dimRows.computeIfAbsent(dimId, k -> new ArrayList<>()).add(row);
            valueIds.add(row.getLong("pagepropmembid"));
        }
        // The query is skipped when there are no rows. Values are keyed by id, which the lookup
        // below matches against pagepropmembid.
        Map<Object, DynamicObject> values = valueIds.isEmpty() ? new HashMap<>()
                : BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "id,name,number,propertyid",
                        new QFilter[] {new QFilter("id", "in", valueIds)});
        dimMap.forEach((dimId, entry) -> {
            for (DynamicObject row : dimRows.get(dimId)) {
                DynamicObject value = values.get(row.getLong("pagepropmembid"));
                // A row whose value is not found in the cache is dropped without an error.
                if (value == null) {
                    continue;
                }
                MembProperty mp = new MembProperty();
                mp.loadSimpleDynamicObject(value);
                mp.setScope(row.getInt("pagepropmembound"));
                DynamicObject prop = value.getDynamicObject("propertyid");
                if (prop != null) {
                    CustomProperty cp = new CustomProperty();
                    cp.loadSimpleDynamicObject(prop);
                    mp.setCustomProperty(cp);
                }
                entry.getAllMembProperties().add(mp);
            }
        });
        List<PageDimPropEntry> entries = new ArrayList<>(dimMap.values());
        // Entries are returned in the order of their first row's seq, not in insertion order.
        entries.sort(Comparator.comparingInt(PageDimPropEntry::getSeq));
        return entries;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "membproperties".equals(key) || "dimension".equals(key);
    }
}
