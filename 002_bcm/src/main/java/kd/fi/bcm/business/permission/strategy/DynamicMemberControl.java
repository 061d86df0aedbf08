/*
 * Implements the IControl strategy for members chosen dynamically through a range. The member ids
 * come from one query filtered by the item's model, entity and range id. matchItems then runs a
 * second query for those ids to get their numbers and hands each one to the caller as a
 * SimpleItem. buildFilterByScope turns the same ids into an "id in" filter, except that custom
 * items use a tree-scope filter instead.
 */
package kd.fi.bcm.business.permission.strategy;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 动态选择, 结合范围组成过滤条件处理.
 */
public class DynamicMemberControl implements IControl {

    /**
     * Makes two queries: one for the ids in range, then one for id and number. Every item is
     * collected before the consumer is called, so the consumer never runs while the query result
     * is being read.
     */
    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> s = new ArrayList<>(16);
        Set<Object> ids = getDynamicMemberIds(pitem);
        DynamicObjectCollection result = QueryServiceHelper.query(pitem.getEntityNum(), "id,number", new QFilter[]{new QFilter("id", "in", ids.toArray())});
        result.forEach(e->{
            s.add(SimpleItem.newOne(e.get("id"),e.getString("number")));
        });
        for (SimpleItem s1 : s) {
            c.accept(s1);
        }
    }

    /**
     * Custom items build their filter from the item's range, member id and model. Other items get
     * an "id in" filter over the ids that matchItems would also return.
     */
    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if (pitem.isCustom())
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(), pitem.getModelId());
        return new QFilter("id", "in", getDynamicMemberIds(pitem));
    }

    /**
     * Each id is added as a Long into a Set<Object>, so duplicate rows collapse into one entry.
     * When nothing matches the range, the set is empty.
     */
    @SuppressWarnings("unchecked")
    public Set<Object> getDynamicMemberIds(MembBaseItem pitem) {
        Set<Object> ids = new HashSet<Object>(16);

        QFilter range = MemberListUtil.buildFilter(pitem.getModelId(), pitem.getEntityNum(), pitem.getRangeId());
        DynamicObjectCollection list = QueryServiceHelper.query(pitem.getEntityNum(), "id,number,name", range.toArray());
        list.forEach(val -> ids.add(val.getLong("id")));

        return ids;
    }


    private Set<Object> getBaseRange(String entityName, long base, int range, Object modelId) {
        Set<Object> allIds = Sets.newHashSetWithExpectedSize(16);
        String dimNum = MemberReader.getDimensionNumById(base);
        if (range < RangeEnum.VALUE_20000.getValue()) {
            MembRangeItem membRangeItems =
                    new MembRangeItem(entityName, base, dimNum, range, false, modelId);
            membRangeItems.matchItems(v -> allIds.add(v.id));
        }
        return allIds;
    }

    private String getEntityName(Long dimensionId) {
        QFilter fdimenId = new QFilter("id", "=", dimensionId);
        QFilter[] filters = { fdimenId };
        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), "bcm_dimension",
                "membermodel", filters, "");
        if (dcs != null && dcs.size() > 0) {
            return dcs.get(0).getString("membermodel");
        }
        return "";
    }

}
