/*
 * Builds an in-memory member tree for one model from a dimension member entity. Rows are queried
 * by model, and each becomes an IDNumberTreeNode indexed by id and, per dimension number, by
 * number for plain members or in number lists for share copies. A second pass then links parents,
 * children and share nodes. Subclasses supply the entity name and may change the selected fields,
 * extra properties, filters and sort order. When the entity is broadcast-cached and a cached
 * NodeList exists, getAllNodes patches that list in place instead of rebuilding it.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 成员树抽象类
 */
public abstract class AbstractMemberQuery implements IMemberQuery {

	/**
	 * Aggregation value given to nodes whose row has no aggregation, or a "0" one.
	 */
	public static final String EMPTY_STR = "";

	/**
	 *
	 * @return 动态加载属性
	 */
	protected List<String> getProperties() {
		// The base returns an empty list, so getSelectFields adds no columns and addProperties
		// adds nothing. Each call builds a new list.
		return new ArrayList<>(16);
	}

	/**
	 * 默认查询字段（id number name dimension.number dimension model level aggOptr parent copyfrom）
	 *
	 * @return
	 */
	protected String getSelectFields() {
		// getAgg, createTreeNode, setParentAndChild and updateNode read these columns. Extra
		// properties are appended after them, so every extra property must be a queryable field of
		// the entity.
		String selectFields = "id,number,name,dimension.number,dimension,model,level,issysmember,aggoprt,parent,copyfrom,dseq,storagetype,isleaf";
		if (!getProperties().isEmpty()) {
			selectFields += "," + String.join(",", getProperties());
		}
		return selectFields;
	}

	/**
	 * 额外属性
	 *
	 * @param node
	 * @param obj
	 * @param number2Node
	 */
	protected void addProperties(IDNumberTreeNode node, DynamicObject obj, Map<String, IDNumberTreeNode> number2Node) {
		// Each extra column is copied onto the node under its own name. assostoremem is read as a
		// long, and a value of 0 leaves no property at all.
		getProperties().forEach(pro -> {
			// 针对存储关联维度的单独处理,取assostoremem字段
			if (!pro.equals("assostoremem")) {
				node.addProperty(pro, obj.get(pro));
			} else {
				// 只有成员ID不为0时才放进属性里
				if (obj.getLong("assostoremem") != 0) {
					node.addProperty(pro, obj.getLong("assostoremem"));
				}
			}
		});
	}

	/**
	 * 额外的qfilter
	 *
	 * @param filter
	 */
	protected void addQFilter(QFilter filter) {

	}

	/**
	 * Hook called only on the cache-refresh path, just before the requery. The base adds nothing,
	 * so the whole model is reread.
	 */
	protected void addTimeFilter(String modelNum, QFilter filter) {

	}

	/**
	 * Null passes no sort order to the query.
	 */
	protected String orderBy() {
		return null;
	}

	protected String getAgg(DynamicObject obj) {
		if (Objects.isNull(obj)) {
			return EMPTY_STR;
		}
		String agg = obj.getString("aggoprt");
		// An empty or "0" sign yields EMPTY_STR. Any other sign is mapped through AggOprtEnum to
		// its name.
		if (StringUtils.isEmpty(agg) || "0".equals(agg)) {
			return EMPTY_STR;
		}
		return AggOprtEnum.getAggOprtEnumBySign(obj.getString("aggoprt")).getName();
	}

	/**
	 * Second pass; it must run after every node in dcs is in id2Node, since a parent row may come
	 * after its child. A node whose parent id is not in the map stays a root. A share node is
	 * registered on its copyfrom base only when that base is loaded.
	 */
	protected void setParentAndChild(Map<Long, IDNumberTreeNode> id2Node, DynamicObjectCollection dcs) {
		dcs.forEach(obj -> {
			IDNumberTreeNode node = id2Node.get(obj.getLong("id"));
			IDNumberTreeNode pNode = id2Node.get(obj.getLong("parent"));
			if (pNode != null) {
				node.setParent(pNode);
				pNode.addChild(node);
			}
			// 处理共享节点
			if (node != null && node.isShare()) {
				IDNumberTreeNode baseNode = id2Node.get(node.getCopyfromId());
				if (baseNode != null) {
					baseNode.addShareNode(node);
				}
			}
		});
	}

