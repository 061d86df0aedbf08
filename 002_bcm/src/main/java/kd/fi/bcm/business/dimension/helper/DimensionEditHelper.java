/*
 * Changes a single dimension member record in place. It loads the record, sets the new fields plus
 * the current user as modifier and the current time as modify time, and writes it back.
 * updateDimensionName finds the record by model and number in the given entity and saves it.
 * updateICParent finds it by model and id in the IC member tree and re-parents it under one of two
 * fixed parents. If no record matches, nothing is written.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class DimensionEditHelper {
	
	
	/**
	 * 更新名称 
	 * @param entityName
	 * @param modelId
	 * @param number
	 * @param newName
	 * @param newSimpleName
	 */
	public static void updateDimensionName(String entityName,long modelId, String number, Object newName, Object newSimpleName) {
		QFilter mFilter = new QFilter("model.id", "=", modelId);
		QFilter nFilter = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] { mFilter, nFilter };
		// loadSingle is used because model plus number is expected to identify a single member.
		DynamicObject doc = BusinessDataServiceHelper.loadSingle(entityName, "id,name,simplename,number,modifier,modifytime", filters);
		if (doc != null) {
			doc.set("name", newName);
			doc.set("simplename", newSimpleName);
			doc.set("modifier", RequestContext.get().getCurrUserId());
			doc.set("modifytime", TimeServiceHelper.now());
			SaveServiceHelper.save(new DynamicObject[]{doc});
		}
		
	}

	/**
	 * 更新父
	 * @param modelId
	 * @param id
	 * @param name
	 * @param isinnerorg
	 */
	public static void updateICParent(long modelId, long id, Object name, boolean isinnerorg) {
		QFilter filter = new QFilter("model.id", "=", modelId);
		filter.and(new QFilter("id", "=", id));
		DynamicObject doc = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,name,number,parent,longnumber,modifier,modifytime", filter.toArray());
		if (doc != null) {
			// The flag picks between the two fixed parent numbers of the InternalCompany
			// dimension.
			String  parentNumber = isinnerorg ? "ICEntity" : "ICOEntity";
			IDNumberTreeNode parent = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),"InternalCompany",  parentNumber);
			doc.set("name", name);
			doc.set("parent", parent.getId());
			// The long number is the parent's long number, a '!', then the member's own number;
			// for example, parent "P!Q" and number "C01" give "P!Q!C01".
			doc.set("longnumber", parent.getLongNumber() + '!'+ doc.getString("number"));
			doc.set("modifier", RequestContext.get().getCurrUserId());
			doc.set("modifytime", TimeServiceHelper.now());
			// This path persists with update, while updateDimensionName uses save.
			SaveServiceHelper.update(new DynamicObject[]{doc});
		}
	}



}
