package kd.fi.bcm.business.adjust.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Builds the dimension and member objects of the common and spread dimension entries.
 */
final class DimensionEntryLoader {

    private DimensionEntryLoader() {
    }

    static Dimension loadDimension(DynamicObject dimDy) {
        if (dimDy == null) {
            return null;
        }
        Dimension dimension = new Dimension();
        dimension.loadSimpleDynamicObject(dimDy);
        dimension.setDataEntityNumber(dimDy.getDataEntityType().getName());
        dimension.setMemberEntityNumber(dimDy.getString("membermodel"));
        dimension.setFieldmapped(dimDy.getString("fieldmapped"));
        if (dimDy.containsProperty("shortnumber")) {
            dimension.setShortNumber(dimDy.getString("shortnumber"));
        }
        return dimension;
    }

    /**
     * The member with the id, named from the member cache of the owner's model; null for id 0 or
     * a dimension that is not known.
     */
    static Member loadMember(DynaEntityObject owner, Dimension dimension, long memberId) {
        if (memberId == 0L || dimension == null) {
            return null;
        }
        Member member = new Member();
        member.setDimension(dimension);
        member.setId(memberId);
        member.setDataEntityNumber(dimension.getMemberEntityNumber());
        Object model = owner == null ? null : owner.get("model");
        if (model != null && LongUtil.toLong(model) != 0L && dimension.getMemberEntityNumber() != null) {
            String modelNum = MemberReader.findModelNumberById(LongUtil.toLong(model));
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dimension.getMemberEntityNumber(), memberId);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                member.loadSimpleDynamicObject(node, dimension.getMemberEntityNumber());
            }
        }
        return member;
    }
}
