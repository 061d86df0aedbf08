/*
 * Builds, renders and encodes a list of multi-select member picks. Each pick is a MultiF7Result
 * holding an id, scope, number and name, plus a parent property id for custom property values.
 * Static factories fill the list from query rows, template members, filter members, member
 * properties, dynamic scope entries or semicolon-delimited strings. Scopes at or above
 * RangeEnum.VALUE_10000 get display text from a model member list found by getStaticMember. The
 * string and dynamic-scope paths first batch-load property data through preDataForDp, then resolve
 * each entry in buildMultiF7Result, and getMemberSettingForMDQA writes the string form those paths
 * read back.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * The single list field is the only state; factories and callers add to it through getList.
 */
public class MultiF7Results implements Serializable, ISupportGZip {

    private static final long serialVersionUID = 1L;
    private List<MultiF7Result> list;

    public MultiF7Results() {
        this.list = new ArrayList<MultiF7Result>();
    }

    /**
     * Returns the backing list itself, so adding to it changes this object.
     */
    public List<MultiF7Result> getList() {
        return list;
    }


    /**
     * Delegates with cslId 0, so no scheme is stamped on any result.
     */
    public static MultiF7Results buildParam(DynamicObjectCollection doc) {
        return buildMultiF7Results(doc, 0L);
    }

    /**
     * Reads each row by column position: 2 number, 3 name, 4 id, 5 scope, 6 pid. A null collection
     * yields null, not an empty result, while an empty collection yields an empty list. A non-zero
     * cslId is stamped on every result, so 0 means no scheme.
     */
    public static MultiF7Results buildMultiF7Results(DynamicObjectCollection doc, long cslId) {
        if (doc == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < doc.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(doc.get(i).getLong(4));
            mp.setName(doc.get(i).getString(3));
            mp.setScope(doc.get(i).getInt(5));
            mp.setNumber(doc.get(i).getString(2));
            mp.setPid(doc.get(i).getLong(6));
            if(cslId !=0){
            	mp.setCslscheme(cslId);
            }
            
            mps.getList().add(mp);
        }
        return mps;
    }
	/**
	 * Uses the same column layout as buildMultiF7Results, but sets no scheme and adds list text
	 * for large scopes.
	 */
	public static MultiF7Results buildParam(DynamicObjectCollection doc, long modelid) {
        if (doc == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < doc.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(doc.get(i).getLong(4));
            mp.setName(doc.get(i).getString(3));
            // Scopes of 10000 or more refer to a model-level member list. Its name is stored as
            // display text. queryOne returns null when no list matches, and the text is then
            // left unset.
            if(doc.get(i).getInt(5)>=RangeEnum.VALUE_10000.getValue()){
            	DynamicObject dy = getStaticMember(modelid,doc.get(i).getInt(5));
            	if(dy != null){
            		mp.setText(dy.getString("name"));
            	}
            }
            mp.setScope(doc.get(i).getInt(5));
            mp.setNumber(doc.get(i).getString(2));
            mp.setPid(doc.get(i).getLong(6));
            
            mps.getList().add(mp);
        }
        return mps;
    }
    
