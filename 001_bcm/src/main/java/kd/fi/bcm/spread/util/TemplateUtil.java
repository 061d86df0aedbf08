/*
 * Drops a member of the user-defined member tree when it is itself flagged isseq, or when it sits
 * under the model's isseq member. checkMemberAddOf reads the member's model and flag. It then asks
 * getMemberAddOfIds for the ids of that isseq member and all its descendants. Both lookups are
 * cached in ThreadCache per id, so repeated calls in one thread query once.
 */
package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.spread.model.IDimMember;

public class TemplateUtil {

	/**
	 * 过滤自定义维度的AddOf成员：若成员本身为套维成员(isseq)，或属于该模型套维成员及其下级，则返回null
	 */
	public static IDimMember checkMemberAddOf(IDimMember memberAddOf) {
		if (memberAddOf == null) {
			return null;
		}
		if (memberAddOf.getDimension() == null) {
			return memberAddOf;
		}
		String oldEntityNum = DimEntityNumEnum.getEntieyNumByNumber(memberAddOf.getDimension().getNumber());
		// Members of any other dimension entity pass through unchanged.
		if (!"bcm_userdefinedmembertree".equals(oldEntityNum)) {
			return memberAddOf;
		}
		long presetId = memberAddOf.getId();
		if(presetId == 0){//没有id时不再查询，原样返回
			return memberAddOf;
		}
		DynamicObject presetMem = (DynamicObject)ThreadCache.get(String.join("|", "checkMemberAddOf","" + presetId), () -> QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "model.id,isseq", new QFilter[] { new QFilter("id", "=", Long.valueOf(presetId)) }));
		if (presetMem != null) {
			if (presetMem.getBoolean("isseq")) {
				memberAddOf = null;
			}else if (getMemberAddOfIds(presetMem.getLong("model.id")).contains(presetId)) {
				memberAddOf = null;
			}
		}
		return memberAddOf;
	}

	public static List<Long> getMemberAddOfIds(long modelId) {
		List<Long> ids = new ArrayList<>(16);
		// Only the single row returned by queryOne is used; its subtree forms the whole list.
		DynamicObject object = (DynamicObject)ThreadCache.get(String.join("_", "getMemberAddOfIds","" + modelId), () -> {
			QFilter modelQF = new QFilter("model", "=", Long.valueOf(modelId));
			QFilter qFilter = new QFilter("isseq", "=", "1");
			return QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id", new QFilter[] { modelQF, qFilter });
		});
		if (object != null) {
			
			IDNumberTreeNode node =MemberReader.findMemberById(modelId, "bcm_userdefinedmembertree", Long.valueOf(object.getLong("id")));
			// A member missing from the cached tree leaves the list empty, so nothing is filtered.
			if(node !=IDNumberTreeNode.NotFoundTreeNode) {
				ids.add(node.getId());
				ids.addAll(node.getAllChildrenIds());
			}
		}
		return ids;
	}

}
