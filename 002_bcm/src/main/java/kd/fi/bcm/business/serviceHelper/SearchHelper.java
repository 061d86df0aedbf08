/*
 * Turns a flat collection of tree members, each with a parent, dseq and id, into
 * parent-to-children maps and walks them depth first from one root. getSearchItemId uses that walk
 * to collect the members whose number or name contains a search text. fillTreeEntryEntityUserSeq
 * writes every reached member into rows of the treeentryentity entry grid and reports the focus
 * member's row through the static focusRow, which it shares with its recursive helper.
 * removeExistNodeForSearchShow compares a member's ancestor list with the rows already shown and
 * trims the ancestors that are already on screen.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class SearchHelper {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SearchHelper.class);

	public static final String	treeentryentity	= "treeentryentity";
	/**
	 * Row of the member whose id matches focusID in the latest fillTreeEntryEntityUserSeq call.
	 * That call resets it to 0 at its start and the recursive expandNextLevel writes it, so it
	 * only has meaning right after that call returns.
	 */
	private static int	focusRow	= 0;

	/**
	 * 根据节点名称和编码关键字搜索
	 * 
	 * @param searchText
	 * @param members
	 * @param parentId
	 * @return id<rowIndex,Id>
	 */
	public static TreeMap<Integer, Long> getSearchItemId(String searchText, DynamicObjectCollection members, long parentId) {

		// <parentId,<childrenRowNums,childrenObj>>
		TreeMap<Integer, Long> resultMap = new TreeMap<>();
		DynamicObject root = null;// 父级节点
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<>(16);

		if (members != null && members.size() > 0) {
			for (DynamicObject memberObject : members) {
				long parent = memberObject.getLong("parent");
				int dseq = memberObject.getInt("dseq");
				// The first member whose parent equals parentId becomes the root. Any later member
				// with the same parent is grouped as an ordinary child of parentId.
				if (root == null && parent == parentId) {
					root = memberObject;
				} else {
					TreeMap<Integer, DynamicObject> treeMap = searchChild.get(parent);
					if (null != treeMap) {
						// 相同序号时，避免出现遍历生成多级树时children被覆盖
						if (treeMap.containsKey(dseq)) {
							// lastKey()+1 is above every key in the map, so the new sibling never
							// overwrites another and sorts after all siblings added so far. For
							// example, keys {1,2} plus another sibling with dseq 1 gives key 3.
							treeMap.put(treeMap.lastKey().intValue() + 1, memberObject);
						} else {
							treeMap.put(dseq, memberObject);
						}
					} else {
						TreeMap<Integer, DynamicObject> children = new TreeMap<>();
						children.put(dseq, memberObject);
						searchChild.put(parent, children);
					}
				}
			}
		}

		// A null or empty members collection, or one with no member under parentId, yields an
		// empty map.
		if (root == null) {
			log.error("getSearchItemId root is null,parentId:" + parentId);
			return resultMap;
		}
		// 如果顶层节点满足查询条件，加入查询结果
		if (root.getString("number").toLowerCase(Locale.ENGLISH).contains(searchText)
				|| root.getString("name").toLowerCase(Locale.ENGLISH).contains(searchText)) {
			resultMap.put(0, root.getLong("id"));
		}
		expandNextLevel(0, root, searchChild, searchText, resultMap);
		return resultMap;
	}

	/**
	 * Walks the children of parent in dseq order, depth first, and returns the updated counter.
	 * The counter only advances on a match, so result keys are consecutive match positions, not
	 * grid rows. If the root does not match and a grandchild is the only hit, that grandchild's id
	 * gets key 1.
	 */
	private static int expandNextLevel(int row, DynamicObject parent, Map<Long, TreeMap<Integer, DynamicObject>> treeMap, String searchText,
			Map<Integer, Long> resultMap) {
		long parentId = parent.getLong("id");
		if (treeMap.containsKey(parentId)) {
			TreeMap<Integer, DynamicObject> childrenMap = treeMap.get(parentId);
			for (DynamicObject child : childrenMap.values()) {
				// arg1：number中包含searchText arg2:name中包含searchText
				if (child.getString("number").toLowerCase(Locale.ENGLISH).contains(searchText)
						|| child.getString("name").toLowerCase(Locale.ENGLISH).contains(searchText)) {
					row++;
					resultMap.put(row, child.getLong("id"));
				}
				row = expandNextLevel(row, child, treeMap, searchText, resultMap);
			}
		}
		return row;
	}

	/**
	 * Loads all nodes of the given entity, dimension and model, and returns in a new list the
	 * ancestor ids that QueryTreenodeHelper reports for nodeid.
	 */
	public static List<String> getOrgParentNodeList(String modelid, String dimensionid, String nodeid, String entityname) {

		List<Map<String, String>> treeList = QueryTreenodeHelper.getallnode(entityname, dimensionid, modelid);
		List<String> orgparent = new ArrayList<>();
		orgparent.addAll(QueryTreenodeHelper.queryAllParentNodeList(nodeid, new ArrayList<>(), treeList));
		return orgparent;
	}

	/**
	 * focusID must not be null, because equals is called on it. Creates one entry row per member
	 * up front, then fills rows depth first, with the root in row 0; members not reachable from
	 * the root leave their rows blank. Returns the focus member's row, or 0 when it is not found
	 * or there is no root.
	 */
	public static int fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> propertyList, String focusID,
			Long parentId, Set<Long> ids) {
		DynamicObject root = null;// 父级节点
		focusRow = 0;
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<>(16);

		if (members != null && members.size() > 0) {
			model.batchCreateNewEntryRow(treeentryentity, members.size());
			for (int i = 0; i < members.size(); i++) {
				int seq;
				DynamicObject memberObject = members.get(i);
				Long parent = memberObject.getLong("parent");
				seq = memberObject.getInt("dseq");
				// Unlike getSearchItemId, every member under parentId overwrites root, so the last
				// such member in the collection wins.
				if (parent.equals(parentId)) {
					root = memberObject;
				} else {
					TreeMap<Integer, DynamicObject> treeMap = searchChild.get(parent);
					if (null != treeMap) {
						if (treeMap.containsKey(seq)) {
							// 相同序号时，避免出现遍历生成多级树时children被覆盖
							treeMap.put(seq + memberObject.getInt("id"), memberObject);
						} else {
							treeMap.put(seq, memberObject);
						}
					} else {
						TreeMap<Integer, DynamicObject> children = new TreeMap<>();
						children.put(seq, memberObject);
						searchChild.put(parent, children);
					}
				}
			}
		}
		if (root == null) {
			return 0;
		}
		DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
		// The bound size()-1 leaves the last entry of propertyList out of the copy.
		for (int k = 0; k < propertyList.size() - 1; k++) {
			String property = propertyList.get(k);
			if ("showdproperty".equals(property)) {
				StringBuilder sb = new StringBuilder();
				// Builds text such as "paname1:name1;paname3:name3;" from up to ten pairs,
				// skipping any pair in which either part is empty.
				for (int i = 1; i <= 10; i++) {
					String dpname = root.getString(String.format("dpname%s", i));
					String dppaname = root.getString(String.format("dppaname%s", i));
					if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
						sb.append(dppaname).append(':').append(dpname).append(';');
					}
				}
				rowObj.set(property, sb.toString());
			} else if ("cycle".equals(property)) {
				// 周期特殊设置值
				rowObj.set("daterangefield_startdate", root.get("daterangefield_startdate1"));
				rowObj.set("daterangefield_enddate", root.get("daterangefield_enddate1"));
			} else if ("drcrdirect1".equals(property)) {
				rowObj.set(property, root.get("drcrdirect"));
			} else {
				rowObj.set(property, root.get(property));
			}
		}
		// isgroupnode is written only for non-leaf members and is true when their id is in ids;
		// leaf rows keep the grid's default.
		if (!root.getBoolean("isleaf")) {
			rowObj.set("isgroupnode", ids != null && ids.contains(root.getLong("id")));
		}
		rowObj.set("id", root.getLong("id"));
		// pid 0 marks the top row; each child row gets its parent's id.
		rowObj.set("pid", 0);
		if (focusID.equals(root.getString("id"))) {
			focusRow = 0;
		}

		expandNextLevel(model, propertyList, 0, root, searchChild, focusID, ids);
		return focusRow;
	}

	/**
	 * 按父级id对节点分组，子节点按dseq排序
	 * 
	 * @param members
	 * @return
	 */
	public static  Map<Long, TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection members) {

		// <parentId,<childrenRowNums,childrenObj>>
		Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>(16);

		if (members != null && members.size() > 0) {
			// 查询出的节点信息parent，可能为id，也可能为parent.id
			String parentKey="parent";
			// Only the last member's parent value is inspected, so all members must share the same
			// form. When that value is not a Long, the nested parent.id is read instead.
			if (!(members.get(members.size()-1).get("parent") instanceof Long)) {
				parentKey="parent.id";
			}
			for (int i =0; i <members.size(); i++) {
				DynamicObject memberObject=members.get(i);
				long parent = memberObject.getLong(parentKey);
				TreeSet<DynamicObject> treeSet = searchChild.get(parent);
				if (null != treeSet) {
					treeSet.add(memberObject);
				} else {
					// Ordered by dseq, then by id, so siblings sharing a dseq are all kept.
					TreeSet<DynamicObject> children = new TreeSet<>(Comparator.comparing((DynamicObject item) -> item.getInt("dseq"))
							.thenComparing(item -> item.getLong("id")));
					children.add(memberObject);
					searchChild.put(parent,children);
				}
			}
		}

		return searchChild;
	}

	/**
	 * Gives every child the next row, unlike the search walk, so rows follow preorder. For
	 * example, the root is row 0, its first child row 1, that child's first child row 2, and the
	 * root's second child row 3. Returns the last row used.
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, DynamicObject parent,
			Map<Long, TreeMap<Integer, DynamicObject>> searchChild, String focusID, Set<Long> ids) {
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
			Collection<DynamicObject> children = childrenMap.values();
			for (DynamicObject child : children) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
				for (int k = 0; k < propertyList.size() - 1; k++) {
					String property = propertyList.get(k);
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							String dpname = child.getString(String.format("dpname%s", i));
							String dppaname = child.getString(String.format("dppaname%s", i));
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
								sb.append(dppaname).append(':').append(dpname).append(';');
							}
						}
						rowObj.set(property, sb.toString());
					} else if ("cycle".equals(property)) {
						// 周期特殊设置值
						rowObj.set("daterangefield_startdate", child.get("daterangefield_startdate1"));
						rowObj.set("daterangefield_enddate", child.get("daterangefield_enddate1"));
					} else if ("drcrdirect1".equals(property)) {
						rowObj.set(property, child.get("drcrdirect"));
					} else {
						rowObj.set(property, child.get(property));
					}
				}
				if (!child.getBoolean("isleaf")) {
					rowObj.set("isgroupnode", ids != null && ids.contains(child.getLong("id")));
				}
				rowObj.set("id", child.getLong("id"));
				rowObj.set("pid", parent.getLong("id"));
				// focusID is compared with the id's string form, so it must hold the id as decimal
				// text.
				if (focusID.equals(child.getString("id"))) {
					focusRow = row;
				}
				row = expandNextLevel(model, propertyList, row, child, searchChild, focusID, ids);
			}
		}
		return row;
	}
	
	
	/**
	 * 去掉已存在的节点，并返回存在节点的行号
	 * 
	 * @param parentlist 节点父级id集合
	 * @param currentRowObjs 当前页面树形列表
	 * @return
	 *        <p>
	 *        List<Integer> list.get(0) 第一个存在的行数
	 *        <p>
	 *        List<Integer> pRowIndexs 节点的所有父级所在的行数集合， 并去除已存在的行数
	 */
	public static List<Integer> removeExistNodeForSearchShow( List<String> parentlist,
			DynamicObjectCollection currentRowObjs) {
		// Rows are scanned top-down, and each ancestor found must have a smaller parentlist index
		// than the one before, otherwise the method throws. Index 0 therefore holds the nearest
		// ancestor and the last index the top one.
		int rowIndex=0;
		int lastIndex=parentlist.size();
		//当前已查到的最高层行号
		int currentIndex=lastIndex;
		List<Integer> pRowIndexs = new ArrayList<>();

		if (!currentRowObjs.isEmpty()) {
			for (DynamicObject row : currentRowObjs) {
				String rowId = row.getString("memberid");
				if (parentlist.contains(rowId)) {
					if (parentlist.indexOf(rowId)>currentIndex) {
						//成员结构已发生变化，请刷新
						throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请进行刷新","SearchHelper_0","fi-bcm-business",new Object[0]));
					}
					pRowIndexs.add(rowIndex);
					currentIndex = parentlist.indexOf(rowId);
				}
				// Index 0 is the nearest ancestor; once it is found, nothing deeper is left to
				// look for.
				if (currentIndex==0) {
					break;
				}
				rowIndex++;
			}
			
		}
		
		// Throws when only the top ancestor was found in a list of two or more.
		if (currentIndex == lastIndex - 1 && lastIndex != 1) {
			//成员结构已发生变化，请刷新
			throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请进行刷新","SearchHelper_0","fi-bcm-business",new Object[0]));
		}
		// Removes, in place, every ancestor above the deepest one found, so the caller's list must
		// be mutable and keeps indices 0 to currentIndex. Example: parentlist [C,B,A] with shown
		// rows A, X, B gives pRowIndexs [0,2], currentIndex 1 and parentlist [C,B]. With no rows
		// shown, the list is left unchanged and the result is empty.
		for (int i = lastIndex - 1; i >= 0; i--) {
			if (currentIndex<i) {
				parentlist.set(i, null);
			}
		}
		parentlist.removeIf(pid->pid==null);
		//返回存在节点的行号
		return pRowIndexs;
		
	}
	
	
}