    /**
     * Builds from template members; no pid is set here, so getShowText and getMemberSettingForMDQA
     * take the non-property branch for these picks.
     */
    public static MultiF7Results buildParam(List<Member> members,long modelid) {
    	if (members == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < members.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(members.get(i).getId());
            mp.setName(members.get(i).getName());
            // For member-list scopes the list's name becomes the text that getShowText shows
            // instead of the member name.
            if(members.get(i).getScope()>=RangeEnum.VALUE_10000.getValue()){
            	DynamicObject dy = getStaticMember(modelid,members.get(i).getScope());
            	mp.setText(dy.getString("name"));
            }
            mp.setScope(members.get(i).getScope());
            mp.setNumber(members.get(i).getNumber());
            mps.getList().add(mp);
        }
        return mps;
    }
    public static MultiF7Results buildParamForFd(List<FilterDimMember> filterDimMembers,long modelId) {

        if (filterDimMembers == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        filterDimMembers.forEach(filterDimMember -> {

            MultiF7Result mp = new MultiF7Result();


            String name = filterDimMember.getName();
            String number = filterDimMember.getNumber();
            // Custom filter members become property:value pairs with the custom property id as
            // pid; for example, property number P1 and value number V2 give number P1:V2.
            if(filterDimMember.isCustom()){

                MembProperty membProperty = filterDimMember.getMembProperty();
                CustomProperty customProperty = membProperty.getCustomProperty();
                mp.setPid(customProperty.getId());
                name = customProperty.getName() + ":" + membProperty.getName();
                number = customProperty.getNumber() + ":" + membProperty.getNumber();
            }
            mp.setName(name);
            mp.setNumber(number);
            mp.setId(filterDimMember.getId());
            mp.setScope(filterDimMember.getScope());
            if (filterDimMember.getScope() >= RangeEnum.VALUE_10000.getValue()) {
                DynamicObject dy = getStaticMember(modelId, filterDimMember.getScope());
                mp.setText(dy.getString("name"));
            }
            mps.getList().add(mp);



        });
        return mps;
    }
    /**
     * The boolean is never read. Without it, this overload would have the same erasure as
     * buildParam(List<Member>, long).
     */
    public static MultiF7Results buildParam(List<MembProperty> MembPropertys,long modelid,boolean is) {
    	if (MembPropertys == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < MembPropertys.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(MembPropertys.get(i).getId());
            mp.setName(MembPropertys.get(i).getName());
            if(MembPropertys.get(i).getScope()>=RangeEnum.VALUE_10000.getValue()){
            	DynamicObject dy = getStaticMember(modelid,MembPropertys.get(i).getScope());
            	mp.setText(dy.getString("name"));
            }
            mp.setScope(MembPropertys.get(i).getScope());
            mp.setNumber(MembPropertys.get(i).getNumber());
            // Overwrites the number and name set above. The name joins the custom property name
            // with the value's number, and the number joins both numbers.
            if(MembPropertys.get(i).getCustomProperty()!=null){
            	mp.setPid(MembPropertys.get(i).getCustomProperty().getId());
            	mp.setNumber(MembPropertys.get(i).getCustomProperty().getNumber()+":"+MembPropertys.get(i).getNumber());
            	mp.setName(MembPropertys.get(i).getCustomProperty().getName()+":"+MembPropertys.get(i).getNumber());
            }
            mps.getList().add(mp);
        }
        return mps;
    }

    /**
     * For each pick, the number is appended when isContainNumber is set. A property pick (pid
     * non-zero) with numbers on then gets only a comma. Any other pick gets a space (numbers on)
     * and then its scope show name.
     */
    public String getShowText(boolean isContainNumber) {
        StringBuilder sb = new StringBuilder();
        getList().forEach(mp -> {
            if (isContainNumber) {
                sb.append(mp.getNumber());
            }
            if (mp.getPid() != 0 && isContainNumber) {
                sb.append(',');
            } else {
                if (isContainNumber) {
                    sb.append(" ");
                }
                // Member-list scopes show the looked-up text, and all other scopes show the member
                // name.
                if(mp.getScope()>=RangeEnum.VALUE_10000.getValue()){
                	RangeEnum.buildScopeShowName(sb, mp.getText(), mp.getScope());
                }else{
                	RangeEnum.buildScopeShowName(sb, mp.getName(), mp.getScope());
                }
                
            }
        });
        // Drops the last appended character. For example, two property picks P1:V1 and P1:V2 with
        // numbers on build P1:V1,P1:V2, and the trailing comma goes. An empty builder is returned
        // as is.
        if (StringUtils.isNotEmpty(sb.toString()) ) {
            return sb.substring(0, sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Shows names only, without numbers.
     */
    public String getShowText() {
        return getShowText(false);
    }

    /**
     * Produces one map per pick, in list order, each from MultiF7Result.toMap.
     */
    public List<Map<String, String>> toList() {
        List<Map<String, String>> resultlist = new ArrayList<>();
        list.forEach(mp -> {
            resultlist.add(mp.toMap());
        });
        return resultlist;
    }
    
    /**
     * Filters on both model id and scope, so the same scope in another model is not matched; only
     * the five listed fields are loaded.
     */
    public static DynamicObject getStaticMember(long modelid,int membscope){
    	QFilter idFilter = new QFilter("modelid", "=", modelid);
    	QFilter fmembscope = new QFilter("membscope", "=",membscope);
    	QFilter [] filters = new QFilter[]{idFilter,fmembscope};
    	DynamicObject member = QueryServiceHelper.queryOne("bcm_memberlist", "id,name,number,dimensionid,membscope", filters);
    	return member;
    }

    /**
     * Collects the ids of custom entries other than the PR_NONE placeholder and loads their
     * property data in one batch. It then resolves every entry against the dimension number of
     * that entry's own member. A custom entry whose member is not a DimMember fails the cast.
     */
    public static MultiF7Results buildParam( long modelId,List<DynaMembScopeInfo> dynaMembScopeInfoList) {

        if (dynaMembScopeInfoList == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>(16);
        dynaMembScopeInfoList.forEach(e->{
            boolean isCustom = e.isCustom();
            // PR_NONE is skipped because buildMultiF7Result fills its name and number from the
            // enum without the maps.
            if(isCustom && !e.getMember().getNumber().equals(SystemVarsEnum.PR_NONE.getNumber())) {
                ids.add(((DimMember) e.getMember()).getId());
            }
        });
        Map<Long, Long> idMap = new HashMap<>(16);
        Map<Long, Pair<String, String>> membPromap = new HashMap<>(16);
        Map<Long, Pair<String, String>> cusPromap = new HashMap<>(16);
        preDataForDp(ids, modelId, idMap, membPromap, cusPromap);
        // The model number keys the BcmThreadCache tree lookups for non-custom members.
        String modelNum = MemberReader.findModelNumberById(modelId);
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < dynaMembScopeInfoList.size(); i++) {
            DynaMembScopeInfo dynaMembScopeInfo = dynaMembScopeInfoList.get(i);
            mps.getList().add(buildMultiF7Result(modelNum,dynaMembScopeInfo,dynaMembScopeInfo.getMember().getDimension().getNumber(),idMap,membPromap,cusPromap));
        }
        return mps;
    }
    
    
    /**
     * Writes id;scope for each pick and adds ;isProp when pid is non-zero, then ;cslscheme when
     * that is also non-zero. Picks are joined by commas. For example, id 5, scope 10, pid 7 and
     * scheme 9 give 5;10;isProp;9, which buildMultiF7Results(String[], ...) reads back.
     */
    public String getMemberSettingForMDQA() {
        StringBuilder idStr = new StringBuilder();
        for(MultiF7Result f7Result:list){
            idStr.append(f7Result.getId()).append(';').append(f7Result.getScope());
            if(f7Result.getPid() != 0){
                idStr.append(';').append("isProp");

                if(f7Result.getCslscheme() != 0){
                    idStr.append(';').append(f7Result.getCslscheme());
                }
            }
            idStr.append(',');
        }
        // Removes only the trailing comma; an empty list yields an empty string.
        if(idStr.length()!=0){
            idStr=idStr.deleteCharAt(idStr.lastIndexOf(","));
        }
        return idStr.toString();
    }

    /**
     * Entries with three or more parts count as custom, and their ids, except the PR_NONE id, are
     * batch-loaded before each entry is parsed. A null memList throws in the first loop.
     */
    public static MultiF7Results buildMultiF7Results(String[] memList, long modelId, String dimNum) {
        // each entry: id;scope[;isProp[;cslscheme]]
        List<Long> ids = new ArrayList<>(16);
        for (String mem : memList) {
            String[] temMem = mem.split(";");
            boolean isCustom = temMem.length >= 3;
            // The PR_NONE id is compared as a string against the raw first part, before any number
            // parsing.
            if(isCustom && !SystemVarsEnum.PR_NONE.getId().equals(temMem[0])) {
                ids.add(LongUtil.toLong(temMem[0]));
            }
        }
        Map<Long, Long> idMap = new HashMap<>(16);
        Map<Long, Pair<String, String>> membPromap = new HashMap<>(16);
        Map<Long, Pair<String, String>> cusPromap = new HashMap<>(16);
        preDataForDp(ids, modelId, idMap, membPromap, cusPromap);
        MultiF7Results mps = new MultiF7Results();
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (String mem : memList) {
            mps.getList().add(buildMultiF7Result(modelNum,mem,dimNum,idMap,membPromap,cusPromap));
        }
        return mps;
    }

    /**
     * Fills the caller's maps in two queries, both limited to the model. Property values found by
     * id give idMap (value id to property id) and membPromap (value id to name and number). The
     * property ids in idMap then give cusPromap. Empty ids skip both queries, and the second query
     * runs only when the first found rows.
     */
    private static void preDataForDp(List<Long> ids, long modelId, Map<Long, Long> idMap, Map<Long, Pair<String, String>> membPromap, Map<Long, Pair<String, String>> cusPromap) {
        if(!ids.isEmpty()) {
            //获取业务成员对应的自定义属性值
            QFilter modelQf = new QFilter("model", "=", modelId);
            QueryServiceHelper.query("bcm_definedpropertyvalue", "id,name,number,propertyid",
                    new QFilter[] {modelQf, new QFilter("id","in",ids)}).forEach(e-> {
                idMap.put(e.getLong("id"),e.getLong("propertyid"));
                membPromap.put(e.getLong("id"), Pair.onePair(e.getString("name"),e.getString("number")));
            });
            if(!idMap.isEmpty()) {
                //获取业务成员自定义属性
                QueryServiceHelper.query("bcm_definedproperty","id,number,name",
                        new QFilter[]{modelQf,new QFilter("id","in",idMap.values())}).forEach(e-> {
                    cusPromap.put(e.getLong("id"),Pair.onePair(e.getString("name"),e.getString("number")));
                });
            }
        }
    }

    /**
     * Accepts either a delimited string or a DynaMembScopeInfo. Any other object, or an id of 0,
     * returns the result with no id, scope, number or name set, so callers still get one entry per
     * input.
     */
    private static MultiF7Result buildMultiF7Result(String modelNum, Object obj,String dimNum,Map<Long, Long> idMap,Map<Long, Pair<String, String>> membPromap,Map<Long, Pair<String, String>> cusPromap) {
        MultiF7Result f7Result = new MultiF7Result();
        long id = 0L;
        int scope = 10;
        boolean isCustom = false;
        String cslId = null;
        Long pId = null;
        String number = "",name = "";
        if(obj instanceof String) {
            String[] temMem = ((String) obj).split(";");
            id = LongUtil.toLong(temMem[0]);
            // A string holding only an id falls back to scope VALUE_10, and a fourth part is kept
            // as the scheme id.
            scope = temMem.length>1? Integer.parseInt(temMem[1]) : RangeEnum.VALUE_10.getValue();
            isCustom = temMem.length >= 3;
            cslId = temMem.length == 4?temMem[3]:null;
            // Sets pId for the PR_NONE placeholder, which sends it to the fixed-name branch below.
            if(SystemVarsEnum.PR_NONE.getId().equals(Long.toString(id)))pId = 10L;
        }else if (obj instanceof DynaMembScopeInfo) {
            DynaMembScopeInfo dynaMembScopeInfo = (DynaMembScopeInfo) obj;
            IDimMember member = dynaMembScopeInfo.getMember();
            id = member.getId();
            isCustom = dynaMembScopeInfo.isCustom();
            if(member.getNumber().equals(SystemVarsEnum.PR_NONE.getNumber()))pId = 10L;
            
            // The member's name and number are only defaults here; the branches below may
            // overwrite them.
            scope = dynaMembScopeInfo.getRangeId();
            name = member.getName();
            number = member.getNumber();
        }
        if (id != 0) {
            f7Result.setId(id);
            f7Result.setScope(scope);
            if (isCustom) {
                if(pId != null){
                    f7Result.setPid(pId);
                    name = SystemVarsEnum.PR_NONE.getName();
                    number = SystemVarsEnum.PR_NONE.getNumber();
                }else if(idMap.get(id) != null) {
                    pId = idMap.get(id);
                    f7Result.setPid(pId);
                    if(StringUtils.isNotEmpty(cslId))f7Result.setCslscheme(LongUtil.toLong(cslId));
                    Pair<String, String> pair = membPromap.get(id);
                    Pair<String, String> cusPair = cusPromap.get(pId);
                    if(pair != null && cusPair != null){
                        number = cusPair.p2 + ":" + pair.p2;
                        name = cusPair.p1 + ":" + pair.p1;
                    }
                } else {
                    // Flags in the thread cache that a custom value was not found in the loaded
                    // property data; the result keeps its id, scope and earlier number and name.
                    ThreadCache.put("customnotfind",true);
                }
            } else {
                // Non-custom members resolve through the model's dimension tree; NotFoundTreeNode
                // is a sentinel compared by reference, and a miss sets the same thread-cache flag.
                IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, dimNum, id);
                if(treeNode != IDNumberTreeNode.NotFoundTreeNode){
                    number = treeNode.getNumber();
                    name = treeNode.getName();
                }else {
                    ThreadCache.put("customnotfind",true);
                }
            }
            f7Result.setNumber(number);
            f7Result.setName(name);
        }
        return f7Result;
    }

}
