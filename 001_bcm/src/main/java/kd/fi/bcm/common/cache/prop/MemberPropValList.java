package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stores, for one member row, the number of the object referenced by each set defined property
 * column, using the default ten columns when no dimension ID is given.
 */
public class MemberPropValList implements Serializable {

	private static final long serialVersionUID = 1L;
	// 自定义属性字段对应的值编码
	private Map<String, String> fieldValMap = new HashMap<>();

	public MemberPropValList(DynamicObject dyna) {
		fillData(null, dyna);
	}

	public MemberPropValList(Long dimId, DynamicObject dyna) {
		fillData(dimId, dyna);
	}

	private void fillData(Long dimId, DynamicObject dyna) {
		if (dyna != null) {
			for (String prop : DefinedPropertyUtil.getDefinedProperty(dimId)) {
				if (dyna.get(prop) != null) {
					// Reads the referenced object's number through the "column.number" path;
					// columns with no value are left out.
					fieldValMap.put(prop, dyna.getString(prop + ".number"));
				}
			}
		}
	}

	public String getPropVal(String dimProp) {
		return fieldValMap.get(dimProp);
	}
}
