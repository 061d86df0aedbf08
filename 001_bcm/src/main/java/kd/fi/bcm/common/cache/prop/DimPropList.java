/*
 * Holds the defined properties of one dimension, read from bcm_definedproperty when the object is
 * built. Three maps keyed by property number give each property's column, name and ID.
 * getDimPropList shares one instance per dimension ID through GlobalCacheServiceHelper.
 */
package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

public class DimPropList implements Serializable {

	private static final long serialVersionUID = 1L;
	// 自定义属性编码对应的数据库字段
	private Map<String, String> fieldMap = new HashMap<>(4);
	// 自定义属性编码对应的自定义属性ID
	private Map<String, Long> fielIddMap = new HashMap<>(4);
	// 自定义属性编码对应的自定义属性名称
	private Map<String, String> fieldNameMap = new HashMap<>(4);
	private long dimensionId;

	public DimPropList(long dimensionId) {
		this.dimensionId = dimensionId;
		loadData();
	}

	private void loadData() {
		// Each row is keyed by its number, so a duplicate number keeps only the last row read.
		BusinessDataServiceHelper.loadFromCache("bcm_definedproperty", "id,number,name,propertyn", new QFilter("dimension.id", "=", dimensionId).toArray()).values().forEach(e -> {
			fieldMap.put(e.getString("number"), e.getString("propertyn"));
			fieldNameMap.put(e.getString("number"), e.getString("name"));
			fielIddMap.put(e.getString("number"), e.getLong("id"));
		});
	}

	/**
	 * 获取自定义属性编码集合
	 * 
	 * 
	 * @return
	 */
	public Set<String> getPropList() {
		// Returns the map's live key set, not a copy.
		return fieldMap.keySet();
	}

	/**
	 * 属性名称映射的字段
	 * 
	 * 
	 * @param propName
	 * @return
	 */
	public String getFieldMapped(String propName) {
		return fieldMap.get(propName);
	}

	/**
	 * 属性名称
	 * 
	 * 
	 * @param propName
	 * @return
	 */
	public String getFieldName(String propName) {
		return fieldNameMap.get(propName);
	}

	/**
	 * 属性id
	 * 
	 * 
	 * @param propName
	 * @return
	 */
	public Long getFieldId(String propName) {
		return fielIddMap.get(propName);
	}

	public static DimPropList getDimPropList(long dimensionId) {
		// Built only when the cache has no entry for this dimension ID; later calls return the
		// cached instance.
		return GlobalCacheServiceHelper.getOrLoadNode("DimPropList:" + dimensionId, () -> {
			return new DimPropList(dimensionId);
		});
	}
}
