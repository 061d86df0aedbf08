/*
 * Looks up models, dimensions and dimension members, and stores each loaded result in the shared
 * cache through GlobalCacheServiceHelper under a string key. Model ids and numbers map to each
 * other. A model's dimensions load as one ordered map by number, and most dimension helpers
 * reshape that map. Member lookups first map a dimension to its member-tree entity, then fetch
 * that entity's whole tree as a NodeList from MemberQueryStrategy and search its id, number or
 * shared-number index. Misses come back as NotFoundTreeNode; findMemberByIgnorCaseNumber returns
 * null instead.
 */
package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.cache.strategy.MemberQueryStrategy;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 维度成员读取：模型、维度与成员树（bcm_*membertree）读自数据库并缓存；成员树按 模型|成员树实体 缓存
 * （自定义维度按 模型|维度编码），找不到成员时返回 {@link IDNumberTreeNode#NotFoundTreeNode}
 */
public class MemberReader {

    /**
     * The custom-dimension entity holds many dimensions in one entity. It is therefore cached per
     * dimension when a dimension number is given, and its nodes are filtered by dimension number
     * where needed.
     */
    private static final String USER_DEFINED_ENTITY = "bcm_userdefinedmembertree";
    /**
     * Loaded for every dimension row. The getters here read id, number, name, shortnumber, dseq
     * and membermodel from these fields.
     */
    private static final String DIM_FIELDS = "id,number,name,shortnumber,dseq,membermodel,issysdimension,fieldmapped,model";

    private MemberReader() {
    }

    /**
     * 一棵（或一组）成员树的节点：按 id；按维度编码再按成员编码（基础成员）；按维度编码再按成员编码的共享成员
     */
    public static class NodeList implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * LinkedHashMap keeps the order in which the strategy added nodes, and getAllNodeByDimNum
         * passes that order on to callers.
         */
        private Map<Long, IDNumberTreeNode> id2Node = new LinkedHashMap<>(128);
        private Map<String, Map<String, IDNumberTreeNode>> number2Node = new HashMap<>(16);
        private Map<String, Map<String, List<IDNumberTreeNode>>> number2ShareNode = new HashMap<>(16);

        public Map<Long, IDNumberTreeNode> getId2Node() {
            return id2Node;
        }

        public void setId2Node(Map<Long, IDNumberTreeNode> id2Node) {
            this.id2Node = id2Node;
        }

        public Map<String, Map<String, IDNumberTreeNode>> getNumber2Node() {
            return number2Node;
        }

        public void setNumber2Node(Map<String, Map<String, IDNumberTreeNode>> number2Node) {
            this.number2Node = number2Node;
        }

        public Map<String, Map<String, List<IDNumberTreeNode>>> getNumber2ShareNode() {
            return number2ShareNode;
        }

        public void setNumber2ShareNode(Map<String, Map<String, List<IDNumberTreeNode>>> number2ShareNode) {
            this.number2ShareNode = number2ShareNode;
        }

        /**
         * 维度下编码为 number 的基础成员；维度编码不在索引中时（非自定义维度的成员树只有一个维度）在全部维度中找
         */
        IDNumberTreeNode findByNumber(String dimNum, String number) {
            // Example: if Entity is not a key, each dimension map is scanned and the first map
            // holding the number supplies the member.
            Map<String, IDNumberTreeNode> nodes = number2Node.get(dimNum);
            if (nodes != null) {
                return nodes.get(number);
            }
            for (Map<String, IDNumberTreeNode> m : number2Node.values()) {
                IDNumberTreeNode node = m.get(number);
                if (node != null) {
                    return node;
                }
            }
            return null;
        }

        List<IDNumberTreeNode> findShareByNumber(String dimNum, String number) {
            Map<String, List<IDNumberTreeNode>> nodes = number2ShareNode.get(dimNum);
            // Falls back to the only dimension present when dimNum is not a key. With several
            // dimensions and no matching key, the result is an empty list, unlike findByNumber,
            // which scans them all.
            if (nodes == null && number2ShareNode.size() == 1) {
                nodes = number2ShareNode.values().iterator().next();
            }
            List<IDNumberTreeNode> shares = nodes == null ? null : nodes.get(number);
            // Never null, so callers can addAll the result directly.
            return shares == null ? Collections.emptyList() : shares;
        }
    }

    // ---------------------------------------------------------------- 模型

    /**
     * 模型编码对应的 id；没有该模型为 0
     */
    public static Long findModelIdByNum(String modelNum) {
        // A null model number gives 0 without touching the cache.
        if (modelNum == null) {
            return 0L;
        }
        // The loader returns null when no model row exists. That null is turned into 0 below, so
        // callers test for 0, not null.
        Long id = GlobalCacheServiceHelper.getOrLoadFromCommonCache("MemberReader#modelId#" + modelNum, () -> {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", modelNum).toArray());
            return model == null ? null : model.getLong("id");
        });
        return id == null ? 0L : id;
    }

    /**
     * 模型 id 对应的编码；没有该模型为 null
     */
    public static String findModelNumberById(Long modelId) {
        return modelInfo(modelId).p1;
    }

    /**
     * 模型的显示编码；没有该模型为 null
     */
    public static String findModelSNumberById(Long modelId) {
        return modelInfo(modelId).p2;
    }

    /**
     * 显示编码对应的模型 id；没有为 0
     */
    public static Long findModelIdByShowNum(String showNum) {
        if (showNum == null) {
            return 0L;
        }
        Long id = GlobalCacheServiceHelper.getOrLoadFromCommonCache("MemberReader#modelIdByShow#" + showNum, () -> {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", showNum).toArray());
            return model == null ? null : model.getLong("id");
        });
        return id == null ? 0L : id;
    }

    private static Pair<String, String> modelInfo(Long modelId) {
        // Null or 0 gives a pair of nulls, so both number getters return null for a missing model
        // instead of failing.
        if (modelId == null || modelId == 0L) {
            return Pair.onePair(null, null);
        }
        // One cache entry holds both the number and the show number, so the two getters share one
        // query.
        Pair<String, String> info = GlobalCacheServiceHelper.getOrLoadFromCommonCache("MemberReader#model#" + modelId, () -> {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number,shownumber", new QFilter("id", "=", modelId).toArray());
            return model == null ? null : Pair.onePair(model.getString("number"), model.getString("shownumber"));
        });
        return info == null ? Pair.onePair(null, null) : info;
    }

    // ---------------------------------------------------------------- 维度

    /**
     * 模型的维度（按顺序号），按维度编码
     */
    public static Map<String, DynamicObject> getDimDyoByModelId(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return Collections.emptyMap();
        }
        // Rows are ordered by dseq and put into a LinkedHashMap by number, so every map built from
        // this one keeps dimension order.
        Map<String, DynamicObject> dims = GlobalCacheServiceHelper.getOrLoadFromCommonCache("MemberReader#dims#" + modelId, () -> {
            Map<String, DynamicObject> map = new LinkedHashMap<>(16);
            QueryServiceHelper.query("bcm_dimension", DIM_FIELDS, new QFilter("model", "=", modelId).toArray(), "dseq")
                    .forEach(d -> map.put(d.getString("number"), d));
            // An empty result becomes null, and the map is wrapped as unmodifiable so callers
            // cannot change the shared cached copy.
            return map.isEmpty() ? null : Collections.unmodifiableMap(map);
        });
        return dims == null ? Collections.emptyMap() : dims;
    }

    private static Map<String, DynamicObject> getDimDyoByModelNum(String modelNum) {
        return getDimDyoByModelId(findModelIdByNum(modelNum));
    }

    /**
     * 维度编码对应的维度 id；没有为 0
     */
    public static Long getDimensionIdByNum(Long modelId, String dimNum) {
        // A number the model lacks gives 0, and so does an unknown model, because its dimension
        // map is empty.
        DynamicObject dim = getDimDyoByModelId(modelId).get(dimNum);
        return dim == null ? 0L : dim.getLong("id");
    }

    public static Long getDimensionIdByNum(String modelNum, String dimNum) {
        return getDimensionIdByNum(findModelIdByNum(modelNum), dimNum);
    }

    /**
     * 维度 id 对应的维度编码；没有为 null
     */
    public static String getDimensionNumById(Long dimId) {
        DynamicObject dim = getDimensionDynById(dimId);
        return dim == null ? null : dim.getString("number");
    }

    /**
     * 维度（编码、名称、简码、成员树实体等）；没有为 null
     */
    public static DynamicObject getDimensionDynById(Long dimId) {
        if (dimId == null || dimId == 0L) {
            return null;
        }
        // Cached per dimension id, separately from the per-model map, so no model is needed.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("MemberReader#dim#" + dimId,
                () -> QueryServiceHelper.queryOne("bcm_dimension", DIM_FIELDS, new QFilter("id", "=", dimId).toArray()));
    }

    /**
     * 模型的维度：编码 -> 名称
     */
    public static Map<String, String> getDimNumberMapNameById(Long modelId) {
        Map<String, String> map = new LinkedHashMap<>(16);
        getDimDyoByModelId(modelId).forEach((number, dim) -> map.put(number, dim.getString("name")));
        return map;
    }

    /**
     * 模型的自定义维度：编码 -> 名称
     */
    public static Map<String, String> getUsetDefineDimNumberMapNameById(Long modelId) {
        Map<String, String> map = new LinkedHashMap<>(16);
        getDimDyoByModelId(modelId).forEach((number, dim) -> {
            // A dimension counts as custom when entityOf, as worked out for it, is the
            // custom-dimension tree.
            if (USER_DEFINED_ENTITY.equals(entityOf(number, dim))) {
                map.put(number, dim.getString("name"));
            }
        });
        return map;
    }

    /**
     * 模型的维度：id -> 编码，编码 -> id
     */
    public static Pair<Map<Long, String>, Map<String, Long>> getModelDimIDAndNumberMap(Long modelId) {
        Map<Long, String> id2Number = new LinkedHashMap<>(16);
        Map<String, Long> number2Id = new LinkedHashMap<>(16);
        getDimDyoByModelId(modelId).forEach((number, dim) -> {
            id2Number.put(dim.getLong("id"), number);
            number2Id.put(number, dim.getLong("id"));
        });
        return Pair.onePair(id2Number, number2Id);
    }

    /**
     * 模型的维度：简码 -> 编码
     */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        Map<String, String> map = new LinkedHashMap<>(16);
        getDimDyoByModelNum(modelNum).forEach((number, dim) -> {
            String shortNumber = dim.getString("shortnumber");
            // A missing or empty short number falls back to the number itself. For example,
            // dimension X with no short number maps X to X.
            map.put(shortNumber == null || shortNumber.isEmpty() ? number : shortNumber, number);
        });
        return map;
    }

    /**
     * 模型的维度：编码 -> 顺序号
     */
    public static Map<String, Integer> getMemberNum2Dseq(String modelNum) {
        Map<String, Integer> map = new LinkedHashMap<>(16);
        getDimDyoByModelNum(modelNum).forEach((number, dim) -> map.put(number, dim.getInt("dseq")));
        return map;
    }

    /**
     * 维度的成员树实体：维度上记的成员模型，未记时按维度编码（其余为自定义维度）
     */
    public static String getEntityNumberByDim(String modelNum, String dimNum) {
        // An unknown model or dimension gives a null row, so entityOf falls back to the enum
        // mapping.
        return entityOf(dimNum, getDimDyoByModelNum(modelNum).get(dimNum));
    }

    private static String entityOf(String dimNum, DynamicObject dim) {
        // membermodel on the dimension row takes priority. An unknown dimension or an empty value
        // falls back to the entity that DimEntityNumEnum gives for the number.
        String entity = dim == null ? null : dim.getString("membermodel");
        return entity == null || entity.isEmpty() ? DimEntityNumEnum.getEntieyNumByNumber(dimNum) : entity;
    }

    public static boolean isExistChangeTypeDimension(String modelNum) {
        return getDimDyoByModelNum(modelNum).containsKey(DimEntityNumEnum.CHANGETYPE.getNumber());
    }

    public static boolean isExistChangeTypeDimension(Long modelId) {
        return getDimDyoByModelId(modelId).containsKey(DimEntityNumEnum.CHANGETYPE.getNumber());
    }

    public static boolean isExistAuditTrailDimension(String modelNum) {
        return getDimDyoByModelNum(modelNum).containsKey(DimEntityNumEnum.AUDITTRIAL.getNumber());
    }

    public static boolean isExistAuditTrailDimension(Long modelId) {
        return getDimDyoByModelId(modelId).containsKey(DimEntityNumEnum.AUDITTRIAL.getNumber());
    }

    /**
     * 维度的自定义属性编码
     */
    public static Set<String> getDimensionProp(String modelNum, String dimNum) {
        Long dimId = getDimensionIdByNum(modelNum, dimNum);
        if (dimId == 0L) {
            return Collections.emptySet();
        }
        return new LinkedHashSet<>(DimPropList.getDimPropList(dimId).getPropList());
    }

    // ---------------------------------------------------------------- 成员树

    /**
     * 成员树（缓存）：自定义维度给出维度编码时只含该维度
     */
    private static NodeList getNodeList(String modelNum, String entityName, String dimNum) {
        // Only the custom-dimension entity with a dimension number gets a per-dimension cache.
        // Every other call caches the whole entity tree under the entity name.
        boolean oneUserDim = USER_DEFINED_ENTITY.equals(entityName) && dimNum != null && !dimNum.isEmpty();
        String cacheName = oneUserDim ? dimNum : entityName;
        // The strategy receives the dimension number only in the per-dimension case and an empty
        // string otherwise, so each cache name pairs with one kind of load.
        NodeList nodeList = GlobalCacheServiceHelper.getOrLoadAboutDim(modelNum, cacheName,
                () -> MemberQueryStrategy.getStrategy(entityName, oneUserDim ? dimNum : "").getAllNodes(modelNum));
        // A null load gives a new empty NodeList, so lookups find nothing instead of failing.
        return nodeList == null ? new NodeList() : nodeList;
    }

    private static NodeList getNodeListByDim(String modelNum, String dimNum) {
        return getNodeList(modelNum, getEntityNumberByDim(modelNum, dimNum), dimNum);
    }

    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityName, String modelNum) {
        // With an empty dimension number, the custom entity gives the combined tree of all custom
        // dimensions.
        return getNodeList(modelNum, entityName, "").getId2Node();
    }

    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityName, Long modelId) {
        return getAllNodeFromCache(entityName, findModelNumberById(modelId));
    }

    /**
     * 维度编码 -> 成员编码 -> 基础成员
     */
    public static Map<String, Map<String, IDNumberTreeNode>> getAllNodeByNumberFromCache(String entityName, String modelNum) {
        return getNodeList(modelNum, entityName, "").getNumber2Node();
    }

    /**
     * 维度编码 -> 成员编码 -> 共享成员
     */
    public static Map<String, Map<String, List<IDNumberTreeNode>>> getAllNodeByNumber2ShareNodeFromCache(String entityName, String modelNum) {
        return getNodeList(modelNum, entityName, "").getNumber2ShareNode();
    }

    /**
     * 维度的全部成员（含共享成员）
     */
    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNum, String modelNum) {
        String entityName = getEntityNumberByDim(modelNum, dimNum);
        NodeList nodeList = getNodeList(modelNum, entityName, dimNum);
        List<IDNumberTreeNode> nodes = new ArrayList<>(nodeList.getId2Node().size());
        for (IDNumberTreeNode node : nodeList.getId2Node().values()) {
            // For the custom entity the tree may hold other custom dimensions, so a node is kept
            // only when its dimension number matches. Other entities are taken whole.
            if (!USER_DEFINED_ENTITY.equals(entityName) || dimNum.equals(node.getDimNumber())) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * 维度中给定 id 的成员（找不到的略去）
     */
    public static List<IDNumberTreeNode> getSomeNodeByDimNum(String dimNum, String modelNum, Collection<Long> ids) {
        // Ids absent from the tree are skipped, so the result may be shorter than ids; it follows
        // their order.
        Map<Long, IDNumberTreeNode> id2Node = getNodeListByDim(modelNum, dimNum).getId2Node();
        List<IDNumberTreeNode> nodes = new ArrayList<>(ids.size());
        for (Long id : ids) {
            IDNumberTreeNode node = id2Node.get(id);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * 成员 id 转成编码（找不到的略去）
     */
    public static Set<String> change2MemberNumsById(Long modelId, String entityName, Collection<Long> ids) {
        String modelNum = findModelNumberById(modelId);
        Set<String> numbers = new LinkedHashSet<>();
        for (Long id : ids) {
            IDNumberTreeNode node = findMemberById(modelNum, entityName, id);
            // The sentinel is compared by identity. Unknown ids add nothing, and repeated numbers
            // collapse into one entry of the set.
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                numbers.add(node.getNumber());
            }
        }
        return numbers;
    }

    /**
     * 不参与合并的成员编码（成员的 isparticipmerge 为否）
     */
    public static Set<String> getNoMergeMembers(String modelNum, String dimNum) {
        Set<String> numbers = new LinkedHashSet<>();
        for (IDNumberTreeNode node : getAllNodeByDimNum(dimNum, modelNum)) {
            Object participate = node.getProperty("isparticipmerge");
            // Only a present value other than true, "1" or "true" in any case marks a member as
            // not taking part. For example, "0" or false excludes the member, while a missing
            // property keeps it.
            if (participate != null && !Boolean.TRUE.equals(participate) && !"1".equals(participate.toString())
                    && !"true".equalsIgnoreCase(participate.toString())) {
                numbers.add(node.getNumber());
            }
        }
        return numbers;
    }

    // ---------------------------------------------------------------- 成员

    public static IDNumberTreeNode findMemberById(String modelNum, String entityName, Long id) {
        // Null, 0 or a missing entity returns the sentinel without loading any tree.
        if (id == null || id == 0L || entityName == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        // Searches the whole entity tree by id with an empty dimension number, so a custom member
        // is found in the combined tree of all custom dimensions.
        IDNumberTreeNode node = getNodeList(modelNum, entityName, "").getId2Node().get(id);
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    public static IDNumberTreeNode findMemberById(Long modelId, String entityName, Long id) {
        return findMemberById(findModelNumberById(modelId), entityName, id);
    }

    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        if (number == null || dimNum == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        // Goes through the tree of the dimension's entity and matches base members only; shared
        // copies are not found here.
        IDNumberTreeNode node = getNodeListByDim(modelNum, dimNum).findByNumber(dimNum, number);
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    public static IDNumberTreeNode findMemberByNumber(Long modelId, String dimNum, String number) {
        return findMemberByNumber(findModelNumberById(modelId), dimNum, number);
    }

    /**
     * 不分大小写按编码找成员；找不到为 null
     */
    public static IDNumberTreeNode findMemberByIgnorCaseNumber(String modelNum, String dimNum, String number) {
        // An exact match is tried first from the number index. The case-insensitive scan below
        // runs only on a miss.
        IDNumberTreeNode node = findMemberByNumber(modelNum, dimNum, number);
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            return node;
        }
        // A null number gives null here, not the sentinel.
        if (number == null) {
            return null;
        }
        for (IDNumberTreeNode n : getAllNodeByDimNum(dimNum, modelNum)) {
            if (number.equalsIgnoreCase(n.getNumber())) {
                // The match may be a shared copy, so its base node is returned. For example,
                // searching e1 returns the base E1 even if the copy is met first.
                return n.getBaseTreeNode();
            }
        }
        return null;
    }

    /**
     * 按长编码（A!B!C）找成员，含共享成员
     */
    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNum, String longNumber) {
        if (longNumber == null || longNumber.isEmpty()) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        // The last segment is the member's own number: A!B!C gives C, and a string without ! is
        // used whole.
        String number = longNumber.substring(longNumber.lastIndexOf('!') + 1);
        for (IDNumberTreeNode node : findAllByNumber(modelNum, dimNum, number)) {
            // Base and shared nodes with that number are compared on their full long number, which
            // picks the copy under the right parent.
            if (longNumber.equals(node.getLongNumber())) {
                return node;
            }
        }
        return IDNumberTreeNode.NotFoundTreeNode;
    }

    private static List<IDNumberTreeNode> findAllByNumber(String modelNum, String dimNum, String number) {
        NodeList nodeList = getNodeListByDim(modelNum, dimNum);
        List<IDNumberTreeNode> nodes = new ArrayList<>();
        // The base member comes first, then the shared copies, so findMemberByLongNumber checks
        // the base before any copy.
        IDNumberTreeNode base = nodeList.findByNumber(dimNum, number);
        if (base != null) {
            nodes.add(base);
        }
        nodes.addAll(nodeList.findShareByNumber(dimNum, number));
        return nodes;
    }

    public static boolean isExistMember(String modelNum, String dimNum, String number) {
        return findMemberByNumber(modelNum, dimNum, number) != IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * child 是否 parent 的基层成员（parent 下的叶子成员）
     */
    public static boolean isBase(String modelNum, String dimNum, String child, String parent) {
        IDNumberTreeNode parentNode = findMemberByNumber(modelNum, dimNum, parent);
        // An unknown parent or a null child gives false before any tree walk.
        if (parentNode == IDNumberTreeNode.NotFoundTreeNode || child == null) {
            return false;
        }
        // Range 2 takes leaves at any depth below the parent, shared leaves included; the parent
        // itself is never among them.
        for (IDNumberTreeNode node : parentNode.getAllChildren(2)) {
            if (child.equals(node.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 成员是否动态计算的存储类型
     */
    public static boolean isDynamicStorageType(String modelNum, String dimNum, String number) {
        // An unknown member gives the sentinel, whose storage type is DEFAULT, so the answer is
        // false.
        return findMemberByNumber(modelNum, dimNum, number).getStorageType() == StorageTypeEnum.DYNAMIC;
    }

    public static IDNumberTreeNode findEntityMemberById(String modelNum, Long id) {
        // Id lookups use the enum entry's entity, and number lookups use its dimension number. The
        // finders below follow the same pattern for period, year, scenario, currency and process.
        return findMemberById(modelNum, DimEntityNumEnum.ENTITY.getEntityNum(), id);
    }

    public static IDNumberTreeNode findEntityMemberById(Long modelId, Long id) {
        return findEntityMemberById(findModelNumberById(modelId), id);
    }

    /**
     * 按编码找组织；编码也可为 上级编码_编码
     */
    public static IDNumberTreeNode findEntityMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.ENTITY.getNumber(), number);
    }

    /**
     * 编码为 number 的组织（基础与共享成员）中满足条件的
     */
    public static List<IDNumberTreeNode> findEntityMemberByPredicate(String modelNum, String number, Predicate<IDNumberTreeNode> predicate) {
        List<IDNumberTreeNode> nodes = new ArrayList<>();
        // Takes both the base and the shared nodes with that number, so the predicate can choose a
        // copy by, for example, its parent.
        for (IDNumberTreeNode node : findAllByNumber(modelNum, DimEntityNumEnum.ENTITY.getNumber(), number)) {
            if (predicate.test(node)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public static IDNumberTreeNode findPeriodMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.PERIOD.getEntityNum(), id);
    }

    public static IDNumberTreeNode findPeriodMemberById(Long modelId, Long id) {
        return findPeriodMemberById(findModelNumberById(modelId), id);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.PERIOD.getNumber(), number);
    }

    public static IDNumberTreeNode findFyMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.YEAR.getEntityNum(), id);
    }

    public static IDNumberTreeNode findFyMemberById(Long modelId, Long id) {
        return findFyMemberById(findModelNumberById(modelId), id);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.YEAR.getNumber(), number);
    }

    public static IDNumberTreeNode findScenaMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.SCENARIO.getEntityNum(), id);
    }

    public static IDNumberTreeNode findScenaMemberById(Long modelId, Long id) {
        return findScenaMemberById(findModelNumberById(modelId), id);
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.SCENARIO.getNumber(), number);
    }

    public static IDNumberTreeNode findCurrencyMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.CURRENCY.getEntityNum(), id);
    }

    public static IDNumberTreeNode findCurrencyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.CURRENCY.getNumber(), number);
    }

    public static IDNumberTreeNode findProcessMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.PROCESS.getEntityNum(), id);
    }

    public static IDNumberTreeNode findProcessMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.PROCESS.getNumber(), number);
    }
}
