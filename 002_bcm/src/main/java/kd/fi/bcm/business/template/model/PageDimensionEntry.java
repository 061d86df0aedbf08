/*
 * Holds the page dimensions of a template, each with its chosen members and their scopes. Saving
 * writes one row per member, or a single placeholder row when there are none. Loading groups rows
 * by dimension id, then groups dimensions by member entity number. Member ids for each group are
 * resolved either from a shared dim-mem cache map keyed as entity, bar and id, or, when that map
 * is absent, through the member reader. Each resolved member is then attached to the dimension
 * whose id list contains it.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 页签维度实体
 */
public class PageDimensionEntry extends BaseEntry
        implements ILoader<DynamicObjectCollection, List<PageDimensionEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public PageDimensionEntry(TemplateModel template){
        super(template);
        // Starts with an empty member list so getMembers never returns null.
        put("members",new ArrayList<Member>());
        setDataEntityNumber("bcm_templateentity.pagemembentry");
    }

    @SuppressWarnings("unchecked")
    public List<Member> getMembers() {
        return (List<Member>)get("members");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // This object is used only for its row type; the rows themselves are built fresh in the
        // loop.
        DynamicObject dyna = this.convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        for (Member m : getMembers()) {
            dyna = this.newSimpleDynamicObject();
            dyna.set("pagedimension", this.getDimension().getId());
            dyna.set("pagemembid", m.getId());
            dyna.set("seq", incrementer.getAndIncrement());
            dyna.set("membbound", m.getScope());
            coll.add(dyna);
        }
        
        // An entry with no members still writes one row with a null member and bound 10, so the
        // dimension itself is kept when saved.
        if(getMembers().isEmpty()) {
        	 dyna = this.newSimpleDynamicObject();
             dyna.set("pagedimension", this.getDimension().getId());
             dyna.set("pagemembid", null);
             dyna.set("seq", incrementer.getAndIncrement());
             dyna.set("membbound", 10);
             coll.add(dyna);
        }
        return coll;
    }

    @Override
    public List<PageDimensionEntry> loadDynaObject(DynamicObjectCollection dynamicObjects, Supplier<TemplateModel> templateSupplier) {
    	Map<Long, PageDimensionEntry> dimMap = new LinkedHashMap<Long, PageDimensionEntry>();
		Map<Long, List<Long>> dimtoMembMap = new LinkedHashMap<Long, List<Long>>();
		Map<Long, Integer> membMaptoScope = new LinkedHashMap<>();
		Map<String, List<Long>> memberEntityMap = new LinkedHashMap<>();
        for(DynamicObject o : dynamicObjects) {
            DynamicObject dyna =  o.getDynamicObject("pagedimension");
            long id = dyna.getLong("id");
            // Unlike filter entries, the seq and dimension come from the first row seen for each
            // dimension id.
            if(!dimMap.containsKey(id)) {
                Dimension d = new Dimension();
                PageDimensionEntry  entry = new PageDimensionEntry(templateSupplier.get());
                entry.setSeq(o.getInt("seq"));
                entry.setId(id);
                d.loadSimpleDynamicObject(dyna);
                entry.setDimension(d);
                d.setDataEntityNumber(dyna.getDataEntityType().getName());
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                d.setFieldmapped(dyna.getString("fieldmapped"));
                dimMap.put(id, entry);
            }
			if (!dimtoMembMap.containsKey(id)) {
				dimtoMembMap.put(id, new ArrayList<>());
			}
            dimtoMembMap.get(id).add(o.getLong("pagemembid"));
            // Scope is keyed by member id alone, so if one member id appears in several rows, the
            // bound of the last row is used for all of them.
            membMaptoScope.put(o.getLong("pagemembid"), o.getInt("membbound"));
        }

    	String memberEnityNumber = "";
    	List<PageDimensionEntry> entries = new ArrayList<>(dimMap.size());
    	Map<Long, PageDimensionEntry> pageDimensionEntryMap = new LinkedHashMap<Long, PageDimensionEntry>(dimMap.size());
    	// 按成员实体归集维度
    	Iterator<Map.Entry<Long, PageDimensionEntry>> it = dimMap.entrySet().iterator();
    	while(it.hasNext()) {
    		Map.Entry<Long, PageDimensionEntry> e = it.next();
    		PageDimensionEntry entry = e.getValue();
    		// Dimensions with the same member entity number share one batch of lookups in the loop
    		// below.
    		memberEnityNumber = entry.getDimension().getMemberEntityNumber();
    		Long dimId = entry.getDimension().getId();
    		if (!memberEntityMap.containsKey(memberEnityNumber)) {
    			memberEntityMap.put(memberEnityNumber, new ArrayList<>());
    		}
    		memberEntityMap.get(memberEnityNumber).add(dimId);
    		entries.add(entry);
    		pageDimensionEntryMap.put(dimId, entry);
    	}
    	// 页签维度排序
    	entries.sort(new Comparator<PageDimensionEntry>() {
			@Override
			public int compare(PageDimensionEntry o1, PageDimensionEntry o2) {
				return o1.getSeq() - o2.getSeq();
			}
		});
    	List<Long> memberIdList = new ArrayList<>();
    	// A null map selects the member-reader path below.
    	Map<String, DynamicObject> map = TemplateUtil.getMemCacheMap("dim-mem");
    	 Iterator<Map.Entry<String, List<Long>>> it1 = memberEntityMap.entrySet().iterator();
    	 while( it1.hasNext()) {
    		 Map.Entry<String, List<Long>> memberEntity = it1.next();
    		 memberEnityNumber = memberEntity.getKey();
    		 List<Long> dimIdList = memberEntity.getValue();
    		 // Gathers the member ids of every dimension in this entity group; the list is cleared
    		 // at the end of each group.
    		 dimIdList.forEach(p -> {
    			 List<Long> temp = dimtoMembMap.get(p);
    	    	 memberIdList.addAll(temp);
    		 });
    		 DynamicObjectCollection dyMemberEntityCol = null;
    		 if (map != null) {
    	    	   dyMemberEntityCol = new DynamicObjectCollection();
    	    	   for(Long memId: memberIdList) {
   					// Ids of 0 and ids missing from the cache map are skipped.
   					if(memId != 0 && map.get(memberEnityNumber + "|" + memId)!=null) {
   						dyMemberEntityCol.add(map.get(memberEnityNumber + "|" + memId));
   					}
    	    	   }
    	     }else {
    	    	  // 通过页签成员id从成员缓存读取
    	    	  String modelNum = MemberReader.findModelNumberById(this.getTemplate().getModelId());
   				dyMemberEntityCol = new DynamicObjectCollection();
    	    	  for(long membId : memberIdList) {
    	    		  IDNumberTreeNode node = MemberReader.findMemberById(modelNum, memberEnityNumber, membId);
    					if(node == IDNumberTreeNode.NotFoundTreeNode) {
    						continue;
    					}
   					DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(memberEnityNumber);
   					dyn.set("id", node.getId());
   					dyn.set("name", node.getName());
   					dyn.set("number", node.getNumber());
   					dyMemberEntityCol.add(dyn);
    	    	  }
    	      }

    		    // Indexing by id makes members follow memberIdList order rather than the order of
    		    // the resolved objects.
    		    Map<Long, DynamicObject> objmaps = new HashMap<>();
    		  	dyMemberEntityCol.forEach(p1 -> {
    			 objmaps.put(p1.getLong("id"), p1);
    		  	});
    		  	// 维度成员
    			for (Long mid : memberIdList) {
    	    		 DynamicObject item = objmaps.get(mid);
    	    		 if(item == null) {
    	    			 continue;
    	    		 }
   					Long memberId = item.getLong("id");
   					// Scans all dimensions' lists in insertion order, so a member id listed under
   					// two dimensions is attached only to the first one.
   					Long dimId = getDimToMemberDimId(dimtoMembMap, memberId);
   					PageDimensionEntry entry = pageDimensionEntryMap.get(dimId);
    					Member m = new Member();
    					m.setDimension(entry.getDimension());
    					m.setScope(membMaptoScope.get(memberId));
    					m.loadSimpleDynamicObject(item);
    					m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
    					entry.getMembers().add(m);
    	    	}
    		 memberIdList.clear();
    	 };
		
    	return entries;
    }
    
    /**
     * Returns the key of the first list containing the value, or 0 when no list contains it.
     */
    private static Long getDimToMemberDimId(Map<Long, List<Long>> dimtoMembMap, Long value){
        //迭代循环
        for(Map.Entry<Long,List<Long>> entry : dimtoMembMap.entrySet()){
        	   List<Long> tempValueList = entry.getValue();
            if(tempValueList.contains(value))
                return entry.getKey();
        }
        return 0l; //返回0
    }

	@Override
	protected boolean isIncludeField(Object key) {
		// Adds members and dimension to the fields the base class treats as included.
		return super.isIncludeField(key) || "members".equals(key) || "dimension".equals(key);
	}
	
}
