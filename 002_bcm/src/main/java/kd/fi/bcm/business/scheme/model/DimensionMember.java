/*
 * A plain scheme member that shows as its name from a lookup map with its number in brackets. It
 * resolves to real members by asking QueryMemberDetailsHelper for the range its scope describes,
 * under the MEMBERPERM detail type.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 维度成员-普通成员
 */
public class DimensionMember extends AbstractDimensionMember implements Serializable {
    public DimensionMember(Dimension dimension, DynamicObject dy) {
        super(dimension, dy);
    }

    public DimensionMember(Dimension dimension, String number, Long id, int scope) {
        super(dimension, number, id, scope);
    }

    public DimensionMember(Dimension dimension, String number, Long id, int scope, int applyType) {
        super(dimension, number, id, scope, applyType);
    }

    /**
     * Looks the name up by number, e.g. map {A01=Cash}, number A01 and scope 10 give "Cash(A01);".
     * For any scope other than 0 or 10, the localized connector and the RangeEnum range name are
     * added before the ';'.
     */
    @Override
    public String toString(Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        sb.append(dimensionMemberMap.get(this.getNumber())).append("("+this.getNumber()+")");
        if (scope != 0 && scope != 10) {
            sb.append(ResManager.loadKDString("的", "DimensionMember_0", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(scope).getName());
        }
        sb.append(';');
        return sb.toString();
    }

    @Override
    public Set<String> resolveItems(String modelId) {
        return QueryMemberDetailsHelper.queryMemberNumbersByRange(this.dimension.getEntity(), this.id, this.number, this.scope, modelId, DetailTypeEnum.MEMBERPERM);
    }

    /**
     * Unlike resolveItems, this query passes only the id and scope, not the member number.
     */
    @Override
    public Set<Long> resolveItemIds(String modelId) {
        return QueryMemberDetailsHelper.queryMemberIdsByRange(this.dimension.getEntity(), this.id, this.scope, modelId, DetailTypeEnum.MEMBERPERM);
    }
}
