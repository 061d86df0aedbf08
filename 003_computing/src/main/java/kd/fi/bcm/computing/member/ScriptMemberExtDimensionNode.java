/*
 * Represents a member of an extended data model dimension in rule scripts and turns script calls
 * into XDMScopeInfo filter scopes. The script methods in and like, plus getCompareCondition and
 * getEmptyOrNotEmptyCondition, each wrap one XDMDimensionFilterItem in a new scope. The
 * column-reading methods pass such a scope, with the outline and this member's number, to static
 * helpers in ScriptBuiltinExtHelper, called by reflection through InvokeUtils. Undefined script
 * properties such as grouptype or isCon are read from the member's IDNumberTreeNode, and any other
 * name falls through to ScriptMember.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 在公式中描述一个扩展数据集的维度成员取数范围
 *
 */
public class ScriptMemberExtDimensionNode extends ScriptMember {
    private static final String IN = "in";
    private static final String LIKE = "like";
    /**
     * Number of the extended data model this member belongs to. Only the four-argument constructor
     * sets it, and it appears in the error message of getCompareCondition.
     */
    private String dataModelNum;

    public ScriptMemberExtDimensionNode(String number, ScriptDimension dimension,
            Long id, String extendsmodelNumber) {
        super(number, dimension, id);
        this.dataModelNum = extendsmodelNumber;
    }

    public ScriptMemberExtDimensionNode(String number, ScriptDimension dimension,
            Long id) {
        super(number, dimension, id);
    }

    /**
     * Matches script property names without regard to case. isCon reads isparticipmerge and isElim
     * reads isaccountoffset, both parsed with Boolean.valueOf, so any text other than "true" in
     * any case gives false. exchangeRate returns "0" when the exchange property is empty. Null or
     * empty names go straight to the superclass.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName == null || propertyName.isEmpty()) {
            return super.__getUndefinedProperty(propertyName);
        }
        if ("grouptype".equalsIgnoreCase(propertyName)) {
            return getIDNumberTreeNode().getProperty("grouptype").toString();
        }
        if ("isCon".equalsIgnoreCase(propertyName)) {
            return Boolean.valueOf(getIDNumberTreeNode().getProperty("isparticipmerge").toString());
        }
        if ("isElim".equalsIgnoreCase(propertyName)) {
            return Boolean.valueOf(getIDNumberTreeNode().getProperty("isaccountoffset").toString());
        }
        if ("exchangeRate".equalsIgnoreCase(propertyName)) {
            return StringUtils.isEmpty(getIDNumberTreeNode().getProperty("exchange").toString()) ? "0"
                    : getIDNumberTreeNode().getProperty("exchange").toString();
        }

        return super.__getUndefinedProperty(propertyName);
    }

    private Map<String, String> getDBPropertyMapByDimId(long id) {
        // 获得模型ID
        Long modelId = MemberReader.findModelIdByNum(this.getOutline().getModelNum());
        // 获得成员自定义属性
        DynamicObjectCollection defineProps = QueryServiceHelper.query("bcm_definedproperty",
                "number,propertyn", new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("dimension", "=", id)});
        // 获取键值对
        return defineProps.stream().collect(
                Collectors.toMap(k -> k.getString("number"), v -> v.getString("propertyn")));
    }

    /**
     * Builds a one-item scope named after this member's number that holds all the given member
     * names. Any condition other than exactly "in" becomes "like", so "IN" or null also yields a
     * like filter. An empty memberNames array produces an item with no values.
     */
    public XDMScopeInfo queryCondition(String condition, String... memberNames) {
        XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
        List<XDMDimensionFilterItem> list = new ArrayList<>();
        filterItem.setName(getNumber());
        filterItem.getValues().addAll(Arrays.asList(memberNames));
        if (IN.equals(condition)) {
            filterItem.setCondition(IN);
        } else {
            filterItem.setCondition(LIKE);
        }
        list.add(filterItem);
        return new XDMScopeInfo(list);
    }

    @KSMethod
    public XDMScopeInfo in(String... memberNames) {
        return queryCondition(IN, memberNames);
    }

    @KSMethod
    public XDMScopeInfo like(String... memberName) {
        return queryCondition(LIKE, memberName);
    }

    /**
     * Passes the outline, this member's id and number, the model number and the scope to the
     * helper's getColValue, then casts the result to Object[].
     */
    public Object[] getColValue(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        return (Object[]) InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColValue",
                new Object[]{getOutline(), this.getId(), number, datamodelNum,
                        xdmScopeInfo});

    }

    /**
     * Takes the same reflective route as getColValue and adds the investing and invested orgs,
     * ownership type, customisation flag and dimension map. The result is returned without a cast.
     */
    public Object getInvestColValue(String dataModelNum, String investOrg, String investedOrg,
            String ownType, boolean isCustomed, Map<String, String> dimMap) {
        Object[] params = new Object[]{getOutline(), this.getId(), this.number, dataModelNum,
                investOrg, investedOrg, ownType, isCustomed, dimMap};
        return InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getInvestColValue", params);
    }

    /**
     * Unlike getColValue, getColSum and getColSumSet send no member id, only the outline, number,
     * model number and scope.
     */
    public BigDecimal getColSum(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        return (BigDecimal) InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColSum",
                new Object[]{getOutline(), number, datamodelNum, xdmScopeInfo});
    }

    public ScriptObject getColSumSet(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        return (ScriptObject) InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColSumSet",
                new Object[]{getOutline(), number, datamodelNum, xdmScopeInfo});
    }

    /**
     * Loads this member's id from cache as a bcm_structofextend record to learn which physical
     * field it maps to. Without a record the method throws, and text fields are rejected as not
     * comparable. The filter name comes from the record's number, not from this member's number.
     */
    public XDMScopeInfo getCompareCondition(String value, String condition) {
        XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
        DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(this.getId(),
                "bcm_structofextend");
        List<XDMDimensionFilterItem> list = new ArrayList<>();
        if (dyo != null) {
            String fieldmapped = dyo.getString("fieldmapped");
            if (fieldmapped.contains("textext")) {
                throw new BizRuleException(String.format(ResManager.loadKDString(
                        "%s字段不可用来比较", "ScriptMemberExtDimensionNode_3",
                        "fi-bcm-computing"), number));
            }
            filterItem.setName(dyo.getString("number"));
            // Date fields convert the value through trans2DateFilter4BizRule. A null conversion
            // returns an empty scope, so the comparison filters nothing.
            if (fieldmapped.contains("dateext")) {
                Object o = DateTimeUtils.trans2DateFilter4BizRule(value);
                if (o == null) {
                    // 空值不过滤
                    return new XDMScopeInfo(list);
                }
                filterItem.getValues().add(o);
            } else {
                filterItem.getValues().add(value);
            }
            filterItem.setCondition(condition);
            list.add(filterItem);
            return new XDMScopeInfo(list);
        }
        // 字段不属于当前模型扩展
        throw new BizRuleException(String.format(ResManager.loadKDString(
                "%1$s字段不属于%2$s拓展数据模型", "ScriptMemberExtDimensionNode_1",
                "fi-bcm-computing"), number, dataModelNum));
    }

    /**
     * Builds a filter item with no values, so the condition alone, such as an empty or not-empty
     * test, decides the match.
     */
    public XDMScopeInfo getEmptyOrNotEmptyCondition(String condition) {
        XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
        List<XDMDimensionFilterItem> list = new ArrayList<>();
        filterItem.setName(getNumber());
        filterItem.setCondition(condition);
        list.add(filterItem);
        return new XDMScopeInfo(list);

    }
}
