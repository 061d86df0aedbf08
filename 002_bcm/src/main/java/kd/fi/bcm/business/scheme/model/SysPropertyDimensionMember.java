/*
 * A system-property scheme member whose stored number may carry a prefix before a colon. getNumber
 * strips that prefix, and both toString and the inherited getDimMember see the stripped form.
 * Range resolution in QueryMemberDetailsHelper receives the raw stored number instead.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 维度成员-系统属性成员
 *
 */
public class SysPropertyDimensionMember extends AbstractDimensionMember implements Serializable {
    public SysPropertyDimensionMember(Dimension dimension, DynamicObject dy) {
        super(dimension, dy);
    }

    public SysPropertyDimensionMember(Dimension dimension, String number, Long id, int scope) {
        super(dimension, number, id, scope);
    }

    public SysPropertyDimensionMember(Dimension dimension, String number, Long id, int scope, int applyType) {
        super(dimension, number, id, scope, applyType);
    }

    @Override
    public Set<String> resolveItems(String modelId) {
        return QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(this.dimension.getEntity(), this.id, this.number, this.scope, modelId, null);
    }

    @Override
    public Set<Long> resolveItemIds(String modelId) {
        return QueryMemberDetailsHelper.getMemberIdsByDefinedRange(this.dimension.getEntity(), this.id, this.number, this.scope, modelId, null);
    }

    /**
     * Returns the segment after the first colon, e.g. "P:Q" gives "Q" and "P:Q:R" also gives "Q";
     * a number without a colon is returned unchanged.
     */
    @Override
    public String getNumber() {
        return super.getNumber().contains(":") ? super.getNumber().split(":")[1] : super.getNumber();
    }

    @Override
    public String toString(Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        // The name is looked up by the stripped number, but the brackets show the full stored one,
        // so "P:Q" prints as the name found for Q followed by "(P:Q)".
        sb.append(dimensionMemberMap.get(this.getNumber())).append("(" + super.getNumber() + ")");
        if (scope != 0 && scope != 10) {
            sb.append(ResManager.loadKDString("的", "SysPropertyDimensionMember_0", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(scope).getName());
        }
        sb.append(';');
        return sb.toString();
    }

    @Override
    public Map<String, String> getDimMember() {
        // super.getDimMember calls the overridden getNumber, so the number entry here is the
        // stripped form; pid repeats the id.
        Map<String, String> map = super.getDimMember();
        map.put("pid", this.getId().toString());
        return map;
    }
}
