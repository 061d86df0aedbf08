/*
 * Finds and loads adjustment headers (bcm_rptadjust) and their entry rows (bcm_rptadjustdata). The
 * query methods build a filter on model, scenario, year, period and owning organisation in
 * queryAdjustEntryByBelongOrg, run it through queryAdjustEntryDataSet, and reduce the rows to
 * adjust ids, organisation numbers or an organisation-to-ids map. The loading methods fetch
 * headers and entries for a batch of ids, wrapping each record in the model type that matches the
 * chosen load mode. batchHandlerAdjustDataList splits ids into batches capped by header count and
 * entry-row count. The only shared state is the two static select expressions, built once when the
 * class loads.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadFromCacheDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.QueryDynamicModel;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 抵销分录批量查询服务帮助类
 */
public class AdjustQueryServiceHelper {

    /**
     * Upper bound on adjust ids per batch; the system property
     * bcm.AdjustQueryServiceHelper.groupDynamicList.defaultAdjustLimit can override it.
     */
    private static final Integer DEFAULTADJUSTLIMIT = 500;
    /**
     * Upper bound on summed entry rows per batch; the system property
     * bcm.AdjustQueryServiceHelper.groupDynamicList.defaultEntryLimit can override it.
     */
    private static final Integer DEFAULTENTRYLIMIT = 10000;

    /**
     * 所属组织编码的查询字段：关联过程取抵销分录的组织，否则取分录行的组织
     */
    private static final String queryBelongOrgNumberFieldStr;

    /**
     * 所属组织id的查询字段：关联过程取抵销分录的组织，否则取分录行的组织
     */
    private static final String queryBelongOrgIdFieldStr;

    static {
        // Builds a SQL case expression aliased queryBelongOrg: rows whose process number is in the
        // relation-process pool take the header's entity number, all others the entry row's entity
        // number. The pool is read only here, at class load.
        queryBelongOrgNumberFieldStr = new StringJoiner(" ")
            .add("case when process.number in (" +
                    String.join(",",OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p->"'"+p+"'").collect(Collectors.toSet())) +
                    ")")
            .add("then CONVERT(VARCHAR(50),adjust.entity.number) " +
                    "else CONVERT(VARCHAR(50),entity.number) end as queryBelongOrg")
            .toString();

