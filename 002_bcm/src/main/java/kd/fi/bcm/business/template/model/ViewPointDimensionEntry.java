/*
 * Represents one view-point row of a template: a dimension paired with the member chosen for it,
 * stored under bcm_templateentity.viewpointmembentry. genDynamicObjectCollection turns an entry
 * into a one-row collection for saving. loadDynaObject builds entries from saved rows in two
 * passes: first each row's dimension and an empty member, then member id, name and number fetched
 * in batches grouped by member entity. isIncludeField widens the base field check to also accept
 * the member and dimension keys.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;

public class ViewPointDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<ViewPointDimensionEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public ViewPointDimensionEntry(TemplateModel template) {
        super(template);
        setDataEntityNumber("bcm_templateentity.viewpointmembentry");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // Writes ids rather than objects for dimension and member. seq takes the shared counter's
        // current value and then advances it, so entries saved with one incrementer get
        // consecutive seq numbers such as 0, 1, 2.
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("viewdimension", getDimension().getId());
        dyna.set("viewmembid", getMember().getId());
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "member".equals(key) || "dimension".equals(key);
    }

    @Override
    public List<ViewPointDimensionEntry> loadDynaObject(DynamicObjectCollection dynaObjects, Supplier<TemplateModel> templateSupplier) {
        List<ViewPointDimensionEntry> entries = new ArrayList<>();
        // memberEntityMap groups member ids by member entity number in row order, so each entity
        // is looked up once. viewPointDimEntityMap lets the second pass find the entry for a
        // loaded member id; rows sharing a member id overwrite each other there, so only the last
        // such entry gets its member filled.
        Map<String, List<Long>> memberEntityMap = new LinkedHashMap<>();
        Map<Long,ViewPointDimensionEntry> viewPointDimEntityMap = new LinkedHashMap<>();
        ViewPointDimensionEntry entry = null;
        for (DynamicObject viewPoint : dynaObjects) {
            // A template is taken from the supplier once for each row.
            entry = new ViewPointDimensionEntry(templateSupplier.get());
            entry.setId(viewPoint.getLong("id"));
            entry.setSeq(viewPoint.getInt("seq"));
            Dimension dimension = new Dimension();
            DynamicObject dyna = viewPoint.getDynamicObject("viewdimension");
            dimension.loadSimpleDynamicObject(dyna);
            dimension.setDataEntityNumber(dyna.getDataEntityType().getName());
            dimension.setMemberEntityNumber(dyna.getString("membermodel"));
            dimension.setFieldmapped(dyna.getString("fieldmapped"));
            // 属性
            entry.setDimension(dimension);

            if (!memberEntityMap.containsKey(dimension.getMemberEntityNumber())) {
                memberEntityMap.put(dimension.getMemberEntityNumber(), new ArrayList<>());
            }
            memberEntityMap.get(dimension.getMemberEntityNumber()).add(viewPoint.getLong("viewmembid"));

            //成员维度
            Member member = new Member();
            // Only a shell at this point: dimension and entity number are set now, and id, name
            // and number are filled in the second pass.
            member.setDimension(dimension);
            member.setDataEntityNumber(dimension.getMemberEntityNumber());
            entry.setMember(member);
            entries.add(entry);

            //key：视图成员id,item:维度实体
            viewPointDimEntityMap.put(viewPoint.getLong("viewmembid"), entry);
        }
        String entryMember = "";
        String selectFields = "id,name,number";

        // When this map is present, members are read from it by the key entityNumber|memberId;
        // otherwise each entity's members are loaded by id with just id, name and number.
        Map<String,DynamicObject> map = TemplateUtil.getMemCacheMap("dim-mem-viewpoint");

        for (Map.Entry<String, List<Long>> entryMemberEntry : memberEntityMap.entrySet()) {
            entryMember = entryMemberEntry.getKey();

            // For example, rows with member ids 5 and 7 under entity X and 9 under entity Y give
            // two lookups: X with [5, 7] and Y with [9].
            List<Long> viewMembIdList = entryMemberEntry.getValue();

            Collection<DynamicObject> dyEntryMemberCol = null;
            QFilter filterEntryMember = new QFilter("id", "in",viewMembIdList);
            if (map != null) {
                dyEntryMemberCol = new DynamicObjectCollection();
                for (Long memId : viewMembIdList) {
                    // Id 0 is skipped on the map path only; the load path passes it on in the
                    // in-list.
                    if (memId == 0)
                        continue;
                    dyEntryMemberCol.add(map.get(entryMember + "|" + memId));
                }
            } else
                dyEntryMemberCol = BusinessDataServiceHelper.loadFromCache(entryMember, selectFields, filterEntryMember.toArray()).values();
            // Results are matched back to entries by id, not by position, so their order does not
            // matter; an entry whose member id yields no result keeps its unloaded member.
            for (DynamicObject item : dyEntryMemberCol) {
                Long entryMemberId = item.getLong("id");
                entry = viewPointDimEntityMap.get(entryMemberId);
                Member member = entry.getMember();
                member.loadSimpleDynamicObject(item);
                member.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
            }
        }
        // Entries come back in the same order as the input rows.
        return entries;
    }

}
