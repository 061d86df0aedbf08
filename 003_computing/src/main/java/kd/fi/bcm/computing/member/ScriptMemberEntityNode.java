/*
 * Exposes an entity (organization) dimension member to the script engine, with currency and
 * organization flags, parent lookup across shared nodes, business-change logs, and "valid"
 * versions of base, children and descendant. Each valid version takes the hierarchy result and
 * first keeps members whose records survive the versioning filter for the computing context's
 * year, period and scenario. It then drops members whose merge was cancelled under this member.
 * The result is cached per dimension number and member id. ctLog reads the bizchangerds rows of
 * the member's record and wraps them as CTLog script objects with yyyy-MM-dd date strings.
 */
package kd.fi.bcm.computing.member;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.HashMultimap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.json.JSONObject;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

@KSObject
public class ScriptMemberEntityNode extends ScriptMember {

	/**
	 * Per-instance formatter that getCtLogs uses for both the effective and the expiry date of
	 * each change row.
	 */
	private final SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd");
	
	public ScriptMemberEntityNode(String name, ScriptDimension dimension, long id) {
		super(name, dimension, id);
	}

	/**
	 * Resolves script properties by case-insensitive name: PC is the parent's currency, EC is this
	 * member's own currency, and IsIC and isDependent are boolean flags loaded from the member's
	 * record. controlOrg wraps the control organization as a ScriptMember. Empty or unrecognized
	 * names go to the superclass.
	 */
	@Override
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName == null || propertyName.isEmpty()) {
        	return super.__getUndefinedProperty(propertyName);
        } else if ("PC".equalsIgnoreCase(propertyName)) {
            return getIDNumberTreeNode().getParent().getCurrency();
        } else if ("EC".equalsIgnoreCase(propertyName)) {
            return getIDNumberTreeNode().getCurrency();
        } else if ("IsIC".equalsIgnoreCase(propertyName)) {
            return this.getIDNumberTreeNode().loadAndConsumerProp("isinnerorg", dyna -> dyna.getBoolean("isinnerorg"));
        }  else if ("isDependent".equalsIgnoreCase(propertyName)) {
        	return this.getIDNumberTreeNode().loadAndConsumerProp("isindependentorg", dyna -> dyna.getBoolean("isindependentorg"));
        }  else if ("controlOrg".equalsIgnoreCase(propertyName)) {
            // An id of 0 means no control organization is set, so the property yields null instead
            // of a member.
            Long id = (Long) this.getIDNumberTreeNode().loadAndConsumerProp("ctrlorg.id", dyna -> dyna.getLong("ctrlorg.id"));
            if (id != 0) {
            	// The control organization is looked up in this model's entity tree, chosen by
            	// mapping the dimension number through DimEntityNumEnum.
            	IDNumberTreeNode node = getIDNumberTreeNode(getOutline().getModelNum(), DimEntityNumEnum.getEntieyNumByNumber(getDimension().getNumber()), id);
                return ScriptMember.create(node.getNumber(), getDimension(), id);
            }
            return null;
        } else {
			return super.__getUndefinedProperty(propertyName);
		}
    }

    /**
     * 获取虚拟组织
     *
     * @return 虚拟组织
     */
    @KSMethod
    public String getVirtualEntity() {
        // Joins parent and own number with an underscore: parent "P01" and member "E02" give
        // "P01_E02". A member with no parent gets null.
        IDNumberTreeNode parent = this.getIDNumberTreeNode().getParent();
        if (parent != null) {
            return parent.getNumber() + "_" + this.number;
        }
        return null;
    }
    /**
     * 获取实际穿透的明细数据时,只返回有效的下级数据成员
     */
	@KSMethod
	public ScriptMember[] validBase() {
		// The cache key joins dimension number and id with no separator. The base members go
		// through the effective-org filter and then the cancel-merge filter, with this member's
		// number as the parent scope.
		return ScriptCache.getCacheOf("validBase_" + this.getDimension().getNumber()+this.getId(), () -> {
			ScriptMember[] allMembers = base();
			ScriptMember[] members = getEffectiveMembers(allMembers, getDimension());
			return excludeNotMergeEntity(false, members, getNumber(), getDimension());
		});
	}
	
	/**
	 *  获取当前成员的直接下级中，业务系列有效的数据成员
	 */
	@KSMethod
	public ScriptMember[] validChildren() {
		// Same pipeline as validBase, but it starts from the direct children and uses its own
		// cache-key prefix.
		return ScriptCache.getCacheOf("validChildren_" + this.getDimension().getNumber()+this.getId(), () -> {
			ScriptMember[] allMembers = children();
			ScriptMember[] members = getEffectiveMembers(allMembers, getDimension());
			return excludeNotMergeEntity(false, members, getNumber(), getDimension());
		});
	}
	/**
	 * Keeps, in input order, each member whose id matches the id of a record returned by
	 * getEffectiveOrg. Members are matched by id, although the query selects records by number.
	 */
	public static ScriptMember[] getEffectiveMembers(ScriptMember[] allMembers, ScriptDimension dimension) {
		List<ScriptMember> list = Arrays.asList(allMembers);
		// Arrays.asList is fixed-size and remove would throw UnsupportedOperationException, so
		// removals happen on an ArrayList copy.
		List<ScriptMember> newlist = new ArrayList<ScriptMember>(list);
		List<String> orgNumberList = Arrays.stream(allMembers).map(member -> member.getNumber()).collect(Collectors.toList());
		List<DynamicObject> effectiveOrg = getEffectiveOrg(orgNumberList, dimension);
		if(effectiveOrg != null) {
			Map<Long, String> map = effectiveOrg.stream().collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("number")));
			for(ScriptMember scriptNode : allMembers) {
				if(!map.containsKey(scriptNode.getId())) {
					newlist.remove(scriptNode);
				}
			}
		}
		return newlist.toArray(new ScriptMember[0]);
	}
	
	/**
	 * The year, period and scenario ids are the p1 values of the computing context's
	 * common-parameter pairs. They, together with the model id, scope the versioning filter.
	 */
	private static List<DynamicObject> getEffectiveOrg(List<String> orgNumberList, ScriptDimension dimension) {
		long modelId = MemberReader.findModelIdByNum(dimension.getOutline().getModelNum());
		long yearId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.FY_DIM).p1;
        long periodId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.PERIOD_DIM).p1;
        long sceneId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.SCENE_DIM).p1;
        // Selects records of this model by member number, excluding exchange-rate members, ordered
        // by dseq, with their business-change rows loaded.
        QFBuilder qf = new QFBuilder("number", "in", orgNumberList);
        qf.add("model", "=", modelId);
        qf.add("isexchangerate", "=", false);
        String selectStr = "id, name, number,longnumber, bizchangerds.changetype, bizchangerds.bizeffdate";
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(),"dseq");
        // A mutable ArrayList is handed to the reflected filterVersionOrgTree call. Any entries
        // that call removes in place are also missing from the list returned here.
        List<DynamicObject> orgList = new ArrayList<>(Arrays.asList(orgs));
        Object[] params = new Object[]{orgList, modelId, yearId, periodId, sceneId};
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.dimension.util.EntityVersioningUtil", "filterVersionOrgTree", params);
		return orgList;
	}


	@KSMethod
	public ScriptMember[] validDescendant(){
		// Same pipeline as validBase, starting from all descendants.
		return ScriptCache.getCacheOf("validDescendant_" + this.getDimension().getNumber() + this.getId(), () -> {
			ScriptMember[] allMembers = descendant();
			ScriptMember[] members = getEffectiveMembers(allMembers, getDimension());
			return excludeNotMergeEntity(false, members, getNumber(), getDimension());
		});
	}



	/**
	 * Filters members against the model's cancel-merge configuration in two passes, scoped to
	 * parentNum. The first pass groups members by number, because shared nodes yield several
	 * members with one number, and drops a group when its cancel pairs cover its parents. The
	 * second pass walks each kept member's paths up toward parentNum and drops the member if every
	 * path crosses a cancelled link. If the input is empty or there is no configuration, the input
	 * is returned unchanged.
	 */
	public static ScriptMember[] excludeNotMergeEntity(boolean isExistPredicate, ScriptMember[] members, String parentNum, ScriptDimension dimension) {
		if(members == null || members.length <= 0){
			return members;
		}
		long modelId = MemberReader.findModelIdByNum(dimension.getOutline().getModelNum());
		long scenarioId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.SCENE_DIM).p1;
		long yearId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.FY_DIM).p1;
		long periodId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.PERIOD_DIM).p1;
		//获取已经保存的取消合并的范围
		Object[] params = new Object[]{modelId, scenarioId, yearId, periodId};
		HashMultimap<String,Pair<String,String>> allNotMergePairs  = (HashMultimap<String,Pair<String,String>>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.mergecontrol.MergeControlHelper",
				"getCancelMergeDataByModel", params);
		if(allNotMergePairs==null ||allNotMergePairs.isEmpty()){
			return members;
		}
		List<ScriptMember> membList = new ArrayList<>(members.length);
		HashMultimap<String, ScriptMember> mergeSet = HashMultimap.create();
		for(ScriptMember m :members){
			mergeSet.put(m.getNumber(), m);
		}
		HashMultimap<String, Pair<String,String>> compareNotMergeSet = HashMultimap.create();
		// keys() repeats a number once per member, but putAll into a HashMultimap stores each pair
		// only once, so the repeats do no harm.
		for(String membNum : mergeSet.keys()){
			if(allNotMergePairs.containsKey(membNum)){
				compareNotMergeSet.putAll(membNum, allNotMergePairs.get(membNum));
			}
		}
		for(Map.Entry<String, Collection<ScriptMember>> entry : mergeSet.asMap().entrySet()){
			if(!compareNotMergeSet.containsKey(entry.getKey())){
				membList.addAll(entry.getValue());
				continue;
			}
			// Only the pair's p2 is compared in this method, always against a parent number.
			Set<Pair<String, String>> pairSet = compareNotMergeSet.get(entry.getKey());
			//判断当前成员的所有父成员是否都有取消合并配置，如果都有则剔除
			boolean isInvalidate = entry.getValue().stream().allMatch(m ->{
				ScriptMember parent = m.parent();
				if(parent != null){
					return pairSet.stream().anyMatch(p -> p.p2.equals(parent.getNumber()));
				}else{
					// A member with no parent counts as covered when a pair's p2 equals parentNum
					// or the isDescendant check accepts it against parentNum.
					return pairSet.stream().anyMatch(p -> p.p2.equals(parentNum) || dimension.isDescendant(p.p2, parentNum));
				}
			});
			//兼容同一节点作为不同下级的共享节点处理
			//这里的处理方式，有任何一个共享节点未取消合并的，则返回有效数据
			if (isExistPredicate) {
				// In predicate mode, the count of cancel pairs is compared with the number of
				// parent positions in scope, instead of with the count of members passed in. Those
				// positions are the main node and the shared nodes whose parent is parentNum or
				// lies under it.
				IDNumberTreeNode currentMember = MemberReader.findEntityMemberByNum(dimension.getOutline().getModelNum(), entry.getKey());
				if (currentMember.getShareNodes() != null ) {
					//获取共享节点的父节点个数，如果大于pairSet的,不在pairSet里面的父节点则是有效数据
					int i = 0;
					for (IDNumberTreeNode m : currentMember.getShareNodes()){
						if (dimension.isDescendant(m.getParent().getNumber(), parentNum) || m.getParent().getNumber().equals(parentNum)) {
							i++;
						}
					}
					if (dimension.isDescendant(currentMember.getParent().getNumber(), parentNum) || currentMember.getParent().getNumber().equals(parentNum)) {
						i++;
					}
					isInvalidate = isInvalidate && i == pairSet.size();
				}
			} else {
				// Example: member E appears twice, under A and B, with pairs whose p2 values are A
				// and B. allMatch is true and 2 == 2, so E is dropped. If only A were configured,
				// B fails allMatch and E is kept.
				isInvalidate = isInvalidate && entry.getValue().size() == pairSet.size();
			}

			if(!isInvalidate){
				membList.addAll(entry.getValue());
			}
		}
		//若组织有下级组织，则对于下级的共享节点回溯查看是否在父级穿透范围内
		Iterator<ScriptMember> it = membList.iterator();
		while(it.hasNext()){
			ScriptMember p = it.next();
			List<IDNumberTreeNode> list = new ArrayList<>(4);
			IDNumberTreeNode currentMember = MemberReader.findEntityMemberByNum(dimension.getOutline().getModelNum(), p.getNumber());
			list.add(currentMember);
			if(currentMember.getShareNodes()!=null){
				list.addAll(currentMember.getShareNodes());
			}
			// Keeps only the nodes whose long number contains parentNum as a segment between "!"
			// delimiters, meaning paths that pass through parentNum.
			list.removeIf(m->!m.getLongNumber().contains("!"+parentNum+"!"));
			//判断各个路径上是否被取消合并
			boolean isInvalidate = true;
			for(IDNumberTreeNode m : list){
				boolean tempBoolean = false;
				IDNumberTreeNode temp = m;
				// The walk stops at the root, or as soon as a node falls outside parentNum's
				// subtree.
				while(temp!=null && temp.getParent()!=null){
					if(!isValidateMember(parentNum, dimension, temp.getNumber())){
						break;
					}
					if(allNotMergePairs.containsKey(temp.getNumber())){
						//筛选出父节点作为穿透范围内的配置信息
						for(Pair<String, String> np : allNotMergePairs.get(temp.getNumber())){
							if(!isValidateMember(parentNum, dimension, np.p2)){
								continue;
							}
							if(temp.getParent()!=null && temp.getParent().getNumber().equals(np.p2) ){
								tempBoolean = true;
								break;
							}
						}
						if(tempBoolean){
							break;
						}
					}
					temp = temp.getParent();
				}
				// The member is removed only if every in-scope path is cut. If no path survived
				// the long-number filter, isInvalidate stays true and the member is removed as
				// well.
				isInvalidate = isInvalidate && tempBoolean;
			}
			if(isInvalidate){
				it.remove();
			}
		}
		// Collapses members to one per number, with the last one winning. HashMap order means the
		// output order is not the input order.
		Map<String, ScriptMember> map = new HashMap<>(membList.size());
		membList.forEach(e->map.put(e.getNumber(), e));
		return map.values().toArray(new ScriptMember[0]);
	}

	@KSMethod
    public ScriptMember[] parents() {
        // With no scheme, parents come from every node of this member across all views.
        return parents(null);
    }

    /**
     * Returns one member for each parent of this member's shared nodes and main node, with shared
     * nodes first. If a scheme code is given, only nodes whose cslscheme.number equals it are
     * used.
     */
    @KSMethod
    public ScriptMember[] parents(String cslscheme) {
		IOutline outline = getOutline();
		String modelNum = outline.getModelNum();

		String number = getNumber();
		List<IDNumberTreeNode> allNodes = getAllNodes(this.getDimension().getNumber(), modelNum, number,cslscheme);
		List<ScriptMember> scriptMembers = new ArrayList<>(allNodes.size());
		for (int i = 0; i < allNodes.size(); i++) {
			IDNumberTreeNode parent = allNodes.get(i).getParent();
			if (parent != null) {
				scriptMembers.add(ScriptMember.create(parent.getNumber(), getDimension(),parent.getId()));
			}
		}
		return scriptMembers.toArray(new ScriptMember[0]);
    }

	@KSMethod
	public CTLog[] ctLog() {
		long id = getId();
		List<CTLog> ctLogs = getCtLogs(id);
		return ctLogs.toArray(new CTLog[0]);
	}

	/**
	 * Loads the full member record and maps each bizchangerds row to its change-type code. A
	 * missing date becomes an empty string.
	 */
	private List<CTLog> getCtLogs(long id) {
		DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, "bcm_entitymembertree");
		DynamicObjectCollection changes = entity.getDynamicObjectCollection("bizchangerds");
		List<CTLog> ctLogs = new ArrayList<>();
		for (DynamicObject change : changes) {
			OrgBizChangeTypeEnum changeType = OrgBizChangeTypeEnum.getEnumByValue(change.getString("changetype"));
			String startDate = change.getDate("bizeffdate") == null ? "" : dateFormat.format(change.getDate("bizeffdate"));
			String endDate = change.getDate("bizexpdate") == null ? "" : dateFormat.format(change.getDate("bizexpdate"));
			ctLogs.add(new CTLog(changeType.getCode(), startDate, endDate));
		}
		return ctLogs;
	}

	@KSMethod
	public CTLog[] ctLog(String validDate){
		try {
			DateUtils.parseDateStrictly(validDate, "yyyy-MM-dd");
		} catch (ParseException e) {
			throw new BizRuleException(ResManager.loadKDString("获取组织成员的业务变更记录的函数ctLog参数无效，须传入形如“2023-06-31”格式的日期字符串",
					"ScriptMemberEntityNode_1",
					"fi-bcm-computing"));
		}
		List<CTLog> ctLogs = getCtLogs(this.getId());
		//移除生效日期大于指定日期的业务变更数据
		ctLogs.removeIf(ctLog -> ctLog.StartDate.compareTo(validDate) > 0);
		return ctLogs.toArray(new CTLog[0]);
	}
    /**
     * True when the number is parentNum itself or isDescendant accepts it against parentNum. It
     * keeps the upward walk and the pair check inside the scope.
     */
    private static boolean isValidateMember(String parentNum, ScriptDimension dimension, String currMembParent) {
        return currMembParent.equals(parentNum) || dimension.isDescendant(currMembParent, parentNum);
    }

    /**
     * Gathers this member's shared nodes, then its main node, from the model's cached number maps
     * for the dimension.
     */
    private List<IDNumberTreeNode> getAllNodes(String dimensionNumber, String modelNum, String entityMember,String cslscheme) {
        String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        long modelId = MemberReader.findModelIdByNum(modelNum);
        if(StringUtils.isNotEmpty(cslscheme)){
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "=", cslscheme);
            // The query only checks that the scheme code exists in the model. A missing code
            // throws NullPointerException with a localized message.
            DynamicObject cslschemeDyo = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
            if (cslschemeDyo == null){
                throw new NullPointerException(ResManager.loadKDString("parents方法指定的组织视图编码不存在","ScriptMemberEntityNode_0","fi-bcm-computing"));
            }
        }

        Map<String, List<IDNumberTreeNode>> number2ShareNode = MemberReader.getAllNodeByNumber2ShareNodeFromCache(entityNumber, modelNum).get(dimensionNumber);
        Map<String, IDNumberTreeNode> number2Node = MemberReader.getAllNodeByNumberFromCache(entityNumber, modelNum).get(dimensionNumber);
        List<IDNumberTreeNode> allNodes = new ArrayList<>();
        if (number2ShareNode.containsKey(entityMember)) {
            allNodes.addAll(number2ShareNode.get(entityMember));
        }

        if (number2Node.containsKey(entityMember)) {
			allNodes.add(number2Node.get(entityMember));
		}

		if (StringUtils.isNotEmpty(cslscheme)) {
			return allNodes.stream().filter(node -> cslscheme.equals(node.getProperty("cslscheme.number"))).collect(Collectors.toList());
		}

        return allNodes;
    }

	/**
	 * Immutable holder of a change-type code and start and end date strings. Scripts read it by
	 * case-insensitive property name or by element key, and it prints as JSON using the JSONField
	 * names.
	 */
	@KSObject
	static class CTLog implements ScriptObject {

		private String CTCode;
		private String StartDate;
		private String EndDate;

		public CTLog(String CTCode, String startDate, String endDate) {
			this.CTCode = CTCode;
			this.StartDate = startDate;
			this.EndDate = endDate;
		}

		@JSONField(name = "CTCode")
		public String getCTCode() {
			return CTCode;
		}

		@JSONField(name = "StartDate")
		public String getStartDate() {
			return StartDate;
		}

		@JSONField(name = "EndDate")
		public String getEndDate() {
			return EndDate;
		}
		@KSMethod
		@Override
		public Object __getUndefinedProperty(String propertyName) {
			if ("CTCode".equalsIgnoreCase(propertyName)) {
				return CTCode;
			} else if ("StartDate".equalsIgnoreCase(propertyName)){
				return StartDate;
			} else if ("EndDate".equalsIgnoreCase(propertyName)) {
				return EndDate;
			}
			return ScriptObject.super.__getUndefinedProperty(propertyName);
		}
		@KSMethod
		public Object __getUndefinedElement(Object element) {
			// Element access such as log["StartDate"] uses the key's toString as a property name.
			return __getUndefinedProperty(element.toString());
		}
		@KSMethod
		@Override
		public String toString() {
			return JSONObject.toJSONString(this);
		}
	}
}
