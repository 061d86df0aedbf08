/*
 * Helpers for a template's applicable entities: formatting one scope entry for display, turning
 * selected entries into a DimensionScope of the loss-carry Entity dimension and its display text,
 * and reading defined properties and property values for a dimension. Rows read from apply-entity
 * data become id/scope/isexcept/pid maps, which getApplyEntityScope turns into the scope whose
 * apply string serves as the display name.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;

public class ApplyEntityHelper {
	
	/**
	 * Builds the except-flag name, then org name, number in parentheses, then scope name; range
	 * must be a decimal integer string.
	 */
	public static String formateDisplay(String orgName,String orgnumber,String range,String except) {
		String scopName = RangeEnum.getRangeByVal(Integer.parseInt(range)).getName();
		String exceptName = PaperTemplateScenarioSettingConstant.ExceptEnum.getExcepByCode(except).getName();
		return String.format("%1$s%2$s(%3$s)%4$s", exceptName, orgName, orgnumber, scopName);
	}
	
	private static Dimension getDimensionByNumber(Long modelId, String keyNumber) {
		return LossCarryScheme.getLossCarryDimCtx(modelId).getDimensionByField(keyNumber);
	}

	/**
	 * 获取应用主体维度范围
	 * @param modelId
	 * @param selecteditems
	 * @return DimensionScope
	 */
	public static DimensionScope getApplyEntityScope(Long modelId, List<Map<String,Object>> selecteditems) {
		// The Entity dimension comes from the loss-carry dimension context, looked up by field
		// "entity".
		Dimension dim = getDimensionByNumber(modelId,"entity");
		DimensionScope dimensionScope = new DimensionScope(modelId.toString(),dim);
		
		if(!selecteditems.isEmpty()) {
			for(Map<String,Object> m : selecteditems) {
				// Each map needs id, scope and isexcept; scope and isexcept are parsed as
				// integers, and pid is not used here.
				dimensionScope.addDimeMemRange(LongUtil.toLong(m.get("id")), Integer.parseInt(m.get("scope").toString()), Integer.parseInt(m.get("isexcept").toString()));
			}
		}
		
		return dimensionScope;
	}
	
	public static Pair<String, List<Map<String, Object>>> getItemAndNameByDyn(Long modelId,
			DynamicObjectCollection dynamicObjects) {
		String name = "";
		List<Map<String,Object>> items = new ArrayList<>(16);
		if(dynamicObjects!=null && !dynamicObjects.isEmpty()) {
			for(DynamicObject dy : dynamicObjects) {
				// A row with no entity member refers to a property value, whose ID becomes the
				// item ID.
				items.add(MapInitHelper.ofMap("id", dy.getLong("applyentity.entitymeb.id")==0?dy.getLong("applyentity.propertyvalue.id"):dy.getLong("applyentity.entitymeb.id"),
						"scope",dy.getString("applyentity.entityrange"),
						"isexcept",dy.getString("applyentity.entityisexcept"),
						"pid",dy.getLong("applyentity.property.id")));
			}
			// The name stays empty when there are no rows.
			name = getApplyEntityScope(modelId, items).getApplyString();
		}
		return Pair.onePair(name, items);
	}

	public static DynamicObjectCollection getSysProperty(Long modelId, String dimNum) {
		// Cached per thread under the model ID and dimension number; the result is never null, an
		// empty collection standing in when the query returns null.
		return (DynamicObjectCollection) ThreadCache.get("getSysProperty_" + modelId + dimNum, () -> {
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("dimension.number", "=", dimNum);
			DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedproperty", "id, number, name, dimension.number",
					qf.toArray());
			if (dcs == null) {
				dcs = new DynamicObjectCollection();
			}
			return dcs;
		});
	}

	public static DynamicObjectCollection getSysPropertyValue(Long modelId, String dimNum) {
		// Same caching and null handling as getSysProperty, over defined property values.
		return (DynamicObjectCollection) ThreadCache.get("getSysPropertyValue" + modelId + dimNum, () -> {
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("dimension.number", "=", dimNum);
			DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue",
					"id,propertyid,name,number,dimension.id,dimension.number", qf.toArray());
			if (dcs == null) {
				dcs = new DynamicObjectCollection();
			}
			return dcs;
		});
	}

}