        // Same case expression as above, but it yields the entity id instead of the number, so
        // callers can read queryBelongOrg as a long.
        queryBelongOrgIdFieldStr = new StringJoiner(" ")
                .add("case when process.number in (" +
                        String.join(",",OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p->"'"+p+"'").collect(Collectors.toSet())) +
                        ")")
                .add("then adjust.entity " +
                        "else entity end as queryBelongOrg")
                .toString();

    }

    /**
     * 根据线程缓存中的成员节点构造成员对象
     *
     * @param modelNum    模型num
     * @param entityName  实体名
     */
    public static DynamicObject loadSingle(String modelNum, String entityName, Long memberId) {
        // The result is cached in the thread cache under entityName and memberId, so repeated
        // calls in one thread reuse the same object. modelNum is used only to find the tree node.
        return BcmThreadCache.get("loadSingle", entityName, memberId, () -> {
            // Builds an unsaved object from the tree node, with no database read. Entity names
            // outside the five handled below get only the id.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
            dy.set("id", memberId);
            if ("bcm_entitymembertree".equals(entityName)) {
                // Only the entity tree also fills longnumber.
                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", memberId);
                dy.set("number", orgNode.getNumber());
                dy.set("longnumber", orgNode.getLongNumber());
            } else if ("bcm_scenemembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "Scenario", memberId.longValue()).getNumber());
            } else if ("bcm_fymembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "Year", memberId.longValue()).getNumber());
            } else if ("bcm_periodmembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "Period", memberId.longValue()).getNumber());
            } else if ("bcm_audittrialmembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "AuditTrail", memberId.longValue()).getNumber());
            }
            return dy;
        });
    }

    /**
     * 根据 adjustId 批量加载抵销分录
     */
    public static Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>> loadAdjustDataFromDB(List pkids, AdjustOperQueryParam param) {
        // Headers are matched by their own id, and entries by their adjust reference to the same
        // ids. Each list may use its own load mode and field list from param.
        List<IDynamicObjectModel> adjustDys = loadDataFromDB(param.getAdjustLoadType(), "bcm_rptadjust", param.getAdjustFieldStr(),
                new QFilter("id", "in", pkids).toArray());
        List<IDynamicObjectModel> adjustEntryDys = loadDataFromDB(param.getEntryLoadType(), "bcm_rptadjustdata",
                param.getEntryFieldStr(), new QFilter("adjust", "in", pkids).toArray());

        // Groups entries by their owning header id. A header with no entries has no key in the
        // map, so callers should expect a null lookup.
        Map<Long, List<IDynamicObjectModel>> adjustEntryMap =
                adjustEntryDys.parallelStream().collect(Collectors.groupingBy(p -> p.getBaseDataId("adjust")));

        return Pair.onePair(adjustDys, adjustEntryMap);
    }

    /**
     * 直接对接下来需要的几种转换方式进行区分
     *
     * @param loadType 加载类型
     * @param tableName 表名
     * @param selectProperties 查询字段
     * @param filters 查询过滤条件
     */
    public static List<IDynamicObjectModel> loadDataFromDB(AdjustLoadTypeEnum loadType, String tableName, String selectProperties, QFilter[] filters) {
        // One key per call, shared by every model wrapped in this call. The DataSetRow branch does
        // not use it.
        String algoKey = GlobalIdUtil.genStringId();
        switch (loadType) {
            case Query:
                return QueryServiceHelper.query(tableName, selectProperties, filters).parallelStream()
                        .map(dy -> new QueryDynamicModel(algoKey, dy)).collect(Collectors.toList());
            case LoadWithFields:
                return Arrays.stream(BusinessDataServiceHelper.load(tableName, selectProperties, filters)).parallel()
                        .map(dy -> new LoadDynamicModel(algoKey, dy)).collect(Collectors.toList());
            case LoadNoFields:
                // This mode ignores selectProperties: it reads the matching primary keys with no
                // row limit (-1), then loads complete objects of the table's full type.
                Object[] pkIds = QueryServiceHelper.queryPrimaryKeys(tableName, filters, null, -1).stream().toArray(Object[]::new);
                return Arrays.stream(BusinessDataServiceHelper.load(pkIds,
                        BusinessDataServiceHelper.newDynamicObject(tableName).getDynamicObjectType()))
                        .parallel()
                        .map(dy -> new LoadDynamicModel(algoKey, dy))
                        .collect(Collectors.toList());
            case LoadFromCache:
                // Only the cached objects (the map values) are kept, and their order follows the
                // returned map.
                return BusinessDataServiceHelper.loadFromCache(tableName, selectProperties, filters).values().parallelStream()
                        .map(dy -> new LoadFromCacheDynamicModel(algoKey, dy))
                        .collect(Collectors.toList());
            case DataSetRow:
                List<IDynamicObjectModel> resultList = new ArrayList<>(16);
                // Rows are copied into models while the DataSet is open. try-with-resources closes
                // it even when a row fails.
                try (DataSet ds = QueryServiceHelper.queryDataSet("loadDataFromDB", tableName, selectProperties, filters, null)) {
                    ds.forEachRemaining(row -> resultList.add(new DataSetDynamicModel(row)));
                }
                return resultList;
            default:
                // Any mode not listed yields an empty list, not null.
                return Collections.emptyList();
        }
    }

    /**
     * 批量处理获取批量查询的分组
     *
     * @param forceBatch 是否强制分批查询
     */
    public static List<List<Long>> batchHandlerAdjustDataList(List<Long> pkids, boolean forceBatch) {
        List<List<Long>> result = new ArrayList<>();
        // With batching off, or an empty list, the caller gets one group holding the original
        // list, so the result always has at least one element.
        if (!forceBatch || pkids.isEmpty()) {
            // 不进行分批查询，直接返回
            result.add(pkids);
            return result;
        }

        Integer defaultAdjustLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultAdjustLimit", DEFAULTADJUSTLIMIT);
        Integer defaultEntryLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultEntryLimit", DEFAULTENTRYLIMIT);
        // Ids are deduplicated as strings and joined straight into the IN list of the count query
        // below.
        String[] succids = pkids.stream().map(Object::toString).distinct().toArray(String[]::new);
        // Counts entry rows per header. Ids with no entry rows produce no result row, so they are
        // in none of the returned groups when batching runs.
        String sql = String.format("SELECT fadjustid,count(fadjustid) as count from t_bcm_rptadjustdata where fadjustid in (%s) " +
                "group by fadjustid", String.join(",", succids));
        List<Long> tempGroupList = new ArrayList<>();
        // An AtomicInteger is used because the lambda below cannot reassign a local int.
        AtomicInteger tempGroupEntrySize = new AtomicInteger();
        try (DataSet ds = DB.queryDataSet("groupDynamicList", BCMConstant.DBROUTE, sql)) {
            int adjustIndex = ds.getRowMeta().getFieldIndex("fadjustid");
            int countIndex = ds.getRowMeta().getFieldIndex("count");
            // 分组达到分录单数上限或分录行数上限时另起一组
            ds.forEachRemaining(p -> {
                int entrySize = p.getInteger(countIndex);
                // A new group starts when the current one already holds the header limit, or when
                // adding this header's rows would exceed the entry limit. Example with limits
                // 500/10000 and counts 6000, 3000, 2000: 6000+3000=9000 fits, 9000+2000>10000
                // closes that group, so 2000 starts a second one. The isEmpty check lets a single
                // header with more than 10000 rows still form its own group.
                if (tempGroupList.size() == defaultAdjustLimit
                        ||
                        !tempGroupList.isEmpty() && tempGroupEntrySize.get() + entrySize > defaultEntryLimit) {
                    // A copy is stored because tempGroupList is cleared and reused next.
                    result.add(new ArrayList<>(tempGroupList));
                    tempGroupList.clear();
                    tempGroupEntrySize.set(0);
                }
                tempGroupList.add(p.getLong(adjustIndex));
                tempGroupEntrySize.addAndGet(entrySize);
            });

            if (!tempGroupList.isEmpty()) {
                // The last partial group is added as is, since it is not reused after this.
                result.add(tempGroupList);
            }
        }
        return result;
    }

    /**
     * 查询数据
     */
    public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList) {
        // Same query with no ordering and without splitting by referenced scenario.
        return queryAdjustIds(model, scene, year, period, belongOrgSet, otherList,null,false);
    }

    /**
     * 查询数据
     */
    public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList, String order,boolean hasQuoteScene) {
        try (DataSet ds = queryAdjustEntryByBelongOrg(model, scene, year, period, belongOrgSet, null, otherList,order,hasQuoteScene)) {
            int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
            // The result has one entry per header, though each entry row yields a row.
            // LinkedHashSet drops the repeats and keeps first-seen order, so an orderBy survives.
            Set<Long> resultSet = new LinkedHashSet<>(16);
            ds.forEachRemaining(p -> resultSet.add(p.getLong(adjustIndex)));
            return resultSet;
        }
    }

    /**
     * 查询存在分录的组织
     */
    public static Set<String> queryAdjustExistOrgSet(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList) {
        // Only this query passes hasQuoteScene as true. Each row's queryBelongOrg is the header's
        // or entry's entity number, as chosen by the case expression.
        try (DataSet ds = queryAdjustEntryByBelongOrg(model, scene, year, period, belongOrgSet,
                Collections.singleton(queryBelongOrgNumberFieldStr), otherList,null,true)) {
            Set<String> existOrgSet = new HashSet<>(16);
            ds.forEachRemaining(row -> existOrgSet.add(row.getString("queryBelongOrg")));
            return existOrgSet;
        }
    }


    /**
     * 组织维度对应所查询到的adjustId集合
     */
    @SDKMark
    public static Map<Long, Set<Object>> queryAdjustIdsGroupByBelongOrg(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList) {
        // Reads queryBelongOrg as an id and collects that organisation's distinct header ids. This
        // variant does not split by referenced scenario.
        try (DataSet ds = queryAdjustEntryByBelongOrg(model, scene, year, period, belongOrgSet,
                Collections.singleton(queryBelongOrgIdFieldStr), otherList,null,false)) {
            Map<Long, Set<Object>> resultMap = new HashMap<>(16);
            ds.forEachRemaining(row -> resultMap.computeIfAbsent(row.getLong("queryBelongOrg"), k -> Sets.newHashSet()).add(row.getLong("adjust")));
            return resultMap;
        }
    }


    /**
     * 查询抵销分录
     *
     * @param hasQuoteScene 是否考虑引用版本化场景
     */
    public static DataSet queryAdjustEntryByBelongOrg(long modelId, long scenarioId, long yearId, long periodId, Set<Long> belongOrgSet,
                                                      Set<String> selectFields, List<QFilter> otherList, String orderBy,boolean hasQuoteScene) {
        // Every query is scoped to the model. The scenario, year and period conditions are added
        // in whichever branch below applies.
        final QFBuilder qf
                = new QFBuilder("model", "=", modelId);
        // The model number is needed to look each organisation id up in the thread-cached Entity
        // tree.
        String modelNum = MemberReader.findModelNumberById(modelId);
        if (belongOrgSet != null) {
            //如果存在版本化，则与查询时拆分
            Set<IDNumberTreeNode> belongOrgNumSet = belongOrgSet.stream()
                    .map(p -> BcmThreadCache.findNodeById(modelNum, "Entity", p))
                    .collect(Collectors.toSet());
            // For a scenario that references another (source) scenario, organisations versioned in
            // the current scenario are read from it. All others are read from the source scenario.
            if (hasQuoteScene && MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
                long srcScene = MergeControlHelper.getSrcScene(modelId, scenarioId);
                //被引用版本化的组织
                Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
                // Partitions the organisations by whether their number is versioned. A side with
                // no members has no key, so the lookups below may return null.
                Map<Boolean, List<IDNumberTreeNode>> ver2OrgNums = belongOrgNumSet.stream()
                        .collect(Collectors.groupingBy(p -> allVersionedOrgs.contains(p.getNumber())));
                // 没有被引用版本化的组织，查询来源场景
                List<IDNumberTreeNode> noVersionedOrgs = ver2OrgNums.get(Boolean.FALSE);
                // 被引用版本化的组织，查询当前场景
                List<IDNumberTreeNode> versionedOrgs = ver2OrgNums.get(Boolean.TRUE);
                // With no unversioned organisations, only the current scenario is queried. An
                // empty belongOrgSet also lands here with both lists null, giving an olaporg IN
                // filter over an empty set.
                if (CollectionUtil.isEmpty(noVersionedOrgs)) {
                    qf.add("scenario", "=", scenarioId);
                    qf.add("year", "=", yearId);
                    qf.add("period", "=", periodId);
                    qf.add(buildBelongOrgQFilter(versionedOrgs == null ? Collections.<IDNumberTreeNode>emptyList() : versionedOrgs));
                } else if (CollectionUtil.isEmpty(versionedOrgs)) {
                    // With every organisation unversioned, only the source scenario is queried.
                    qf.add("scenario", "=", srcScene);
                    qf.add("year", "=", yearId);
                    qf.add("period", "=", periodId);
                    qf.add(buildBelongOrgQFilter(noVersionedOrgs));
                } else {
                    // Mixed case, for example A versioned and B not: (scenario = source AND
                    // olaporg in B's codes) OR (scenario = current AND olaporg in A's codes), with
                    // year and period shared.
                    qf.add("year", "=", yearId);
                    qf.add("period", "=", periodId);
                    QFilter noVersionedQf = new QFilter("scenario", "=", srcScene).and(buildBelongOrgQFilter(noVersionedOrgs));
                    QFilter versionedQf = new QFilter("scenario", "=", scenarioId).and(buildBelongOrgQFilter(versionedOrgs));
                    qf.add(noVersionedQf.or(versionedQf));
                }
            } else {
                // Without referenced-scenario handling, all organisations are read from the
                // requested scenario.
                qf.add("scenario", "=", scenarioId);
                qf.add("year", "=", yearId);
                qf.add("period", "=", periodId);
                qf.add(buildBelongOrgQFilter(belongOrgNumSet));
            }
        } else {
            // A null organisation set adds no organisation condition, so every organisation in the
            // period matches.
            qf.add("scenario", "=", scenarioId);
            qf.add("year", "=", yearId);
            qf.add("period", "=", periodId);
        }
        // 只查询默认币种的分录
        qf.add("isdefaultcurrency", "=", "1");
        // Extra caller filters are appended with AND after the fixed conditions.
        if (otherList != null && !otherList.isEmpty()) {
            qf.add(otherList);
        }
        // -1 is passed as the row limit.
        return queryAdjustEntryDataSet(selectFields, qf, orderBy, -1);
    }

    /**
     * 创建所属组织过滤条件
     *
     * 除组织本身的编码外，还包含其各子节点的父子组合编码
     */
    private static QFilter buildBelongOrgQFilter(Collection<IDNumberTreeNode> belongOrgNumSet) {
        // A null collection gives an always-true filter, which cannot happen on the paths above
        // because the branch taken never passes a null list.
        if (belongOrgNumSet == null) {
            // The always-true condition compares a literal with itself, so it narrows nothing.
            return new QFilter("1", "=", 1);
        }
        // The filter is on olaporg, not entity. Each organisation adds its own number plus the
        // parent-son number of each direct child, so entries booked against those combinations
        // also match.
        Set<String> olapOrgSet = new HashSet<>(belongOrgNumSet.size());
        for (IDNumberTreeNode orgNode : belongOrgNumSet) {
            olapOrgSet.add(orgNode.getNumber());
            orgNode.getChildren().forEach(childNode -> {
                olapOrgSet.add(childNode.getParent_SonNumber());
            });
        }
        // An empty input gives an IN over an empty set, not an always-true filter.
        return new QFilter("olaporg", "in", olapOrgSet);
    }

    /**
     * 查询抵销条目
     */
    public static DataSet queryAdjustElimDataSet(Set<String> selectFields, QFBuilder qf, String orderBys, int top) {
        // id is always selected. A HashSet removes duplicates, so the column order of the select
        // list is not fixed.
        Set<String> fields = new HashSet<>(3);
        fields.add("id");
        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        return QueryServiceHelper.queryDataSet("queryAdjustElimDataSet", "bcm_rptadjust", String.join(",", fields),
                qf.toArray(), orderBys, top);
    }

    /**
     * 查询抵销分录
     */
    public static DataSet queryAdjustEntryDataSet(Set<String> selectFields, QFBuilder qf, String orderBys, int top) {
        // id and adjust are always selected, so callers such as queryAdjustIds can read the adjust
        // column without asking for it.
        Set<String> fields = new HashSet<>(3);
        fields.add("id");
        fields.add("adjust");
        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        return QueryServiceHelper.queryDataSet("queryAdjustEntryFastDataSet", "bcm_rptadjustdata", String.join(",", fields),
                qf.toArray(), orderBys, top);
    }

}
