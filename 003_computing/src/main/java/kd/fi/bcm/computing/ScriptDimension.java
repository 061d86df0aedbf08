/*
 * Exposes one model dimension to rule scripts as a callable object. A script can read members by
 * property name, by bracket index or by calling the dimension with one argument. Each route
 * resolves the name through the outline or MemberReader into a ScriptMember, and most routes store
 * that member in the instance's map for reuse. When the dimension's number is among the computing
 * context's extend numbers, filter builders such as in, like, greaterThan and isEmpty hand off to
 * the extension member node. Otherwise in builds a plain dimension filter, and the other builders
 * throw. Relationship checks look up members through MemberReader using the outline's model
 * number.
 */
package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.ExtOutlineNode;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;
import kd.fi.bcm.computing.datasource.ScriptAgg;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

/**
 * description 脚本维度
 */
@KSObject
public class ScriptDimension extends ScriptNode implements Callable {

    /**
     * 当前数据模型连接
     */
    private OlapConnection olapConnection;

    /**
     * outline
     */
    private final IOutline outline;

    /**
     * true:扩展维度
     */
    private Boolean isExtDimension;
    /**
     * true:公式定义的扩展维度
     */
    private Boolean isXdmFunction;

    /**
     * Leaves isExtDimension and isXdmFunction null, and property lookup treats null as false, so
     * instances built this way resolve names only through the outline's aggregation nodes.
     */
    public ScriptDimension(final String number, final OlapConnection olapConnection, final IOutline outline) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    /**
     * The two flags steer __getUndefinedProperty: isExtDimension selects extension lookup, and
     * isXdmFunction further selects loading a whole extension model instead of a single extension
     * node.
     */
    public ScriptDimension(final String number, final OlapConnection olapConnection, final IOutline outline,final Boolean isExtDimension,final Boolean isXdmFunction) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
        this.isExtDimension = isExtDimension;
        this.isXdmFunction = isXdmFunction;
    }

    public static ScriptDimension create(final String number, final OlapConnection olapConnection, final IOutline outline){
        final ScriptDimension dimension = new ScriptDimension(number, olapConnection, outline);
        // Returns an audit-event proxy rather than the plain instance; the type and value arrays
        // handed to the proxy mirror the three-argument constructor exactly.
        return (ScriptDimension) AuditLogHelper.proxyWithAuditEvent(dimension, new Class[]{String.class, OlapConnection.class, IOutline.class}, new Object[]{number, olapConnection, outline});
    }

    public static ScriptDimension create(final String number, final OlapConnection olapConnection, final IOutline outline
            ,final boolean isExtDimension,final boolean isXdmFunction){
        final ScriptDimension dimension = new ScriptDimension(number, olapConnection, outline,isExtDimension,isXdmFunction);
        // The type array lists Boolean wrappers to mirror the five-argument constructor, and the
        // primitive flags are autoboxed into the value array to match it.
        return (ScriptDimension) AuditLogHelper.proxyWithAuditEvent(dimension, new Class[]{String.class, OlapConnection.class, IOutline.class,Boolean.class,Boolean.class}, new Object[]{number, olapConnection, outline,isExtDimension,isXdmFunction});
    }


    /**
     * 获取数据模型连接
     *
     * @return 数据模型连接
     */
    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    /**
     * 设置数据模型连接
     *
     * @param olapConnection 数据模型连接
     */
    public void setOlapConnection(final OlapConnection olapConnection) {
        // Later agg calls use whatever connection is set here, because each agg builds a fresh
        // ScriptAgg from the current field.
        this.olapConnection = olapConnection;
    }

    /**
     * 获取Outline
     *
     * @return IOutline
     */
    @Override
    public IOutline getOutline() {
        return this.outline;
    }

    /**
     * 获取成员Map
     *
     * @return Map
     */
    public Map<String, ScriptMember> getMap() {
        // Returns the live cache map itself, so entries a caller adds or removes change later
        // member lookups on this dimension.
        return this.map;
    }

    /**
     * 成员Map
     */
    private final Map<String, ScriptMember> map = new HashMap<>();

    /**
     * Handles bracket-style access and one-argument calls. A cached entry keyed by the raw string
     * wins. Otherwise a name containing '!' is treated as a long number, and any other name falls
     * through to property lookup, which also answers 'number' and 'members'.
     */
    public Object __getUndefinedElement(final Object element) {
        if (element != null) {
            final String eleStr = element.toString();
            ScriptMember member = map.get(eleStr);
            if (member == null) {
                //含!的按长编码查找，以!开头时补全维度编码
                int firstExclamationMark = eleStr.indexOf('!');
                if (firstExclamationMark >= 0) {
                    final String _longNumber;
                    if (firstExclamationMark == 0) {
                        // Example: on dimension Entity, the element '!Root!E1' becomes
                        // 'Entity!Root!E1'. The cache key stays the raw '!Root!E1', so a repeat
                        // lookup hits the map before this rebuild runs.
                        _longNumber = number + eleStr;
                    } else {
                        _longNumber = eleStr;
                    }
                    final String modelNum = outline.getModelNum();
                    final IDNumberTreeNode node = MemberReader.findMemberByLongNumber(modelNum, number, _longNumber);
                    // NotFoundTreeNode is a shared sentinel compared by identity, so a miss raises
                    // a script analysis error and nothing is cached.
                    if (node == IDNumberTreeNode.NotFoundTreeNode) {
                        //如果找不到成员，则报错
                        throw new ScriptAnalyzeException(String.format(ResManager.loadKDString("\u7ef4\u5ea6%1$s\u4e2d\u627e\u4e0d\u5230\u6210\u5458: %2$s\uff0c\u8bf7\u786e\u8ba4\u8be5\u7ef4\u5ea6\u6210\u5458\u662f\u5426\u5b58\u5728\u3002", "ScriptDimension_0", "fi-bcm-computing"), number, _longNumber));
                    }
                    member = ScriptMember.create(node.getNumber(), this, node.getId());
                    map.put(eleStr, member);
                    return member;
                }
                return __getUndefinedProperty(eleStr);
            } else {
                return member;
            }
        }
        // A null element has no string form to look up and is rejected here.
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, element));
    }

    @Override
    public Object __getUndefinedProperty(final String propertyName) {
        if (propertyName == null || propertyName.trim().isEmpty()) {
            throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, propertyName));
        }
        if ("number".equals(propertyName)) {
            return number;
        }
        if ("members".equals(propertyName)) {
            final String modelNum = outline.getModelNum();
            // Builds new ScriptMember objects for every node of the dimension on each access; none
            // of them are written to the cache.
            final Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(number, modelNum);
            final List<ScriptMember> members = new ArrayList<>();
            for (final IDNumberTreeNode node : nodes) {
                members.add(ScriptMember.create(node.getNumber(), this, node.getId().longValue()));
            }
            return members.toArray();
        }

        ScriptMember member = map.get(propertyName);
        if (member == null) {
            OutlineNode memberNode = null;
            // Boolean.TRUE.equals keeps a null flag from the three-argument constructor on the
            // regular path instead of failing on unboxing.
            if(Boolean.TRUE.equals(this.isExtDimension)){
                if (Boolean.TRUE.equals(this.isXdmFunction)) {
                    List<ScriptMember> members = new ArrayList<>(10);
                    // The extension model is found by the outline's model id together with the
                    // property name used as the model's number.
                    QFilter qf = new QFilter("model.id", "=", MemberReader.findModelIdByNum(outline.getModelNum()));
                    qf.and(new QFilter("number", "=", propertyName));

                    // Load single from cache the existed data model field
                    DynamicObject extmodel = BusinessDataServiceHelper.loadSingleFromCache("bcm_extendsmodel", "id,number,extendsgroup.number,extendsgroup.id,extendsgroup.grouptype", qf.toArray());
                    // If no extension model in this model has that number, the result is a script
                    // analysis error wrapped so the script engine can surface it.
                    if (extmodel == null) {
                        throw new WrappedException(new ScriptAnalyzeException(
                                String.format(ResManager.loadKDString("%s\u4e0d\u662f\u6709\u6548\u7684\u62d3\u5c55\u6570\u636e\u6a21\u578b\u7f16\u7801\u3002", "ExtendDimisionUtil_0", "fi-bcm-computing"), propertyName)));
                    }

                    // List the existed data nodes
                    List<DynamicObject> extObjectList = (List<DynamicObject>) InvokeUtils.invokeStaticMethod(
                            "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                            "getExtNodeListById", new Object[]{extmodel});

                   for(DynamicObject dyo:extObjectList)
                   {
                       // Each row yields one member built from its extfield number and id, tagged
                       // with the extension model's number.
                       members.add(ScriptMember.extCreate(dyo.getString("extfield.number"), this, dyo.getLong("extfield.id"),extmodel.getString("number")));
                   }
                   // The aggregate node is returned without caching, so every access to this
                   // property queries the extension model and its rows again.
                   ScriptAllMemberExtDimensionNode allExtNodes =  new ScriptAllMemberExtDimensionNode(members,propertyName,extmodel.getLong("id"),outline,extmodel.getLong("extendsgroup.id")
                            ,extmodel.getString("extendsgroup.grouptype"));
                   return allExtNodes;
                } else {
                    // A single extension node found here is cached under the property name. If
                    // none exists, memberNode stays null and the name ends in the
                    // unsupported-property error.
                    ExtOutlineNode extOutlineNode = outline.getExtAggNode(propertyName, outline.getModelNum());
                    if (extOutlineNode != null) {
                        member = ScriptMember.extCreate(extOutlineNode.getNumber(), this, extOutlineNode.getId());
                        map.put(propertyName, member);
                        return member;
                    }
                }
            } else{
                // Regular dimensions resolve the name as an aggregation node of this dimension in
                // the outline.
                memberNode = outline.getAggNode(this.number, propertyName);
            }
            if (memberNode != null) {
                member = ScriptMember.create(memberNode.getNumber(), this, memberNode.getId());
                map.put(propertyName, member);
                return member;
            }
        } else {
            return member;
        }
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, propertyName));
    }

    /**
     * 当前维度的范围筛选
     *
     * @param memberNames 成员
     * @return ScopeInfo
     */
    @KSMethod
    public ScopeInfo In(final String... memberNames) {
        //判断是否扩展字段
        if (outline.getComputingContext().getExtendNumbers().contains(number)) {
            // Extension dimensions are detected through the computing context's extend numbers and
            // delegated before the null check below, so the extension node receives memberNames
            // exactly as passed.
            final ScriptMember scriptMember = this.getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).in(memberNames);
            }
            else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("\u5f53\u524d\u62d3\u5c55\u7ef4\u5ea6\u5b57\u6bb5\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "ScriptDimension_7", "fi-bcm-computing")));
            }
        }
        // For a regular dimension the scope is a single filter item named after the dimension; the
        // shown code makes no member existence check.
        final DimensionFilterItem filterItem = new DimensionFilterItem();
        filterItem.setName(number);
        if(memberNames==null){
            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("\u5f53\u524d\u7ef4\u5ea6\u5b57\u6bb5%s\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "ScriptDimension_9", "fi-bcm-computing"), number)));
        }
        // Example: Entity.In('E1','E2') yields one filter item named Entity with the values [E1,
        // E2].
        filterItem.getValues().addAll(Arrays.asList(memberNames));
        final List<DimensionFilterItem> list = new ArrayList<>();
        list.add(filterItem);
        return new ScopeInfo(list);
    }

    /**
     * 获取拓展维度字段，并缓存到成员Map
     *
     * @return ScriptMember
     */
    private ScriptMember getScriptExtMember() {
        //更新map里面scriptmember这个值
        ScriptMember member = map.get(this.number);
        // The extension member is cached under the dimension's own number, in the same map that
        // property lookups use. A miss is retried on every call until the outline returns a node.
        if (member == null) {
            ExtOutlineNode extOutlineNode = outline.getExtAggNode(this.number, outline.getModelNum());
            if (extOutlineNode != null) {
                member = ScriptMember.extCreate(extOutlineNode.getNumber(), this, extOutlineNode.getId());
                map.put(this.number, member);
                return member;
            }
        }
        return member;
    }

    /**
     * 当前维度的范围筛选(小写的in)
     *
     * @param memberNames 成员
     * @return ScopeInfo
     */
    @KSMethod
    public ScopeInfo in(final String... memberNames) {
        //过滤空值，并去掉每个成员的首尾空格
        List<String> list = Arrays.stream(memberNames).filter(StringUtils::isNotEmpty).map(String::trim).collect(Collectors.toList());
        // Empty entries are dropped and the rest trimmed, then the list goes through In, so
        // extension dimensions also receive the cleaned names.
        return In(list.toArray(new String[0]));
    }

    /**
     * 找到大于值
     *
     * @param number 成员
     * @return XDMScopeInfo
     */
    @KSMethod
    public XDMScopeInfo greaterThan(final String number){
        // Only extension dimensions support comparisons. The operator string '>' is passed to the
        // extension node, which builds the condition.
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getCompareCondition(number,">");
            }
            else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("\u5f53\u524d\u62d3\u5c55\u7ef4\u5ea6\u5b57\u6bb5\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "ScriptDimension_7", "fi-bcm-computing")));
            }
        }else{
            throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("\u975e\u62d3\u5c55\u7ef4\u5ea6\u4e0d\u5b58\u5728greaterThan\u65b9\u6cd5", "ScriptDimension_4", "fi-bcm-computing")));
        }
    }

    /**
     * 找到小于值
     *
     * @param number 成员
     * @return XDMScopeInfo
     */
    @KSMethod
    public XDMScopeInfo lessThan(final String number){
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                // Same path as greaterThan but with '<'; a regular dimension gets a script
                // analysis error naming lessThan.
                return ((ScriptMemberExtDimensionNode) scriptMember).getCompareCondition(number,"<");
            }
            else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("\u5f53\u524d\u62d3\u5c55\u7ef4\u5ea6\u5b57\u6bb5\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "ScriptDimension_7", "fi-bcm-computing")));
            }
        }else{
            throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("\u975e\u62d3\u5c55\u7ef4\u5ea6\u4e0d\u5b58\u5728lessThan\u65b9\u6cd5", "ScriptDimension_5", "fi-bcm-computing")));
        }
    }

    /**
     * 找到空值
     *
     * @return XDMScopeInfo
     */
    @KSMethod
    public XDMScopeInfo isEmpty(){
        // Unlike the comparison methods, both failure paths here throw BizRuleException directly
        // rather than a wrapped script exception. The literal 'is null' is handed to the extension
        // node.
        if (outline.getComputingContext().getExtendNumbers().contains(number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getEmptyOrNotEmptyCondition("is null");
            }else {
                throw new BizRuleException(ResManager.loadKDString("\u5f53\u524d\u62d3\u5c55\u7ef4\u5ea6\u5b57\u6bb5\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "ScriptDimension_7", "fi-bcm-computing"));
            }
        }else{
            throw new BizRuleException(ResManager.loadKDString("\u975e\u62d3\u5c55\u7ef4\u5ea6\u4e0d\u5b58\u5728isEmpty\u65b9\u6cd5\u3002", "ScriptDimension_10", "fi-bcm-computing"));
        }
    }

    /**
     * 找到非空值
     *
     * @return XDMScopeInfo
     */
    @KSMethod
    public XDMScopeInfo isNotEmpty(){
        if (outline.getComputingContext().getExtendNumbers().contains(number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                // Passes the literal 'is not null' to the extension node; the failure paths mirror
                // isEmpty.
                return ((ScriptMemberExtDimensionNode) scriptMember).getEmptyOrNotEmptyCondition("is not null");
            }else {
                throw new BizRuleException(ResManager.loadKDString("\u5f53\u524d\u62d3\u5c55\u7ef4\u5ea6\u5b57\u6bb5\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "ScriptDimension_7", "fi-bcm-computing"));
            }
        }else{
            throw new BizRuleException(ResManager.loadKDString("\u975e\u62d3\u5c55\u7ef4\u5ea6\u4e0d\u5b58\u5728isNotEmpty\u65b9\u6cd5\u3002", "ScriptDimension_11", "fi-bcm-computing"));
        }
    }

    /**
     * 当前维度的范围筛选
     *
     * @param memberNames 成员
     * @return ScopeInfo
     */
    @KSMethod
    public ScopeInfo in(final Object[] memberNames) {
        // Converts script values to member numbers before calling In. BigDecimal goes through
        // stripTrailingZeros and toPlainString, so 100.00 becomes 1E+2 and then '100', and 1.50
        // becomes '1.5'. This yields member codes with no trailing scale and no exponent.
        final String[] strs = new String[memberNames.length];
        int count = 0;
        for (final Object obj : memberNames) {
            if(obj instanceof BigDecimal){
                final String originNumber = ((BigDecimal) obj).stripTrailingZeros().toPlainString();
                strs[count] = originNumber;
            } else {
                // Any other object uses its toString as the member number.
                strs[count] = obj.toString();
            }
            count++;
        }
        return In(strs);
    }

    /**
     * 模糊查询
     *
     * @param memberName 模糊部分值
     * @return ScopeInfo
     */
    @KSMethod
    public ScopeInfo like(final String... memberName) {
        // like exists only for extension dimensions; a regular dimension gets an error worded like
        // the engine's missing-function message.
        if (outline.getComputingContext().getExtendNumbers().contains(number)) {
            final ScriptMember scriptMember = this.getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).like(memberName);
            }
            else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("\u5f53\u524d\u62d3\u5c55\u7ef4\u5ea6\u5b57\u6bb5\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "ScriptDimension_7", "fi-bcm-computing")));
            }
        }
        throw new WrappedException(new ScriptAnalyzeException(String.format("Cannot find function like in object %s.", number)));
    }

    /**
     * 成员
     *
     * @param memberName 成员编码
     * @return AggPair
     */
    public AggPair member(final String memberName){
        // Returns an AggPair that carries only the dimension number, with a null second part.
        return new AggPair(number, null);
    }

    /**
     * 汇总
     *
     * @param scopeInfo   ScopeInfo
     * @param memberNames 成员
     */
    @KSMethod
    public void agg(final ScopeInfo scopeInfo, final String... memberNames) {
        // A new ScriptAgg is built for each call from the current connection, and the scope and
        // member names are passed through unchanged.
        final ScriptAgg scriptAgg = new ScriptAgg(olapConnection);
        scriptAgg.agg(scopeInfo,memberNames);
    }

    /**
     * 是否存在对应的成员
     *
     * @param number 成员编码
     * @return boolean
     */
    @KSMethod
    public boolean hasMember(final String number) {
        // Existence is checked by member number within this dimension of the outline's model.
        return MemberReader.isExistMember(this.outline.getModelNum(), this.getNumber(), number);
    }

    /**
     * 验证成员直接基层关系：child在parent的基上
     */
    @KSMethod
    public boolean isBase(final String child, final String parent) {
        return MemberReader.isBase(this.outline.getModelNum(), this.getNumber(), child, parent);
    }

    /**
     * 验证成员直接父子关系：child是parent的子节点
     */
    @KSMethod
    public boolean isChild(final String child, final String parent) {
        // Checks direct children only, comparing numbers exactly. An unknown parent throws instead
        // of returning false.
        IDNumberTreeNode node = this.findMemberByNumber(parent);
        return node.getChildren().stream().anyMatch(c -> c.getNumber().equals(child));
    }

    /**
     * 验证成员层级关系：child是parent的子孙节点
     */
    @KSMethod
    public boolean isDescendant(final String child, final String parent) {
        IDNumberTreeNode node = this.findMemberByNumber(parent);
        // Scans the parent's getAllChildren result for an exact number match; an unknown parent
        // throws through findMemberByNumber.
        return node.getAllChildren(4).stream().anyMatch(c -> c.getNumber().equals(child));
    }


    /**
     * 按照指定维度属性筛选出符合条件的成员
     *
     * @param key 断言的属性key
     * @param values 断言的属性value集合
     * @return 返回符合要求的维度成员
     */
    @KSMethod
    public ScriptMember[] within(String key, String... values) {
        // Members come back in the order the helper lists them, and no match gives an empty array.
        List<IDNumberTreeNode> numbers = ScriptBuiltinHelper.getRefPropertyMembers(this.outline.getModelNum(), this.number, key, values);
        ScriptMember[] scriptMembers = new ScriptMember[(int)((long)numbers.size())];
        IntStream.range(0, numbers.size()).forEach(index -> {
            IDNumberTreeNode node = numbers.get(index);
            scriptMembers[index] = ScriptMember.create(node.getNumber(), this, node.getId());
        });
        return scriptMembers;
    }


    /**
     * 验证成员树关系：child与parent相同，或child是parent的子孙节点
     */
    public boolean isHierarchy(String child, String parent){
        // Equal numbers return true without any lookup; otherwise an unknown parent throws through
        // isDescendant.
        return child.equals(parent) || this.isDescendant(child, parent);
    }

    /**
     * 验证成员直接基层关系：child在parent的有效基上
     */
    public boolean isValidBase(String child, String parent){
        // Delegates with the key 'base', which checkValid maps to the entity node's valid base
        // members.
        return checkValid("base", child, parent);
    }


    /**
     * 验证成员直接父子关系：child是parent的有效子节点
     */
    public boolean isValidChild(String child, String parent){
        // Delegates with the key 'child', compared against the parent's valid children only.
        return checkValid("child", child, parent);
    }


    /**
     * 验证成员层级关系：child是parent的有效子孙节点
     */
    public boolean isValidDescendant(String child, String parent){
        // Delegates with the key 'descent', compared against every valid descendant of the parent.
        return checkValid("descent", child, parent);
    }



    /**
     * A linear scan by exact number match; an empty array gives false.
     */
    private boolean checkNumberInMembers(String child, ScriptMember[] scriptMembers){
        for (ScriptMember scriptMember : scriptMembers) {
            if (child.equals(scriptMember.getNumber())) {
                return true;
            }
        }
        return false;
    }
    private boolean checkValid(String method, String child, String parent){
        // The dimension check runs first, so a non-entity dimension fails before any member
        // lookup.
        checkSupportDim();
        IDNumberTreeNode node = findMemberByNumber(parent);
        // Wrapping the parent as an entity node gives access to its valid children, base and
        // descendants, which the switch selects by method key.
        ScriptMemberEntityNode scriptMemberEntityNode = new ScriptMemberEntityNode(node.getNumber(), this, node.getId());
        switch (method){
            case "child":
                return checkNumberInMembers(child, scriptMemberEntityNode.validChildren());
            case "base":
                return checkNumberInMembers(child, scriptMemberEntityNode.validBase());
            case "descent":
                return checkNumberInMembers(child, scriptMemberEntityNode.validDescendant());
            // Only the three keys used by the isValid methods are expected; any other key yields
            // false.
            default:
                return false;
        }
    }

    private void checkSupportDim(){
        // Only the preset entity dimension supports the validity checks. Any other dimension
        // throws a plain RuntimeException, not a wrapped script error.
        if (!getNumber().equals(PresetConstant.ENTITY_DIM)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("\u6b64\u51fd\u6570\u4e0d\u652f\u6301%s\u7ef4\u5ea6\uff0c\u53ea\u652f\u6301\u7ec4\u7ec7\u7ef4\u5ea6", "ScriptDimension_8", "fi-bcm-computing"), getNumber()));
        }
    }


    private IDNumberTreeNode findMemberByNumber(String number){
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), getNumber(), number);
        // Identity comparison with the sentinel detects a miss, which is raised as a wrapped
        // script analysis error naming the dimension and the number.
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("\u5728%1$s\u7ef4\u5ea6\u4e2d\u672a\u627e\u5230\u7f16\u7801\u4e3a%2$s\u7684\u6210\u5458", "ScriptDimension_6", "fi-bcm-computing"), getNumber(), number)));
        }
        return node;
    }


    /**
     * Returns true when the member exists and otherwise throws the same error as
     * findMemberByNumber, so it never returns false.
     */
    private Boolean checkMemberInDemision(String number){
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), getNumber(), number);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("\u5728%1$s\u7ef4\u5ea6\u4e2d\u672a\u627e\u5230\u7f16\u7801\u4e3a%2$s\u7684\u6210\u5458", "ScriptDimension_6", "fi-bcm-computing"), getNumber(), number)));
        }
        return true;
    }

    @Override
    public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
        // Calling the dimension as a function with exactly one argument, as in Entity('E1'),
        // behaves like bracket access; any other argument count returns null.
        if (args != null && args.length == 1) {
            return this.__getUndefinedElement(args[0]);
        }
        return null;
    }
}
