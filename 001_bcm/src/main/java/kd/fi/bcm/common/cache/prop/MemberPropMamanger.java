/*
 * Maps each member of one dimension to its defined property values, loading at build time only the
 * members that have at least one defined property column set. getPropVal turns a property number
 * into a column through DimPropList and then reads that member's stored value. One instance per
 * dimension ID is shared through GlobalCacheServiceHelper.
 */
package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class MemberPropMamanger implements Serializable {

	private static final long serialVersionUID = 1L;
	private long dimensionId;
	private Map<Long, MemberPropValList> memberPropMap = new HashMap<>(16);

	public MemberPropMamanger(long dimensionId, String dimNumber, String modelNumber) {
		this.dimensionId = dimensionId;
		load(dimNumber, modelNumber);
	}

	public static MemberPropMamanger getMemberPropMamanger(long dimensionId, String dimNumber, String modelNumber) {
		// The cache key holds only the dimension ID, so the dimension and model numbers matter
		// only to the call that builds the instance.
		return GlobalCacheServiceHelper.getOrLoadNode("MemberPropMamanger:" + dimensionId, () -> {
			return new MemberPropMamanger(dimensionId, dimNumber, modelNumber);
		});
	}

	private void load(String dimNumber, String modelNumber) {
		QFBuilder qf = new QFBuilder();
		qf.add("dimension.id", "=", dimensionId);
		QFBuilder orqf = new QFBuilder();
		DefinedPropertyUtil.getDefinedProperty(dimensionId).forEach(f -> {
			// ORs a != 0 test over every defined property column, so members with no property set
			// are skipped and later get null.
			orqf.or(f, "!=", 0L);
		});
		qf.and(orqf);
		BusinessDataServiceHelper.loadFromCache(MemberReader.getEntityNumberByDim(modelNumber, dimNumber), DefinedPropertyUtil.getSelector(dimensionId), qf.toArray()).values().forEach(m -> {
			memberPropMap.put(m.getLong("id"), new MemberPropValList(dimensionId, m));
		});
	}

	public String getPropVal(long memberId, String dimProp) {
		MemberPropValList vlist = memberPropMap.get(memberId);
		DimPropList plist = DimPropList.getDimPropList(dimensionId);
		// Null when the property number is unknown for this dimension or the member was not
		// loaded.
		String fieldName = plist.getFieldMapped(dimProp);
		if (vlist != null && fieldName != null) {
			return vlist.getPropVal(fieldName);
		}
		return null;
	}
}
