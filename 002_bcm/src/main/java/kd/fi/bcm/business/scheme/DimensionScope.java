/*
 * Represents the member range chosen for one dimension of a scheme. Entries (member id, range
 * code, apply type) are looked up either in the model's member cache for the dimension entity or
 * in the defined-property-value cache. Each found entry is stored in dimensionMembers, and its
 * number and name are recorded for display. getResolveScopes and getResolveScopeIds expand the
 * include entries (apply type 0) and subtract the exclude entries (apply type 1), caching the
 * results once they are non-empty, so clear() must be called before entries change. The remaining
 * methods render the entries as display text or write them into entity rows.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.scheme.model.DimensionMember;
import kd.fi.bcm.business.scheme.model.PrefPropertyDimensionMember;
import kd.fi.bcm.business.scheme.model.SysPropertyDimensionMember;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MenuShowTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 方案维度作用域-一个维度对应的作用域
 * 1.获取归一化后的作用域Set<String> 2.既有编码，又有作用域编号，还有作用域名称
 */
public class DimensionScope implements Serializable{

    /**
     * Kept as a string and converted to a long for each member-cache lookup.
     */
    private String modelId;
    //  编码-名称
    private final Map<String, String> dimensionMemberMap = new HashMap<>();
    // 维度
    private Dimension dimension;
    // 方案成员范围  唯一的数据来源
    private final List<AbstractDimensionMember> dimensionMembers = new ArrayList<>();
    // 归一化成员集合 维度成员+偏移-0
    private final Set<String> resolveScopes = new HashSet<>();
    // 归一化成员集合IDs 维度成员+偏移-0
    private final Set<Long> resolveScopeIds = new HashSet<>();
    // 维度成员对象集合 dim-dimensionmember scope
    private List<Map<String,String>> dimMembers = new ArrayList<>();

    public DimensionScope(String modelId, Dimension dimension) {
       init(modelId, dimension);
    }

    public DimensionScope(String modelId, Dimension dimension,Map<Long,Integer> dimemMap) {
        init(modelId, dimension);
        dimemMap.forEach(this::addDimeMemRange);
    }

    public DimensionScope(String modelId, Dimension dimension, List<DynamicObject> dimMembers) {
        init(modelId, dimension);
        /* 兼容没有applytype属性的数据 */
        boolean hasApplyType = true;
        // Whether applytype exists is judged from the first row only; when it is absent, every row
        // gets apply type 0 (include).
        if(dimMembers.size()>0){
            hasApplyType = dimMembers.get(0).containsProperty("applytype");
        }
        boolean finalHasApplyType = hasApplyType;
        // Rows whose dimensionmember is 0 are skipped.
        dimMembers.stream().filter(p->p.getLong("dimensionmember")!=0).forEach(dimMember->
                addDimeMemRange(dimMember.getLong("dimensionmember"),dimMember.getInt("scope"), finalHasApplyType?dimMember.getInt("applytype"):0));
    }

    private void init(String modelId, Dimension dimension) {
        this.dimension = dimension;
        this.modelId = modelId;
    }

    public void addDimeMemRange(long memId,int range){
        // Apply type 0 marks the entry as an include range.
        addDimeMemRange(memId,range,0);
    }

    // 区分普通作用域and预置属性作用域
    public void addDimeMemRange(long memId,int range, int applyType){
        // 基础作用域
        Map<Long, IDNumberTreeNode> allNode = MemberReader.getAllNodeFromCache(dimension.getEntity(), LongUtil.toLong(modelId));
        // 预置属性作用域
        Map<Long, IDNumberTreeNode> allNodeProperty = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", LongUtil.toLong(modelId));
        IDNumberTreeNode treeNode;
        // An id is looked up among the dimension's members first and then among property values;
        // an id found in neither map is ignored without error.
        if (Objects.nonNull(treeNode = allNode.get(memId))){
            dimensionMemberMap.put(treeNode.getNumber(),treeNode.getName());
            // A plain member entry is not added again when an entry with the same id, range and
            // apply type exists, but property-value entries get no such check.
            if(dimensionMembers.stream().noneMatch(p->p.getScope() == range && p.getId().equals(memId) && p.getApplyType()==applyType)){
                dimensionMembers.add(new DimensionMember(dimension,treeNode.getNumber(),memId,range, applyType));
            }
        }else if(Objects.nonNull(treeNode = allNodeProperty.get(memId))) {
            dimensionMemberMap.put(treeNode.getNumber(), treeNode.getName());
            // The entry number is "propertyNumber:valueNumber", e.g. property "P1" and value "V2"
            // give "P1:V2"; when property.number is empty, the value's own number is used on both
            // sides.
            dimensionMembers.add(new SysPropertyDimensionMember(dimension, String.format("%s:%s", StringUtils.isEmpty((CharSequence) treeNode.getProperty("property.number"))?treeNode.getNumber():treeNode.getProperty("property.number"), treeNode.getNumber()), memId, range, applyType));
        }
    }