	protected IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList, Map<String, Tuple<Long, String, String>> dimMap) {

		String number = obj.getString("number");
		String dimNum = obj.getString("dimension.number");
		// 缓存结构
		// node缓存
		Map<Long, IDNumberTreeNode> id2Node = nodeList.getId2Node();
		// number 2 node
		Tuple<Long, String, String> dim = dimMap.compute(dimNum, (k, v) -> v == null ? Tuple.create(obj.getLong("dimension"), k, getEntityName()) : v);
		// Per-dimension indexes are created on first use and keyed by the dimension number
		// (dim.p2).
		Map<String, IDNumberTreeNode> number2Node = nodeList.getNumber2Node().computeIfAbsent(dim.p2, k -> new LinkedHashMap<>(128));
		Map<String, List<IDNumberTreeNode>> number2ShareNode = nodeList.getNumber2ShareNode().computeIfAbsent(dim.p2, k -> new LinkedHashMap<>(16));
		// 创建node
		IDNumberTreeNode node = new IDNumberTreeNode(obj.getLong("id"), number, getAgg(obj), obj.getInt("dseq"), obj.getInt("level") , dim, StorageTypeEnum.stringToStorageType(obj.getString("storagetype")), obj.getBoolean("isleaf"), model, obj.getLong("copyfrom"), obj.getString("name"));
		// node的普通存储(填充缓存)
		id2Node.put(obj.getLong("id"), node);
		// copyfrom 0 marks a plain member, indexed one per number, so a later row with the same
		// number replaces it. Share copies are appended to a list under their number instead.
		if (obj.getLong("copyfrom") == 0) {
			number2Node.put(number, node);
		} else {
			number2ShareNode.computeIfAbsent(number, k -> new ArrayList<>(16)).add(node);
		}

		// 维度额外属性
		addProperties(node, obj, number2Node);
		return node;
	}

	@Override
	public MemberReader.NodeList getAllNodes(String modelNum) {
		// 读取模型信息
		long modelId = MemberReader.findModelIdByNum(modelNum);
		Pair<Long, String> model = Pair.onePair(modelId, modelNum);
		// 维度缓存 Long.id String.number String.entityName
		Map<String, Tuple<Long, String, String>> dimMap = new HashMap<>(16);
		// 初始化
		QFilter filter = new QFilter("model", "=", modelId);
		// 增加开放性方法,便于实现动态外部过滤
		addQFilter(filter);
		// 开启广播模式 维度发生变化 更新本地缓存
		if (SyncCacheUtil.isBroadcastCache(getEntityName())) {

			// 获取缓存成功的情况
			String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, getEntityName());
			MemberReader.NodeList nodeList = (MemberReader.NodeList) CacheGenFactory.getDimMemberCacheCache().getIfPresent(cacheKey);
			if (nodeList != null) {
				String dimNum = DimEntityNumEnum.getNumberByEntieyNum(getEntityName());
				long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
				// Ids of members the sync cache reports for this dimension. They are dropped from
				// the cached list first, so any still matching the query come back below as
				// freshly created nodes.
				Set<Long> ids = SyncCacheUtil.queryMemberCache(modelId, dimId, cacheKey).stream()
						.map(m -> m.getLong("member")).collect(Collectors.toSet());
				// 先把要删除的缓存抠掉
				removeDimensionCache(dimNum, nodeList, ids);
				// Narrows the requery, for example to recently modified members in IcMemberQuery.
				addTimeFilter(modelNum, filter);
				Map<Long, IDNumberTreeNode> id2Node = nodeList.getId2Node();
				// 开始更新
				DynamicObjectCollection docs = QueryServiceHelper.query(getEntityName(),
						getSelectFields(), filter.toArray(), orderBy());
				//是否存在节点未创建
				if (docs != null && !docs.isEmpty()) {
					// 全量项目成员未被广播时的新增的项目节点
					DynamicObjectCollection newDocs = new DynamicObjectCollection();
					// Rows already cached are updated in place, and unknown ids are created and
					// collected for linking.
					for (DynamicObject obj : docs) {
						Long id = obj.getLong("id");
						IDNumberTreeNode node = id2Node.get(id);
						// 已经存在的Node
						if (node != null) {
							IDNumberTreeNode parentNode = null;
							// A new parent is looked up only when the node has none or its parent
							// id changed; null means the node stays under its current parent.
							if (node.getParent() == null || node.getParent().getId() != obj.getLong("parent")) {
								parentNode = id2Node.get(obj.getLong("parent"));
							}
							// Passing null keeps the current parent. A non-null parentNode moves
							// the node under it.
							updateNode(node, obj, parentNode);
						} else {
							// 未创建成功的节点
							createTreeNode(obj, model, nodeList, dimMap);
							// 记录下来的新增的naodeList,用于调用setParentAndChild(id2Node, newDocs); 自动填充上下级关系
							newDocs.add(obj);
						}
					}
					// Links only the new rows. This still works when a new node's parent is also
					// new, since all of them are in id2Node by now.
					setParentAndChild(id2Node, newDocs);
					return nodeList;
				}
				// With no rows returned, the cached list is returned after the removals alone.
				return nodeList;
			}
		}

		// Full build, used when broadcasting is off or no cached list exists. The list is not
		// stored in the dimension member cache here.
		MemberReader.NodeList nodeList = new MemberReader.NodeList();
		Map<Long, IDNumberTreeNode> id2Node = new LinkedHashMap<>(128);
		Map<String, Map<String, IDNumberTreeNode>> dimNumber2Node = new HashMap<>(128);
		Map<String, Map<String, List<IDNumberTreeNode>>> dimNumber2ShareNode = new HashMap<>(128);
		nodeList.setId2Node(id2Node);
		nodeList.setNumber2ShareNode(dimNumber2ShareNode);
		nodeList.setNumber2Node(dimNumber2Node);

		DynamicObjectCollection docs = QueryServiceHelper.query(getEntityName(),
				getSelectFields(), filter.toArray(), orderBy());
		//同上
		if (docs == null || docs.isEmpty()) {
			return nodeList;
		}
		for (DynamicObject obj : docs) {
			// All nodes are created before any linking so that parent lookups can succeed
			// regardless of row order.
			createTreeNode(obj, model, nodeList,dimMap);
		}
		// 父级和子级
		setParentAndChild(id2Node, docs);
		// 返回获取的数据结构
		return nodeList;
	}

	/**
	 * 更新已存在的维度成员,
	 *
	 * @param node
	 * @param obj
	 * @param parent 新的父节点,important!!!
	 */
	private void updateNode(IDNumberTreeNode node, DynamicObject obj, IDNumberTreeNode parent){
		// 名称
		node.initLocaleNames(obj.getString("name"));
		// 顺序号
		node.setdSeq(obj.getInt("dseq"));
		// 层次
		node.setLevel(obj.getInt("level"));
		// 聚合方式
		node.setAggOprt(getAgg(obj));
		// 存储方式
		StorageTypeEnum type = StorageTypeEnum.UNSHARE.getOIndex().equals(obj.getString("storagetype")) ? null
				: StorageTypeEnum.stringToStorageType(obj.getString("storagetype"));
		// The type is null when the row's storage code equals UNSHARE's index; otherwise the code
		// is mapped to its enum.
		node.setStorageType(type);

		// 关系
		if (parent != null) {
			// 针对全量的变动部分广播后,是否存在成员节点变更了层级树
			// 将自己移出原上节点的children中
			if (node.getParent() != null) {
				// Detaches the node from its old parent first so it is never listed under two
				// parents.
				node.getParent().getChildren().remove(node);
			}
			// 设置新的上级节点
			node.setParent(parent);
			// 让新的上级节点的children有自己
			parent.getChildren().add(node);
		}

	}

	/**
	 * Removes the nodes with the given ids from id2Node, from this dimension's number index, from
	 * every share list, and from their parents' children. Only the maps for dimNum are touched.
	 */
	private static void removeDimensionCache(String dimNum, MemberReader.NodeList nodeList, Set<Long> ids) {
		// id2node 根据id集合 获取所有要删除的node的引用集合removeNodes
		// dimNumber2node 根据removeNodes 删除对应的缓存中的node
		// dimNumber2ShareNode 根据removeNodes 删除对应的缓存中的node
		// 特殊处理所有node的children中 存在被删node的children

		Set<IDNumberTreeNode> removeNodes = nodeList.getId2Node().values().stream()
				.filter(f -> ids.contains(f.getId())).collect(Collectors.toSet());
		// Parents are collected so their children lists can be cleaned after removal.
		Set<IDNumberTreeNode> parentNodes = removeNodes.stream().map(m -> m.getParent()).filter(Objects::nonNull).collect(Collectors.toSet());
		// 这里的node和dimnumer2node是存在引用关系,北移除需要全移除
		nodeList.getId2Node().values().removeAll(removeNodes);
		nodeList.getNumber2Node().get(dimNum).values().removeAll(removeNodes);;
		nodeList.getNumber2ShareNode().get(dimNum).values().forEach(l -> l.removeAll(removeNodes));
		parentNodes.forEach(p -> p.getChildren().removeAll(removeNodes));
	}

}
