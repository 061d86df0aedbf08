/*
 * Holds the filter dimensions of a template, each entry pairing one dimension with its list of
 * filter members. Saving writes one row per member. Loading groups saved rows by dimension id,
 * then fills each member in one of two ways: from defined property values loaded in one batch, or
 * from the member cache by id. The loaded entries are returned sorted by seq. A member flagged
 * custom with an attached MembProperty saves the property's id, scope and custom property instead
 * of its own fields.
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

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 *  筛选维度实体
 */
public class FilterDimensionEntry extends BaseEntry
		implements ILoader<DynamicObjectCollection, List<FilterDimensionEntry>, TemplateModel> {

	private static final long serialVersionUID = 1L;

	public FilterDimensionEntry(TemplateModel template) {
		super(template);
		// The member list is created empty, so getMembers never returns null for a new entry.
		put("fdmembers", new ArrayList<FilterDimMember>());
		setDataEntityNumber("bcm_templateentity.filtermembentry");
	}

	@SuppressWarnings("unchecked")
	public List<FilterDimMember> getMembers() {
		return (List<FilterDimMember>) get("fdmembers");
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		// This object is used only for its row type; every row added below is a fresh object, so
		// an entry with no members yields an empty collection.
		DynamicObject dyna = this.convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		for (FilterDimMember m : getMembers()) {
			dyna = this.newSimpleDynamicObject();
			dyna.set("filterdimension", this.getDimension().getId());
			dyna.set("seq", incrementer.getAndIncrement());

			// 定义属性处理
			MembProperty membProperty = m.getMembProperty();
			// A custom member with no MembProperty attached falls back to its own id and scope,
			// with the property column set to null.
			if (m.isCustom() && membProperty != null) {
				dyna.set("filtermembid", membProperty.getId());
				dyna.set("filtermembound", membProperty.getScope());
				dyna.set("filtermemproperty", membProperty.getCustomProperty().getId());
			} else {
				dyna.set("filtermembid", m.getId());
				dyna.set("filtermembound", m.getScope());
				dyna.set("filtermemproperty", null);
			}

			coll.add(dyna);
		}
		return coll;
	}

	/**
	 * Rows sharing a dimension id merge into one entry; for example, rows for dimension 7 with
	 * members 11 and 12 give one entry holding two members. The entry's seq and dimension are
	 * overwritten by each row, so the last row for a dimension decides both.
	 */
	@Override
	public List<FilterDimensionEntry> loadDynaObject(DynamicObjectCollection dynamicObjects,
			Supplier<TemplateModel> templateSupplier) {
		List<FilterDimensionEntry> tfDimEntry = new ArrayList<>(16);
		Map<Long, List<Long>> dimtoMembMap = new LinkedHashMap<Long, List<Long>>(16);
		Map<Long, String> dimIdToEntityMap = new HashMap<>(16);
		List<Long> dpList = new ArrayList<>(16);
		List<Long> dpMemberIds = new ArrayList<>(16);
		Map<Long, FilterDimensionEntry> tfDimEntryMap = new HashMap<>(16);
		// The template is fetched once, and that same model is given to every entry created below.
		TemplateModel templateModel = templateSupplier.get();
		dynamicObjects.forEach(dynamicObject -> {
			DynamicObject dimDyo = dynamicObject.getDynamicObject("filterdimension");
			Long dimId = dimDyo.getLong("id");
			// 维度实体
			if (tfDimEntryMap.get(dimId) == null) {
				tfDimEntryMap.put(dimId, new FilterDimensionEntry(templateModel));
			}
			FilterDimensionEntry tfDim = tfDimEntryMap.get(dimId);
			// 筛选成员
			if (dimtoMembMap.get(dimId) == null) {
				dimtoMembMap.put(dimId, new ArrayList<>(16));
			}
			List<Long> memberIds = dimtoMembMap.get(dimId);
			long filtermembid = dynamicObject.getLong("filtermembid");
			memberIds.add(filtermembid);
			// The member entity number is kept per dimension, because member lookups and filling
			// skip dimensions whose number is null or empty.
			dimIdToEntityMap.put(dimId, dimDyo.getString("membermodel"));

			// 维度
			Dimension dimension = initDimension(dimDyo);
			// 处理自定义属性成员列表
			DynamicObject dpDyo1 = dynamicObject.getDynamicObject("filtermemproperty");
			// Member ids of rows that carry a defined property go into dpMemberIds. That list
			// selects the batch load of property values and also keeps those ids out of the member
			// cache lookup.
			if (dpDyo1 != null) {
				dpList.add(dimId);
				dpMemberIds.add(filtermembid);
			}

			FilterDimMember filterDimMember = loadFilterDimMember(dpDyo1, dynamicObject, dimension);

			tfDim.setSeq(dynamicObject.getInt("seq"));
			tfDim.setDimension(dimension);
			tfDim.getMembers().add(filterDimMember);
		});
		// 单独填充成员
		if (!dimtoMembMap.isEmpty()) {
			// 维度自定义成员
			Map<Long, DynamicObject> dpDyo = getDpMemDyo(dpMemberIds);
			Long modelId = templateModel.getModelId();

			// 维度成员数据对象
			Map<Long, IDNumberTreeNode> treeMap = getMemberDyo(modelId, dpMemberIds, dimIdToEntityMap, dimtoMembMap);
			// Filling runs only when at least one lookup found something; otherwise members keep
			// only the id, scope and custom flag set while reading rows.
			if(!treeMap.isEmpty() || !dpDyo.isEmpty()) {
				fillMemberTofilterDimMember(tfDimEntryMap, dimIdToEntityMap, dpDyo, treeMap);
			}
			tfDimEntry.addAll(tfDimEntryMap.values());
			tfDimEntry.sort(new Comparator<FilterDimensionEntry>() {
				@Override
				public int compare(FilterDimensionEntry o1, FilterDimensionEntry o2) {
					// Sorts ascending by seq using subtraction.
					return o1.getSeq() - o2.getSeq();
				}
			});
		}
		return tfDimEntry;
	}

	/**
	 * 获取维度
	 * @param dimDyo 维度动态对象
	 */
	private Dimension initDimension(DynamicObject dimDyo) {
		Dimension dimension = new Dimension();
		dimension.loadSimpleDynamicObject(dimDyo);
		dimension.setMemberEntityNumber(dimDyo.getString("membermodel"));
		dimension.setDataEntityNumber(dimDyo.getDataEntityType().getName());
		return dimension;
	}
	
	/**
	 * 加载过滤/读写 维度成员
	 */
	private FilterDimMember loadFilterDimMember(DynamicObject dpDyo,DynamicObject dynamicObject,Dimension dimension) {
		FilterDimMember filterDimMember = new FilterDimMember();
		filterDimMember.setScope(dynamicObject.getInt("filtermembound"));
		long filtermembid = dynamicObject.getLong("filtermembid");
	
		// 维度
		filterDimMember.setDimension(dimension);
		if(dpDyo == null) {
			filterDimMember.setCustom(false);
		} else {
			filterDimMember.setCustom(true);  
		}
		filterDimMember.setId(filtermembid);
		return filterDimMember;
	}

	/*
	 * 填充维度成员 
	 */
	private void fillMemberTofilterDimMember(Map<Long, FilterDimensionEntry> tfDimEntryMap,
			Map<Long, String> dimIdToEntityMap, Map<Long, DynamicObject> dpDyo, Map<Long, IDNumberTreeNode> treeMap) {
		tfDimEntryMap.forEach((k, v) -> {
			String entityName = dimIdToEntityMap.get(k);
			if (entityName == null || StringUtils.isEmpty(entityName)) {
				// invalid
			} else {
				v.getMembers().forEach(filterDimMember -> {
					long memberId = filterDimMember.getId();
					if (filterDimMember.isCustom()) {
						MembProperty membProperty = new MembProperty();
						membProperty.setScope(filterDimMember.getScope());
						DynamicObject dynamicObject = dpDyo.get(memberId);
						CustomProperty prop = new CustomProperty();
						if (dynamicObject != null) {
							membProperty.loadSimpleDynamicObject(dynamicObject);
							prop.loadSimpleDynamicObject(dynamicObject.getDynamicObject("propertyid"));
							membProperty.setCustomProperty(prop);
							filterDimMember.setMembProperty(membProperty);
						}
					} else {
						// 非自定义成员
						IDNumberTreeNode idNumberTreeNode = treeMap.get(memberId);
						if (idNumberTreeNode != null) {
							filterDimMember.loadSimpleDynamicObject(idNumberTreeNode, entityName);
						}
					}
				});
			}
		});
	}


	/**
	 * 获取 维度 成员 缓存对象
	 */
	private Map<Long, IDNumberTreeNode> getMemberDyo(Long modelId, List<Long> dpList,
			Map<Long, String> dimIdToEntityMap, Map<Long, List<Long>> dimtoMembMap) {
		
		Map<Long, IDNumberTreeNode> treeMap  = new HashMap<>(16);
		dimtoMembMap.forEach((k, v) -> {
			// 维度成员实体
			String entityName = dimIdToEntityMap.get(k);
			if (entityName == null || StringUtils.isEmpty(entityName)) {
				// invalid
			} else {
				// Defined property members are skipped here; plain members are looked up.
				v.forEach(memId -> {
					if (dpList.isEmpty() || !dpList.contains(memId)) {// 非自定义
						IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, entityName, memId);
						if(numberTreeNode != null) {
							treeMap.put(memId, numberTreeNode);
						}
					}
				});
			}
		});
		return treeMap;
	}

	/**
	 * 获取动态对象的 定义维度 成员
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, DynamicObject> getDpMemDyo(List<Long> dpMemberIds) {
		Map<Long, DynamicObject> cacheMap  = new HashMap<>(16);
		if(dpMemberIds.isEmpty()) {
			return cacheMap;
		}
		cacheMap = (Map<Long, DynamicObject>)ThreadCache.get("dim_mem_dp_filtermem");
		if(cacheMap != null) {
			return cacheMap;
		}
		cacheMap  = new HashMap<>(16);
		String selectFields = "id,name,number,propertyid";
		DynamicObject[] dpDynamicCollection = BusinessDataServiceHelper.load("bcm_definedpropertyvalue", selectFields,
				new QFilter[] { new QFilter("id", "in", dpMemberIds) });
		if (dpDynamicCollection != null) {
			for (DynamicObject dyo : dpDynamicCollection) {
				cacheMap.put(dyo.getLong("id"), dyo);
			}
		}
		return cacheMap;
	}

	@Override
	protected boolean isIncludeField(Object key) {
		// Adds fdmembers and dimension to the fields the base class treats as included.
		return super.isIncludeField(key) || "fdmembers".equals(key) || "dimension".equals(key);
	}

}