    // 添加预置属性作用域
    public void addDimPreAttribute(String commonfield,int scope){
        // Preset-attribute entries record no name in dimensionMemberMap, so name lookups by their
        // number return null.
        dimensionMembers.add(new PrefPropertyDimensionMember(dimension,commonfield,scope));
    }

    public DimensionScope(String modelId, Dimension dimension, DynamicObjectCollection dimMembers) {
        this.modelId = modelId;
        this.dimension = dimension;
        // Rows read here use the mid1 and filltypevalue1 fields and always get apply type 0.
        dimMembers.forEach(dimMember->
                addDimeMemRange(dimMember.getLong("mid1"),dimMember.getInt("filltypevalue1"))
        );
    }

    public Set<String> getResolveScopes() {
        // The result is only computed while the cache set is empty, so members added after a
        // non-empty result are not reflected until clear() is called; an empty result is
        // recomputed on each call.
        if (resolveScopes.isEmpty()) {
           // 过滤出作用
            List<AbstractDimensionMember> applyMemberScops = dimensionMembers.stream().filter(e->e.getApplyType()==0).collect(Collectors.toList());
            if(applyMemberScops.size()>0) {
                Set<String> applyNums = new HashSet<>(16);
                applyMemberScops.forEach(dimensionMember->applyNums.addAll(dimensionMember.resolveItems(modelId)));
                if(applyNums.size()>0) {
                    // 过滤出排除
                    List<AbstractDimensionMember> unApplyMemberScops = dimensionMembers.stream().filter(e -> e.getApplyType()==1).collect(Collectors.toList());
                    unApplyMemberScops.forEach(dimensionMember -> {
                        // Exclusions are subtracted from the union of includes, e.g. includes
                        // resolving to {A,B,C} and an exclusion resolving to {B} give {A,C}; with
                        // no include entries the result is empty.
                        applyNums.removeAll(dimensionMember.resolveItems(modelId));
                    });
                }
                resolveScopes.addAll(applyNums);
            }
        }
        return resolveScopes;
    }

    public Set<String> getNoResolveScopes() {
        // Returns the raw entry numbers without any range expansion or exclusion.
        return dimensionMembers.stream().map(AbstractDimensionMember::getNumber).collect(Collectors.toSet());
    }

    public Set<Long> getResolveScopeIds() {
        if (resolveScopeIds.isEmpty()) {
            // 过滤出作用
            List<AbstractDimensionMember> applyMemberScops = dimensionMembers.stream().filter(e->e.getApplyType()==0).collect(Collectors.toList());
            if(applyMemberScops.size()>0) {
                Set<Long> applyIds = new HashSet<>(16);
                applyMemberScops.forEach(dimensionMember->applyIds.addAll(dimensionMember.resolveItemIds(modelId)));
                if(applyIds.size()>0) {
                    // 过滤出排除
                    List<AbstractDimensionMember> unApplyMemberScops = dimensionMembers.stream().filter(e -> e.getApplyType()==1).collect(Collectors.toList());
                    unApplyMemberScops.forEach(dimensionMember -> {
                        applyIds.removeAll(dimensionMember.resolveItemIds(modelId));
                    });
                }
                resolveScopeIds.addAll(applyIds);
            }
        }
        return resolveScopeIds;
    }

    /**
     * dimensionMemberMap is kept, so names already recorded stay available after clearing.
     */
    public void clear(){
        dimensionMembers.clear();
        dimMembers.clear();
        resolveScopeIds.clear();
        resolveScopes.clear();
    }

    public void getDys(final DynamicObjectCollection dys) {
        dimensionMembers.forEach(dimensionMember->dimensionMember.toDy(dys));
    }

    public List<Map<String,String>> getdimMembers() {
        // Built once from the entries and reused until it is cleared.
        if (dimMembers == null || dimMembers.isEmpty()) {
            dimMembers = dimensionMembers.stream().map(dimensionMember->{
                String name = dimensionMemberMap.get(dimensionMember.getNumber());
                Map<String,String> dimMember = dimensionMember.getDimMember();
                if (StringUtils.isNotEmpty(name)) {
                    // The name is added only when the entry's number has a recorded name.
                    dimMember.put("name", name);
                }
                return dimMember;
            }).collect(Collectors.toList());
        }
        return dimMembers;
    }

    public List<AbstractDimensionMember> getDimensionMembers() {
        return dimensionMembers;
    }

    public String getDimMemNameByNum(String number){
        return dimensionMemberMap.get(number);
    }

    // DimensionScope equals无可读性，会误导人，不建议使用这种方式，且不安全
    @Override
    public boolean equals(Object o) {
        // Returns true for null, for a non-DimensionScope, when either resolved set is empty, or
        // when the two resolved sets share at least one number. For example, {A,B} and {B,C} have
        // a union of 3 against a size sum of 4, so the result is true; {A} and {C} give 2 against
        // 2, so the result is false.
        if (o == null) return true;
        if (o instanceof DimensionScope) {
            DimensionScope ds = (DimensionScope)o;
            Set<String> resolveScopes = getResolveScopes();
            Set<String> resolveScopesDs = ds.getResolveScopes();
            //校验resolveScopes
            if(resolveScopes.size() == 0 || resolveScopesDs.size() == 0)
                return true;
            Set<String> temp = new HashSet<>();
            temp.addAll(resolveScopes);
            temp.addAll(resolveScopesDs);
            return temp.size() != resolveScopesDs.size() + resolveScopes.size();
        }
        return true;
    }

