/*
 * A custom-property scheme member built from a colon-separated commonField string, which serves as
 * its number while its id stays null. CreateCommonFieldUtil turns the string into a display name,
 * a parent id for getDimMember and, for a given model, the set of member ids it covers.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 维度成员-属性（自定义）成员
 *
 */
public class PrefPropertyDimensionMember extends AbstractDimensionMember implements Serializable {
    private String commonField;

    /**
     * The id is passed as null, so getId returns null for this type.
     */
    public PrefPropertyDimensionMember(Dimension dimension, String commonField, int scope) {
        super(dimension, commonField, null, scope);
        this.commonField = commonField;
    }

    @Override
    public Set<String> resolveItems(String modelId) {
        return null;
    }

    /**
     * modelId arrives as text and is converted with LongUtil.toLong before the lookup against the
     * dimension's member model.
     */
    @Override
    public Set<Long> resolveItemIds(String modelId) {
        return CreateCommonFieldUtil.analysisCommonFiled(this.dimension.getMembermodel(), this.commonField, LongUtil.toLong(modelId));
    }

    public String getName() {
        String[] strs = commonField.split(":");
        return CreateCommonFieldUtil.getName(strs);
    }

    public String getCommonField() {
        return this.commonField;
    }

    @Override
    public String toString(Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getName()).append("(" + this.getNumber() + ")");
        if (scope != 0 && scope != 10) {
            sb.append(ResManager.loadKDString("的", "SysPropertyDimensionMember_0", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(scope).getName());
        }
        sb.append(';');
        return sb.toString();
    }

    /**
     * The base map cannot be used here because it calls toString on the id, which is null for this
     * type. commonField must hold at least one colon, since strs[1] is read. The first segment
     * maps to pid, and the id is pid followed by the second segment.
     */
    @Override
    public Map<String, String> getDimMember() {
        Map<String, String> map = new HashMap();
        String[] strs = commonField.split(":");
        String pid = CreateCommonFieldUtil.getField(strs[0], this.dimension.getMembermodel());

        map.put("id", pid + strs[1]);
        map.put("scope", "10");// 属性（自定义）成员该成员范围为单节点
        map.put("number", commonField);
        map.put("name", CreateCommonFieldUtil.getName(strs));
        map.put("pid", pid);
        return map;
    }
}
