/*
 * Holds one dimension's member scope for a business rule: the dimension, comma-separated include
 * and exclude member codes, and their display names. parseScope turns a
 * "dimension|include|exclude;" string into a list of scopes. It resolves each code into
 * "code-name" display text through the member cache in getFullName. toString writes a scope back
 * in that same row format. transferFromDynamicObject fills the same fields from a stored entity,
 * copying the stored names as they are instead of resolving them.
 */
package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.RangeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 维度成员范围表达
 *
 */

public class BizRuleScope implements JsExpression {
    private String dimension;
    // include 包括范围成员名称 逗号隔开
    private String includeName;
    /**
     * Raw comma-separated member codes, each possibly suffixed with "@" and a range value;
     * toString writes these, not the names, back out.
     */
    private String includeNumber;
    private String excludeNumber;

    // exclude 排除范围成员名称 逗号隔开
    private String excludeName;

    // 从数据库映射到实体
    public static BizRuleScope transferFromDynamicObject(DynamicObject dynamicObject, Long modelId) {
        // Names are read straight from the entity's include and exclude fields, so no member
        // lookup happens here, unlike parseScope.
        BizRuleScope bizRuleScope = new BizRuleScope();
        bizRuleScope.setDimension(dynamicObject.getString("dimension"));
        bizRuleScope.setIncludeName(dynamicObject.getString("include"));
        bizRuleScope.setExcludeName(dynamicObject.getString("exclude"));
        bizRuleScope.setIncludeNumber(dynamicObject.getString("include_number"));
        bizRuleScope.setExcludeNumber(dynamicObject.getString("exclude_number"));
        return bizRuleScope;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getIncludeName() {
        return includeName;
    }

    public void setIncludeName(String includeName) {
        this.includeName = includeName;
    }

    public String getExcludeName() {
        return excludeName;
    }

    public void setExcludeName(String excludeName) {
        this.excludeName = excludeName;
    }

    public String getIncludeNumber() {
        return includeNumber;
    }

    public void setIncludeNumber(String includeNumber) {
        this.includeNumber = includeNumber;
    }

    public String getExcludeNumber() {
        return excludeNumber;
    }

    public void setExcludeNumber(String excludeNumber) {
        this.excludeNumber = excludeNumber;
    }

    /**
     * dimension|include|exclude;... (include、exclude 逗号隔开)
     */
    public static List<BizRuleScope> parseScope(String scopeNums, long modelId) {
        List<BizRuleScope> scopes = new ArrayList<>(10);

        if (StringUtils.isEmpty(scopeNums))
            return scopes;

        // Each ";"-separated row becomes one scope; a row whose first column is empty is still
        // added, with every field left null.
        String[] rowsName = scopeNums.split(";");
        for (int i = 0; i < rowsName.length; i++) {
            String rowColumnNum = rowsName[i];
            // The pipe is escaped because split takes a regex; indexes 1 and 2 are read below, so
            // each row needs all three columns, which is why toString writes a space rather than
            // nothing for an empty part.
            String[] columnsNum = rowColumnNum.split("\\|");
            BizRuleScope bizRuleScope = new BizRuleScope();
            String dimStr = columnsNum[0];
            if (StringUtils.isNotEmpty(dimStr)) {
                bizRuleScope.setDimension(dimStr);
                // A single space is the placeholder toString emits for an empty include, so it is
                // treated as no include.
                if (StringUtils.isNotEmpty(columnsNum[1]) && !" ".equals(columnsNum[1])) {
                    bizRuleScope.setIncludeNumber(columnsNum[1]);
                    StringBuilder includeName = new StringBuilder();
                    String[] nums = columnsNum[1].split(",");
                    for (String num : nums) {
                        includeName.append(getFullName(modelId, dimStr, num));
                        includeName.append(",");
                    }
                    // Drops the trailing comma; e.g. codes "A,B" give "A-nameA,B-nameB".
                    bizRuleScope.setIncludeName(includeName.substring(0, includeName.length() - 1));
                }

                if (StringUtils.isNotEmpty(columnsNum[2]) && !" ".equals(columnsNum[2])) {
                    bizRuleScope.setExcludeNumber(columnsNum[2]);
                    StringBuilder excludeName = new StringBuilder();
                    String[] nums = columnsNum[2].split(",");
                    for (String num : nums) {
                        excludeName.append(getFullName(modelId, dimStr, num));
                        excludeName.append(",");
                    }
                    bizRuleScope.setExcludeName(excludeName.substring(0, excludeName.length() - 1));
                }
            }
            scopes.add(bizRuleScope);
        }
        return scopes;

    }

    /**
     * 获取全格式 {编码}-{名称}，带@范围后缀时再拼接范围名称
     *
     * @param dimension 维度
     * @param num       后缀可能带有@符号
     */
    private static String getFullName(long modelId, String dimension, String num) {
        StringBuilder sb = new StringBuilder();
        // "@" separates the member code from a range value: "A@2" looks up member A, then appends
        // the localized connector and the name of the RangeEnum whose value is 2.
        int index = num.indexOf("@");
        IDNumberTreeNode member;
        if (index < 0) {
            member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimension, num);
        } else {
            member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimension, num.substring(0, index));
        }
        String memNumber = member.getNumber();
        String memName = member.getName();
        // 是附加属性时
        if (member == IDNumberTreeNode.NotFoundTreeNode && num.contains(":")) {
            String[] splits = num.split(":");
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimension);
            memNumber = splits[0] + ":" + DimPropList.getDimPropList(dimensionId).getFieldName(splits[0]);
            Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelId);
            for (IDNumberTreeNode node : allNodeFromCache.values()) {
                if (Objects.equals(node.getDimId(), dimensionId) && node.getNumber().equals(splits[1])) {
                    memName = splits[1] + ":" + node.getName();
                }
            }
        }
        sb.append(memNumber);
        sb.append("-");
        sb.append(memName);
        if (index >= 0) {
            String sc = num.substring(index + 1);
            sb.append(ResManager.loadKDString("的", "BizRuleScope_1", "fi-bcm-business", new Object[0]));
            // The text after "@" must be an integer, or parseInt throws NumberFormatException.
            sb.append(RangeEnum.getRangeByVal(Integer.parseInt(sc)).getName());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // E.g. dimension "Entity", includeNumber "A,B" and no excludeNumber give "Entity|A,B| ;".
        StringJoiner joiner = new StringJoiner("|");
        joiner.add(dimension);

        if (StringUtils.isNotEmpty(includeNumber))
            joiner.add(includeNumber);
        else
            joiner.add(" ");


        if (StringUtils.isNotEmpty(excludeNumber))
            joiner.add(excludeNumber);
        else
            joiner.add(" ");
        return joiner + ";";
    }


}