    public boolean contains(String number) {
        // Membership is checked against the expanded scope, not against the raw entry numbers.
        return getResolveScopes().contains(number);
    }

    public boolean isEmpty() {
        return getResolveScopes().isEmpty();
    }

    public int size() {
        return getResolveScopes().size();
    }

    @Override
    public String toString() {
        // 组装作用域
        StringBuilder sb = new StringBuilder();
        dimensionMembers.stream().forEach(dimensionMember -> sb.append(dimensionMember.toString(dimensionMemberMap)));
        return sb.toString();
    }

    // 组装带有排除全类型
    public String getApplyString() {
        StringBuilder sb = new StringBuilder();
        dimensionMembers.stream().forEach(dimensionMember -> {
            // Each entry is prefixed with the name that ExceptEnum gives for its apply type read
            // as a code string.
            sb.append(PaperTemplateScenarioSettingConstant.ExceptEnum.getExcepByCode(dimensionMember.getApplyType() + "").getName());
            sb.append(dimensionMember.toString(dimensionMemberMap));
        });
        return sb.toString();
    }

    public String getNumberName() {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        int size = dimensionMemberMap.size();
        // Pairs come out in HashMap order, separated by spaces, e.g. {A→Alpha, B→Beta} gives "A
        // Alpha B Beta".
        for (Map.Entry<String, String> entry : dimensionMemberMap.entrySet()) {
            sb.append(entry.getKey())
                    .append(" ")
                    .append(entry.getValue());
            if (index < size - 1) {
                sb.append(" ");
            }
            index++;
        }
        return sb.toString();
    }


    public String toPersonalString(MenuShowTypeEnum userShowType) {
        // Any other show type, including null, returns an empty string; an entry without a
        // recorded name appends the text "null".
        String result = "";
        StringBuilder sb = new StringBuilder();
        if (userShowType == MenuShowTypeEnum.NUMBER) {
            dimensionMembers.forEach(dimensionMember -> {
                sb.append(dimensionMember.getNumber()).append(";");
            });
            result = sb.toString();
        } else if (userShowType == MenuShowTypeEnum.NAME) {
            dimensionMembers.forEach(dimensionMember -> {
                sb.append(dimensionMemberMap.get(dimensionMember.getNumber())).append(";");
            });
            result = sb.toString();
        } else if (userShowType == MenuShowTypeEnum.NUMBERNDNAME) {
            dimensionMembers.forEach(dimensionMember -> {
                sb.append(dimensionMember.getNumber()).append("-")
                        .append(dimensionMemberMap.get(dimensionMember.getNumber())).append(";");
            });
            result = sb.toString();
        }
        return result;
    }

    /**
     * 维表数据面板组合方式
     */
    public String toMultiPersonalString(MenuShowTypeEnum userShowType) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < dimensionMembers.size(); i++) {
            StringBuilder rangeName = new StringBuilder();
            AbstractDimensionMember member = dimensionMembers.get(i);
            String number = member.getNumber();
            String name = null;
            if(member instanceof PrefPropertyDimensionMember){//预置属性名称
                name = ((PrefPropertyDimensionMember)member).getName();
            }else{
                name = getDimMemNameByNum(number);//成员名称
            }
            // Every entry except the last whose range is not VALUE_10 gets a localized connector
            // plus the range name and a comma; all other entries get only a comma.
            if(RangeEnum.getRangeByVal(member.getScope()) != RangeEnum.VALUE_10 && i!=dimensionMembers.size()-1){
                rangeName.append(ResManager.loadKDString("的","DimensionScope_0","fi-bcm-business",new Object[0]))
                .append(RangeEnum.getRangeByVal(member.getScope()).getName()).append(',');
            }else{
                rangeName.append(",");
            }

            if(userShowType == null){
                result.append(name).append(rangeName);
            }else if(MenuShowTypeEnum.NUMBERNDNAME == userShowType){
                result.append(number).append("-").append(name).append("@").append(RangeEnum.getRangeByVal(member.getScope()).getNumber()).append("-")
                        .append(RangeEnum.getRangeByVal(member.getScope()).getName()).append(',');
            }else if(MenuShowTypeEnum.NUMBER == userShowType){
                // NUMBER mode writes number@rangeNumber, e.g. "E01@" followed by the range number
                // and a comma.
                result.append(number).append("@").append(RangeEnum.getRangeByVal(member.getScope()).getNumber()).append(',');
            }else {
                result.append(name).append(rangeName);
            }
        }
        String res = result.toString();
        // The trailing comma is removed, and an empty entry list yields null.
        return StringUtils.isNotEmpty(res) ?res.substring(0,res.length()-1):null;
    }

    /**
     * get current dimension object
     */
    public Dimension getDimension() {
        return dimension;
    }
}
