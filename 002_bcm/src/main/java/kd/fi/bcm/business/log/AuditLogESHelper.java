/*
 * Searches the audit log kept in Elasticsearch for one consolidation model and turns the hits into
 * AuditLogBill rows for display. Each logged event has one summary document (user, ip, operate
 * type, form id, operateTime) and data documents (dimension member numbers, old and new values,
 * created time), joined through eventId. search validates its arguments, resolves the model number
 * that index names are built from, and calls getDataDocs, which queries the two indices in either
 * order and fills a caller-owned eventId-to-summary map. convertAuditLogToBill then bulk-loads the
 * dimension members and users seen in the hits and builds one bill per data document, on a thread
 * pool once there are 5000 or more. Static maps built at class load give transaction-type names,
 * member-tree entities per dimension and process-number rewrites, and AuditLogQueryParam, built
 * through its Builder, carries every filter.
 */
package kd.fi.bcm.business.log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.auditlog.AuditLogBill;
import kd.fi.bcm.common.auditlog.AuditLogESIndexStrategy;
import kd.fi.bcm.common.auditlog.ESClient;
import kd.fi.bcm.common.auditlog.ESDateUtils;
import kd.fi.bcm.common.auditlog.LogESHelper;
import kd.fi.bcm.common.auditlog.LogTransactionType;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.ArrayUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 查询层
 */
public class AuditLogESHelper {

    private final static Log LOG = LogFactory.getLog(AuditLogESHelper.class);

    /**
     * formid 对应的简码
     */
    public final static String FIELD_FORMID = "formId";

    /**
     * 事件id
     */
    public final static String EVENT_ID = "eventId";
    /**
     * 基本维度
     */
    public final static String ENTITY = "Entity";
    /**
     * These dimension names serve as ES field names in data documents, as keys of
     * dataMappingDimensionToMainEntityType, and as keys when member maps are built in
     * convertAuditLogToBill, so renaming one breaks all three uses together.
     */
    public final static String ACCOUNT = "Account";
    public final static String YEAR = "Year";
    public final static String PERIOD = "Period";
    public final static String SCENARIO = "Scenario";
    public final static String PROCESS = "Process";
    public final static String CURRENCY = "Currency";
    public final static String AUDITTRIAL = "AuditTrail";
    public final static String CHANGETYPE = "ChangeType";
    public final static String INTERNALCOMPANY = "InternalCompany";
    public final static String MULTIGAAP = "MultiGAAP";
    public final static String MYCOMPANY = "MyCompany";
    public final static String DATASORT = "DataSort";

    /**
     * Timestamp field of data documents, used for both their range filter and their sort; summary
     * documents use "operateTime" for the same purposes.
     */
    private static final String DATE_FIELD = "created";
    /**
     * Member fields read and written on loaded members and on the placeholders built by
     * getNewDynamic.
     */
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    /**
     * Chunk size for threaded conversion; it also sets the result keys, where chunk i, item j is
     * stored under i*100+j.
     */
    private static final Integer SUBLIST = 100;
    /**
     * Resource project id passed to ResManager.loadKDString for the hint messages.
     */
    private static final String BUSINESS = "fi-bcm-business";
    /**
     * 特殊币种处理
     */
    private static final Set<String> SPECIAL_CURRENCY = new HashSet<>(Arrays.asList("EC", "DC", "PC"));

    /**
     * Returns the static set itself, so anything a caller adds or removes changes which currencies
     * buildAuditDataSearch treats as special.
     */
    public static Set<String> getSpecialCurrency() {
        return SPECIAL_CURRENCY;
    }

    /**
     * Process numbers are rewritten through this map before they become ES terms; "ERpt" is
     * searched as "Rpt", and any number not in the map passes through unchanged.
     */
    protected static final Map<String, String> PROCESS_NUMBER_CONVERT_MAP = new HashMap<>(3);

    static {
        PROCESS_NUMBER_CONVERT_MAP.put("ERpt", "Rpt");
        PROCESS_NUMBER_CONVERT_MAP.put("EIRpt", "IRpt");
        PROCESS_NUMBER_CONVERT_MAP.put("ERAdj", "RAdj");
    }

    /**
     * Options for every search: the heap-buffered response consumer may hold up to 1024*1024*1024
     * bytes, one gibibyte, so large pages of hits can be buffered in one response.
     */
    protected static RequestOptions DEFAULT_REQUEST_OPTIONS;

    static {
        // Starting from RequestOptions.DEFAULT keeps every other default setting and changes only
        // the response consumer.
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        builder.setHttpAsyncResponseConsumerFactory(
                new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(1024 * 1024 * 1024));
        DEFAULT_REQUEST_OPTIONS = builder.build();
    }

    /**
     * 日志分类配置，按 key 索引
     */
    private static Map<String, LogTransactionType> transactionLogTypes;
    /**
     * es 中的 formid 到日志分类显示名的映射
     */
    private static Map<String, String> metaEntityTransactionTypeMap;

    static {
        // Runs once at class load; if the configuration JSON holds two types with the same key,
        // Collectors.toMap throws and the class fails to initialize.
        metaEntityTransactionTypeMap = new HashMap<>(16);
        String json = LogESHelper.getTransactionLogTypeConfigurationJson();
        List<LogTransactionType> list = JacksonUtils.fromJson(json, new TypeReference<List<LogTransactionType>>() {
        });
        transactionLogTypes = list.stream().collect(Collectors.toMap(LogTransactionType::getKey, x -> x));
        // A type with meta entities maps each of its form ids to its show name; a type without
        // them maps its own key instead, and summary formId values are later looked up in this
        // map.
        transactionLogTypes.values().forEach(x -> {
            if (!CollectionUtils.isEmpty(x.getMetaEntities())) {
                x.getMetaEntities().forEach(t -> metaEntityTransactionTypeMap.put(t, x.getShowName()));
            } else if (StringUtils.isNotEmpty(x.getKey())) {
                metaEntityTransactionTypeMap.put(x.getKey(), x.getShowName());
            }
        });
    }

    private static Map<String, String> dataMappingDimensionToMainEntityType;

    static {
        // Dimensions missing from this map are treated as custom dimensions by mapMemberNumberToID
        // and loaded from "bcm_userdefinedmembertree".
        dataMappingDimensionToMainEntityType = new HashMap<>(10);
        dataMappingDimensionToMainEntityType.put(ENTITY, "bcm_entitymembertree");
        dataMappingDimensionToMainEntityType.put(ACCOUNT, "bcm_accountmembertree");
        dataMappingDimensionToMainEntityType.put(SCENARIO, "bcm_scenemembertree");
        dataMappingDimensionToMainEntityType.put(YEAR, "bcm_fymembertree");
        dataMappingDimensionToMainEntityType.put(PERIOD, "bcm_periodmembertree");
        dataMappingDimensionToMainEntityType.put(PROCESS, "bcm_processmembertree");
        dataMappingDimensionToMainEntityType.put(CURRENCY, "bcm_currencymembertree");
        dataMappingDimensionToMainEntityType.put(AUDITTRIAL, "bcm_audittrialmembertree");
        dataMappingDimensionToMainEntityType.put(CHANGETYPE, "bcm_changetypemembertree");
        dataMappingDimensionToMainEntityType.put(INTERNALCOMPANY, "bcm_icmembertree");
        dataMappingDimensionToMainEntityType.put(MYCOMPANY, "bcm_mycompanymembertree");
        dataMappingDimensionToMainEntityType.put(DATASORT, "bcm_datasortmembertree");
        dataMappingDimensionToMainEntityType.put(MULTIGAAP, "bcm_rulemembertree");
    }

    /**
     * 查询
     *
     * @param modelId
     * @param queryParam
     * @param page
     * @param pageSize
     * @return
     */
    public static Map<String, Object> search(long modelId, AuditLogQueryParam queryParam, Integer page, Integer pageSize, Boolean flag) {

        // The result always holds exactly two entries, "message" and "pageResult", on both the hit
        // and no-hit paths.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        String message = "";
        // Null arguments are rejected before any query runs; flag must also be non-null, because
        // it is unboxed when passed on to getDataDocs.
        if (queryParam == null) {
            throw new IllegalArgumentException("param 'queryParam' is null");
        }
        if (page == null) {
            throw new IllegalArgumentException("param 'page' is null");
        }
        if (pageSize == null) {
            throw new IllegalArgumentException("param 'pageSize' is null");
        }
        // ES Index Name 由模型Number构成，需从缓存中提取
        String modelCubeId = MemberReader.findModelNumberById(modelId);

        // Output map that getDataDocs fills with summary documents by eventId;
        // convertAuditLogToBill reads it afterwards to attach user, ip and transaction type, and
        // the linked map keeps summary hit order.
        Map<String, Map<String, Object>> eventIdSummaryDocDict = Maps.newLinkedHashMapWithExpectedSize(1000);

        // getDataDocs returns null whenever one of its stages finds nothing, so both checks below
        // are needed.
        List<Map<String, Object>> dataDocs = getDataDocs(flag, eventIdSummaryDocDict, modelCubeId, queryParam, page, pageSize);
        if (dataDocs != null && !CollectionUtils.isEmpty(dataDocs)) {
            long s = System.currentTimeMillis();
            if (dataDocs != null) {
                // In data-first mode a short page yields a hint, because summary filtering can
                // remove data documents from a full page; with pageSize 500 and 480 documents
                // left, the hint is set.
                if (flag) {
                    if (dataDocs.size() < pageSize) {
                        message = ResManager.loadKDString("请设置更多条件查询需要的数据。", "AuditLogESHelper_3", BUSINESS);
                    }
                } else {
                    // In summary-first mode a page filled exactly, for example 500 documents for
                    // pageSize 500, suggests more matches were cut off, so a narrower query is
                    // suggested.
                    if (dataDocs.size() == pageSize) {
                        message = ResManager.loadKDString("请增加更精准的条件查询所需数据。", "AuditLogESHelper_4", BUSINESS);
                    }
                }
            }

            List<AuditLogBill> billList = convertAuditLogToBill(modelId, dataDocs, eventIdSummaryDocDict);
            LOG.info("audit_log_search_convert cost time:" + (System.currentTimeMillis() - s));
            // The total passed to Page is the size of this page, not the overall hit count; page 3
            // holding 120 documents reports a total of 120.
            Page<AuditLogBill> pageResult = new Page<>(page, pageSize, dataDocs.size());
            pageResult.setRecords(billList);
            result.put("message", message);
            result.put("pageResult", pageResult);
            return result;
        } else {
            // With no documents the page carries a total of 0 and no records, and only the hint
            // depends on the mode.
            if (flag) {
                message = ResManager.loadKDString("可设置更多维度条件查询需要的数据。", "AuditLogESHelper_1", BUSINESS);
            } else {
                message = ResManager.loadKDString("可通过设置维度条件查询更多数据。", "AuditLogESHelper_2", BUSINESS);
            }
            Page<AuditLogBill> pageResult = new Page<>(page, pageSize, 0L);
            result.put("message", message);
            result.put("pageResult", pageResult);
            return result;
        }
    }

    /**
     * Summary-first overload that drops the hint message and returns only the page.
     */
    public static Page<AuditLogBill> search(long modelId, AuditLogQueryParam queryParam, Integer page, Integer pageSize) {
        Map<String, Object> result = search(modelId, queryParam, page, pageSize, false);
        return (Page<AuditLogBill>) result.get("pageResult");
    }

    /**
     * Returns the data documents for one page and fills eventIdSummaryDocDict with the matching
     * summaries. With flag true the data index is queried first and the summary query is limited
     * to the eventIds found; otherwise the summary index is paged first and the data query is
     * limited to those events. Either way null means nothing to show.
     */
    public static List<Map<String, Object>> getDataDocs(boolean flag, Map<String, Map<String, Object>> eventIdSummaryDocDict, String modelCubeId,
            AuditLogQueryParam queryParam, Integer page, Integer pageSize) {
        List<Map<String, Object>> dataDocs;
        // Data-first mode: an empty dict makes getDataSerachHit page with from (page-1)*pageSize
        // over the data index.
        if (flag) { // 1.取出所有条件下数据表hit,然后返回 eventids的集合
            // 数据表筛选后的结果集
            Map<String, Map<String, Object>> eventIdDataDocDict = Maps.newLinkedHashMapWithExpectedSize(1000);
            SearchHits searchHitsData = getDataSerachHit(eventIdSummaryDocDict, modelCubeId, queryParam, page, pageSize);
            // Total hits of zero ends the search with null, which search turns into an empty page.
            if (searchHitsData.getTotalHits().value == 0) {
                return null;
            }
            dataDocs = convertHits(searchHitsData.getHits());
            // 2 放入到数据表map集合中
            for (Map<String, Object> x : dataDocs) {
                // Documents sharing an eventId collapse to the last one here, but only the key set
                // is used, as the eventId restriction of the summary query.
                eventIdDataDocDict.put((String) x.get(EVENT_ID), x);
            }
            // 3.根据数据表 refers 对summary表进行筛选
            if (CollectionUtils.isEmpty(eventIdDataDocDict)) {
                return null;
            }
            // The non-empty eventId map makes the summary query start at from 0, returning at most
            // pageSize summaries among those events.
            SearchHits summaryHits = getEventIdSummaryHits(eventIdDataDocDict, modelCubeId, queryParam, page, pageSize);
            if (summaryHits.getTotalHits().value == 0) {
                return null;
            }
            // 4.放入到 总表 数据集合中
            List<Map<String, Object>> summaryDocs = convertHits(summaryHits.getHits());
            // 5.判断当summary 为空 直接返回
            for (Map<String, Object> x : summaryDocs) {
                eventIdSummaryDocDict.put((String) x.get(EVENT_ID), x);
            }
            if (CollectionUtils.isEmpty(eventIdSummaryDocDict)) {
                return null;
            }
            // 过滤数据
            dataDocs = dataDocs.stream().filter(oneObjec -> {
                Object eventId = oneObjec.get(EVENT_ID);
                return eventIdSummaryDocDict.containsKey(eventId);
            }).collect(Collectors.toList());
        } else {
            /*
             * 1.通过summary的结果筛选出 满足summay 筛选条件的eventId集合.
             */
            SearchHits summaryHits = getEventIdSummaryHits(null, modelCubeId, queryParam, page, pageSize);
            if (summaryHits.getTotalHits().value == 0) {
                return null;
            }

            // Each summary is stored under its eventId; the data query that follows is restricted
            // to exactly these keys.
            List<Map<String, Object>> summaryDocs = convertHits(summaryHits.getHits());
            for (Map<String, Object> x : summaryDocs) {
                eventIdSummaryDocDict.put((String) x.get(EVENT_ID), x);
            }
            if (CollectionUtils.isEmpty(eventIdSummaryDocDict)) {
                return null;
            }

            /*
             * 1.1通过总表的结果集,筛选数据表的记录
             */
            SearchHits searchHitsData = getDataSerachHit(eventIdSummaryDocDict, modelCubeId, queryParam, page, pageSize);
            SearchHit[] searchHits = searchHitsData.getHits();
            // Here emptiness is checked on the returned hit array rather than on the total count.
            if (searchHits.length == 0) {
                return null;
            }
            dataDocs = convertHits(searchHits);
        }
        return dataDocs;
    }

    /**
     * Runs the summary query for the index chosen by model number and time range, paging as noted
     * below, and logs how long it took.
     */
    private static SearchHits getEventIdSummaryHits(Map<String, Map<String, Object>> eventIdDataDocDict, String modelCubeId, AuditLogQueryParam queryParam,
            Integer page, Integer pageSize) {
        long summarySearchTick = System.currentTimeMillis();
        SearchSourceBuilder summarySearchBuilder = buildAuditSummarySearch(eventIdDataDocDict, queryParam, pageSize);
        // When restricted to given eventIds no hits are skipped; otherwise from skips
        // (page-1)*pageSize hits. Size is pageSize. These values replace the from/size set in
        // buildAuditSummarySearch.
        summarySearchBuilder.from(CollectionUtils.isEmpty(eventIdDataDocDict) ? (page - 1) * pageSize : 0);
        summarySearchBuilder.size(pageSize);
        // Each search is given a ten second timeout on the ES side.
        summarySearchBuilder.timeout(TimeValue.timeValueSeconds(10));
        // The summary index name depends on the model number and on the start and end of the
        // queried time range.
        SearchHits summaryHits = doQuery(
                AuditLogESIndexStrategy.decideSearchIndexName(modelCubeId, AuditLogESIndexStrategy.AuditLogIndexType.summary, queryParam.getStartTime(),
                        queryParam.getEndTime()),
                summarySearchBuilder);
        LOG.info("audit_log_search_summary cost time: " + (System.currentTimeMillis() - summarySearchTick));
        return summaryHits;
    }

    /**
     * Runs the data query with the same paging rule as the summary query: skip (page-1)*pageSize
     * hits only when no eventIds restrict it, for example from 40 on page 3 with pageSize 20.
     */
    public static SearchHits getDataSerachHit(Map<String, Map<String, Object>> eventIdSummaryDocDict, String modelCubeId, AuditLogQueryParam queryParam,
            Integer page, Integer pageSize) {
        long dataSearchTick = System.currentTimeMillis();
        SearchSourceBuilder dataSearchBuilder = buildAuditDataSearch(eventIdSummaryDocDict, queryParam);
        dataSearchBuilder.from(CollectionUtils.isEmpty(eventIdSummaryDocDict) ? (page - 1) * pageSize : 0);
        dataSearchBuilder.size(pageSize);
        // Same ten second search timeout as the summary query.
        dataSearchBuilder.timeout(TimeValue.timeValueSeconds(10));
        SearchHits dataHits = doQuery(
                AuditLogESIndexStrategy.decideSearchIndexName(modelCubeId, AuditLogESIndexStrategy.AuditLogIndexType.data, queryParam.getStartTime(),
                        queryParam.getEndTime()),
                dataSearchBuilder);
        LOG.info("audit_log_search_summary cost time: " + (System.currentTimeMillis() - dataSearchTick));
        return dataHits;
    }

    /**
     * 期望按有序顺序返回
     *
     * @param modelId
     * @return
     */
    private static List<String> listCustomDimensionNumbers(long modelId) {
        // Only non-system dimensions of the model are returned, in ascending dseq order; that
        // order decides which custom dimension fills C1 to C6 in the bill.
        DynamicObjectCollection customDimensions = QueryServiceHelper.query("bcm_dimension", NUMBER,
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("issysdimension", "=", "0") }, "dseq asc");
        return customDimensions.stream().map(x -> x.getString(NUMBER)).collect(Collectors.toList());
    }

    /**
     * 执行查询
     *
     * @param indexName
     * @param sourceBuilder
     * @return
     */
    private static SearchHits doQuery(String indexName, SearchSourceBuilder sourceBuilder) {
        // Sends one search request and returns its hits; any IOException from the client is logged
        // with the index and query, then rethrown as KDBizException.
        try {
            SearchRequest request = new SearchRequest(indexName);
            request.source(sourceBuilder);
            // 当es 中对应的index 不存时，返回成功，仅不过得到0条记录
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
            SearchResponse search = ESClient.getESClient().search(request, DEFAULT_REQUEST_OPTIONS);
            return search.getHits();
        } catch (IOException e) {
            LOG.error(String.format("failed to execute ES query, index: %s, queryBuilder: %s", indexName, sourceBuilder), e);
            // The exception is passed as the message argument of the ES error code, so callers get
            // a business exception rather than IOException.
            throw new KDBizException(ESClient.getErrorCode(), new Object[] { e });
        }
    }

    /**
     * Builds the summary query: an operateTime range, an optional user, optional eventIds and an
     * optional transaction type, sorted by operateTime.
     */
    private static SearchSourceBuilder buildAuditSummarySearch(Map<String, Map<String, Object>> eventIdDataDocDict, AuditLogQueryParam qp, int pageSize) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        // RangeQueryBuilder includes both bounds by default, so events at exactly the start or end
        // time match; both dates are sent as UTC strings.
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("operateTime");
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        // search where 表达式
        conditionBuilder.filter(rangeQueryBuilder);

        if (Objects.nonNull(qp.getUserId())) {
            // A null userId means events of every user are returned.
            conditionBuilder.must(QueryBuilders.termsQuery("userId", new Long[] { qp.getUserId() }));
        }
        if (!CollectionUtils.isEmpty(eventIdDataDocDict)) {
            // Restricts summaries to the eventIds found in data documents in data-first mode; null
            // or empty maps add no restriction.
            Set<String> filterEventIds = eventIdDataDocDict.keySet();
            if (!CollectionUtils.isEmpty(filterEventIds)) {
                conditionBuilder.must(QueryBuilders.termsQuery(EVENT_ID, filterEventIds));
            }
        }
        if (StringUtils.isNotEmpty(qp.getTransactionTag())) { // "其它操作"分类
            // The tag must be a key of the transaction type configuration; the matching type's
            // form ids become the formId terms.
            LogTransactionType transactionType = transactionLogTypes.get(qp.getTransactionTag());
            if (!CollectionUtils.isEmpty(transactionType.getMetaEntities())) {
                conditionBuilder.must(QueryBuilders.termsQuery(FIELD_FORMID, transactionType.getMetaEntities()));
            } else {
                // 其它操作为剔除对应的日志类型
                List<String> antiEntities = new ArrayList<>(10);
                transactionLogTypes.entrySet().stream().filter(x -> !qp.getTransactionTag().equalsIgnoreCase(x.getKey()))
                        .forEach(x -> antiEntities.addAll(x.getValue().getMetaEntities()));
                conditionBuilder.mustNot(QueryBuilders.termsQuery(FIELD_FORMID, antiEntities));
            }
        }
        // 按操作时间排序
        searchSourceBuilder.sort("operateTime", qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        // from and size set here are placeholders; getEventIdSummaryHits always replaces both.
        searchSourceBuilder.from(0);
        searchSourceBuilder.size(pageSize);
        return searchSourceBuilder;
    }

    /**
     * Builds the data query: a created-time range, an optional eventId restriction, one terms
     * clause per non-empty dimension filter and one per custom dimension, sorted by created time.
     * Empty or null dimension sets add no condition.
     */
    private static SearchSourceBuilder buildAuditDataSearch(Map<String, Map<String, Object>> eventIdSummaryDocDict, AuditLogQueryParam qp) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATE_FIELD);
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));

        conditionBuilder.filter(rangeQueryBuilder);

        if (!CollectionUtils.isEmpty(eventIdSummaryDocDict)) {
            Set<String> filterEventIds = eventIdSummaryDocDict.keySet();
            if (!CollectionUtils.isEmpty(filterEventIds)) {
                // In summary-first mode this limits data documents to the events on the current
                // summary page.
                conditionBuilder.must(QueryBuilders.termsQuery(EVENT_ID, filterEventIds));
            }
        }

        // es每个字段都是keyword类型，不用带.keyword。
        if (!CollectionUtils.isEmpty(qp.getAccountDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(ACCOUNT, qp.getAccountDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getScenarioDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(SCENARIO, qp.getScenarioDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getYearDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(YEAR, qp.getYearDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getPeriodDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(PERIOD, qp.getPeriodDims()));
        }

        // 特殊币种处理
        if (!CollectionUtils.isEmpty(qp.getCurrencyDims()) && CollectionUtils.containsAny(qp.getCurrencyDims(), SPECIAL_CURRENCY)) {
            // Special currencies are resolved for one entity only, so exactly one entity is
            // required; the process set must also be non-empty, since each process is resolved
            // separately.
            if (qp.getEntityDims().size() != 1) {
                throw new IllegalArgumentException("only one entity is specified if the currency include 'EC', or 'DC'");
            }
            if (CollectionUtils.isEmpty(qp.getProcessDims())) {
                throw new IllegalArgumentException("the process dimension must be specified if the currency include 'EC', or 'DC'");
            }
            List<CurrencyConditionGrp> currencyConGrp = buildCurrencyConditionGroup(qp.getModelId(), qp.getEntityDims().iterator().next(), qp.getProcessDims(),
                    qp.getCurrencyDims());
            if (!currencyConGrp.isEmpty()) {
                BoolQueryBuilder currencyQueryBuilder = QueryBuilders.boolQuery();
                // Each group is entity AND process AND currency; groups are added as should
                // clauses of a bool that is itself required, so a document matches when at least
                // one group matches.
                for (CurrencyConditionGrp currencyConditionGrp : currencyConGrp) {
                    BoolQueryBuilder oneGrpCondition = QueryBuilders.boolQuery();
                    oneGrpCondition.must(QueryBuilders.termsQuery(ENTITY, currencyConditionGrp.getEntityNum()));
                    oneGrpCondition.must(QueryBuilders.termsQuery(PROCESS, currencyConditionGrp.getProcessNums()));
                    oneGrpCondition.must(QueryBuilders.termsQuery(CURRENCY, currencyConditionGrp.getCurrencyNums()));
                    currencyQueryBuilder.should(oneGrpCondition);
                }
                conditionBuilder.must(currencyQueryBuilder);
            }
        } else {
            // Ordinary branch: entity, process and currency are plain independent terms clauses,
            // applied only when their sets are non-empty.
            if (!CollectionUtils.isEmpty(qp.getEntityDims())) {
                conditionBuilder.must(QueryBuilders.termsQuery(ENTITY, qp.getEntityDims()));
            }
            if (!CollectionUtils.isEmpty(qp.getProcessDims())) {
                // 处理特殊的process 在查询条件应用
                conditionBuilder.must(QueryBuilders.termsQuery(PROCESS, mapSpecialProcess(qp.getProcessDims())));
            }
            if (!CollectionUtils.isEmpty(qp.getCurrencyDims())) {
                conditionBuilder.must(QueryBuilders.termsQuery(CURRENCY, qp.getCurrencyDims()));
            }
        }
        if (!CollectionUtils.isEmpty(qp.getAuditTrailDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(AUDITTRIAL, qp.getAuditTrailDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getChangeTypeDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(CHANGETYPE, qp.getChangeTypeDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getInternalCompanyDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(INTERNALCOMPANY, qp.getInternalCompanyDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getDataSortDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(DATASORT, qp.getDataSortDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getMultiGAAPDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(MULTIGAAP, qp.getMultiGAAPDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getMyCompanyDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(MYCOMPANY, qp.getMyCompanyDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getCustomDefinedFilters())) {
            // Each custom filter key is used directly as the ES field name, for example a custom
            // dimension number; an empty value set for a key is skipped.
            for (Map.Entry<String, Set<String>> custEntry : qp.getCustomDefinedFilters().entrySet()) {
                Set<String> custDims = custEntry.getValue();
                if (!CollectionUtils.isEmpty(custDims)) {
                    conditionBuilder.must(QueryBuilders.termsQuery(custEntry.getKey(), custDims));
                }
            }
        }

        // Data hits are sorted by their created time in the same direction as the summaries.
        searchSourceBuilder.sort(DATE_FIELD, qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        // The full query text is built and logged only when debug logging is on.
        if (LOG.isDebugEnabled()) {
            LOG.debug("audit_log_query condition:" + conditionBuilder.toString());
        }
        return searchSourceBuilder;
    }

    /**
     * 为处理特殊币种创建 条件组合
     *
     * @param modelId
     * @param entityNumber
     * @param processNumbers
     * @param currencyNumbers
     * @return
     */
    private static List<CurrencyConditionGrp> buildCurrencyConditionGroup(long modelId, String entityNumber, Set<String> processNumbers,
            Set<String> currencyNumbers) {
        // Splits the currency filter into condition groups for one entity. Ordinary currencies
        // share one group with all the processes, while each pair of special currency and process
        // becomes its own group with a currency resolved for that entity. Empty arguments are
        // rejected.
        if (org.apache.commons.lang3.StringUtils.isEmpty(entityNumber)) {
            throw new IllegalArgumentException("param entityNumber is empty");
        }
        if (CollectionUtils.isEmpty(processNumbers)) {
            throw new IllegalArgumentException("param processNumbers can not be empty");
        }
        if (CollectionUtils.isEmpty(currencyNumbers)) {
            throw new IllegalArgumentException("param currencyNumbers can not be empty");
        }
        List<CurrencyConditionGrp> result = new ArrayList<>(8);
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The entity tree node supplies the entity id that TransMemberUtil needs for resolution.
        IDNumberTreeNode entityTreeNode = MemberReader.findEntityMemberByNum(modelNum, entityNumber);
        // 常规币种可以一次查询完成
        Set<String> nonSpecialCurs = currencyNumbers.stream().filter(x -> !SPECIAL_CURRENCY.contains(x)).collect(Collectors.toSet());
        if (!nonSpecialCurs.isEmpty()) {
            result.add(new CurrencyConditionGrp(entityNumber, mapSpecialProcess(processNumbers), nonSpecialCurs));
        }
        Set<String> specialCurs = currencyNumbers.stream().filter(x -> SPECIAL_CURRENCY.contains(x)).collect(Collectors.toSet());
        // For currencies {CNY, EC} and processes {ERpt, Rpt} this yields one group (entity, {Rpt},
        // {CNY}) plus one group for EC with each process. The unrewritten process is passed for
        // resolution, and the rewritten one goes into the group.
        for (String specialCur : specialCurs) {
            for (String process : processNumbers) {
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, entityTreeNode.getId(), process, specialCur, 0L, 0L);
                // Only the second element of the pair, the resolved currency number, is used; the
                // first is ignored.
                String newCurrency = pair.p2;
                result.add(new CurrencyConditionGrp(entityNumber, Collections.singleton(mapSpecialProcess(process)), Collections.singleton(newCurrency)));
            }
        }
        return result;
    }

    /**
     * One AND-ed group of terms for the special-currency query: a single entity number and sets of
     * process and currency numbers.
     */
    private static class CurrencyConditionGrp {
        private String entityNum;
        private Set<String> processNums;
        private Set<String> currencyNums;

        public CurrencyConditionGrp(String entityNum, Set<String> processNums, Set<String> currencyNums) {
            this.entityNum = entityNum;
            this.processNums = processNums;
            this.currencyNums = currencyNums;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public Set<String> getProcessNums() {
            return processNums;
        }

        public Set<String> getCurrencyNums() {
            return currencyNums;
        }

    }

    /**
     * 查询参数
     */
    public static class AuditLogQueryParam {

        /**
         * Immutable holder whose fields are copied by reference from the Builder; sets and the
         * custom map are not copied, so later changes to a passed set show in the built parameter.
         */
        private final Long modelId;

        /**
         * Null means no user restriction on summaries.
         */
        private final Long userId;

        // 起始时间，为必填项
        private final Date startTime;

        /**
         * Start and end are both required by the Builder and bound both range filters, on
         * operateTime and on created.
         */
        private final Date endTime;

        // e.g. 日志分类
        private final String transactionTag;
        // 基础公共维度
        private final Set<String> entityDims;
        private final Set<String> accountDims;
        private final Set<String> scenarioDims;
        private final Set<String> yearDims;
        private final Set<String> periodDims;
        private final Set<String> processDims;
        private final Set<String> currencyDims;
        private final Set<String> auditTrailDims;
        private final Set<String> changeTypeDims;
        private final Set<String> internalCompanyDims;
        private final Set<String> dataSortDims;
        private final Set<String> multiGAAPDims;
        private final Set<String> myCompanyDims;

        // 自定义维度
        private final Map<String, Set<String>> customDefinedFilters;

        // 操作时间排序方式
        private boolean isSortByTimeAsc = false;

        /**
         * Boxed, but the Builder always supplies a positive value.
         */
        public Long getModelId() {
            return modelId;
        }

        public Long getUserId() {
            return userId;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        /**
         * Must name a key of the transaction type configuration when set, since the summary query
         * looks it up there.
         */
        public String getTransactionTag() {
            return transactionTag;
        }

        /**
         * With a special currency in the currency set this must hold exactly one entity number.
         */
        public Set<String> getEntityDims() {
            return entityDims;
        }

        public Set<String> getAccountDims() {
            return accountDims;
        }

        public Set<String> getScenarioDims() {
            return scenarioDims;
        }

        public Set<String> getYearDims() {
            return yearDims;
        }

        public Set<String> getPeriodDims() {
            return periodDims;
        }

        public Set<String> getProcessDims() {
            return processDims;
        }

        /**
         * Any of "EC", "DC" or "PC" in this set switches the data query to the special-currency
         * branch.
         */
        public Set<String> getCurrencyDims() {
            return currencyDims;
        }

        public Set<String> getAuditTrailDims() {
            return auditTrailDims;
        }

        public Set<String> getChangeTypeDims() {
            return changeTypeDims;
        }

        public Set<String> getInternalCompanyDims() {
            return internalCompanyDims;
        }

        public Set<String> getDataSortDims() {
            return dataSortDims;
        }

        public Set<String> getMultiGAAPDims() {
            return multiGAAPDims;
        }

        public Set<String> getMyCompanyDims() {
            return myCompanyDims;
        }

        /**
         * Read directly as a field by both query builders; false sorts newest first.
         */
        public boolean isSortByTimeAsc() {
            return isSortByTimeAsc;
        }

        /**
         * Keyed by custom dimension number, used as an ES field name; never null when built
         * through the Builder.
         */
        public Map<String, Set<String>> getCustomDefinedFilters() {
            return customDefinedFilters;
        }

        /**
         * Reachable only through Builder.build, which is how the required model and time range get
         * checked.
         */
        private AuditLogQueryParam(Builder builder) {
            this.modelId = builder.modelId;
            this.userId = builder.userId;
            this.startTime = builder.startTime;
            this.endTime = builder.endTime;
            this.transactionTag = builder.transactionTag;
            this.entityDims = builder.entityDims;
            this.accountDims = builder.accountDims;
            this.scenarioDims = builder.scenarioDims;
            this.yearDims = builder.yearDims;
            this.periodDims = builder.periodDims;
            this.processDims = builder.processDims;
            this.currencyDims = builder.currencyDims;
            this.auditTrailDims = builder.auditTrailDims;
            this.changeTypeDims = builder.changeTypeDims;
            this.internalCompanyDims = builder.internalCompanyDims;
            this.dataSortDims = builder.dataSortDims;
            this.multiGAAPDims = builder.multiGAAPDims;
            this.myCompanyDims = builder.myCompanyDims;
            this.customDefinedFilters = builder.customDefinedFilters;
            this.isSortByTimeAsc = builder.isSortByTimeAsc;
        }

        /**
         * Collects filters for one AuditLogQueryParam; only the model id and the start and end
         * times are required, in the constructor.
         */
        public static class Builder {

            /**
             * Primitive and checked to be positive, so every built parameter has a real model id.
             */
            private long modelId;

            private Long userId;

            private Date startTime; // 起始时间，为必填项

            private Date endTime;

            // e.g. 日志分类
            private String transactionTag;
            // 基础公共维度
            private Set<String> entityDims;
            private Set<String> accountDims;
            private Set<String> scenarioDims;
            private Set<String> yearDims;
            private Set<String> periodDims;
            private Set<String> processDims;
            private Set<String> currencyDims;
            private Set<String> auditTrailDims;
            private Set<String> changeTypeDims;
            private Set<String> internalCompanyDims;
            private Set<String> dataSortDims;
            private Set<String> multiGAAPDims;
            private Set<String> myCompanyDims;

            // 自定义维度
            private Map<String, Set<String>> customDefinedFilters = new HashMap<>(2);

            // 操作时间排序方式,升序
            private boolean isSortByTimeAsc = false;

            /**
             * Rejects a model id of zero or below and null start or end dates; the order of start
             * and end is not checked.
             */
            public Builder(long modelId, Date startTime, Date endTime) {
                if (modelId <= 0) {
                    throw new IllegalArgumentException("param modelId is 0");
                }
                if (Objects.isNull(startTime)) {
                    throw new IllegalArgumentException("param startTime is null");
                }
                if (Objects.isNull(endTime)) {
                    throw new IllegalArgumentException("param endTime is null");
                }

                this.modelId = modelId;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            /**
             * Each call yields a new parameter, but all share this builder's custom-filter map and
             * any sets passed to the setters.
             */
            public AuditLogQueryParam build() {
                return new AuditLogQueryParam(this);
            }

            /**
             * The only setter that returns the builder for chaining; the others return void.
             */
            public Builder setUserId(Long userId) {
                this.userId = userId;
                return this;
            }

            /**
             * Must match a configured transaction type key.
             */
            public void setTransactionTag(String transactionTag) {
                this.transactionTag = transactionTag;
            }

            public void setEntityDims(Set<String> entityDims) {
                this.entityDims = entityDims;
            }

            public void setAccountDims(Set<String> accountDims) {
                this.accountDims = accountDims;
            }

            public void setScenarioDims(Set<String> scenarioDims) {
                this.scenarioDims = scenarioDims;
            }

            public void setYearDims(Set<String> yearDims) {
                this.yearDims = yearDims;
            }

            public void setPeriodDims(Set<String> periodDims) {
                this.periodDims = periodDims;
            }

            /**
             * Values such as "ERpt" are rewritten before searching.
             */
            public void setProcessDims(Set<String> processDims) {
                this.processDims = processDims;
            }

            public void setCurrencyDims(Set<String> currencyDims) {
                this.currencyDims = currencyDims;
            }

            public void setAuditTrailDims(Set<String> auditTrailDims) {
                this.auditTrailDims = auditTrailDims;
            }

            public void setChangeTypeDims(Set<String> changeTypeDims) {
                this.changeTypeDims = changeTypeDims;
            }

            public void setInternalCompanyDims(Set<String> internalCompanyDims) {
                this.internalCompanyDims = internalCompanyDims;
            }

            public void setDataSortDims(Set<String> dataSortDims) {
                this.dataSortDims = dataSortDims;
            }

            public void setMultiGAAPDims(Set<String> multiGAAPDims) {
                this.multiGAAPDims = multiGAAPDims;
            }

            public void setMyCompanyDims(Set<String> myCompanyDims) {
                this.myCompanyDims = myCompanyDims;
            }

            /**
             * Stores the set under the given dimension number; a second call with the same number
             * replaces the earlier set.
             */
            public void addCustomDims(String customDimName, Set<String> internalCompanyDims) {
                this.customDefinedFilters.put(customDimName, internalCompanyDims);
            }

            public void setIsSortByTimeAsc(boolean isSortByTimeAsc) {
                this.isSortByTimeAsc = isSortByTimeAsc;
            }
        }

    }

    /**
     * Parses each hit's _source into a map with the platform ObjectMapper and adds the hit id; a
     * null or empty array gives an immutable empty list.
     */
    public static List<Map<String, Object>> convertHits(SearchHit[] hits) {
        if (ArrayUtils.isEmpty(hits)) {
            return Collections.emptyList();
        }
        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
        return Arrays.stream(hits).map(hit -> {
            try {
                Map<String, Object> doc = objectMapper.readValue(hit.getSourceAsString(), new TypeReference<Map<String, Object>>() {
                });
                // ES 7 keeps the document id out of _source; it is read back as "_id"
                doc.put("_id", hit.getId());
                return doc;
            } catch (IOException e) {
                // A single unparsable hit aborts the whole conversion with a KDBizException
                // carrying the raw source.
                throw new KDBizException(ESClient.getErrorCode(), new Object[] { "failed to parse string to map:" + hit.getSourceAsString() });
            }
        }).collect(Collectors.toList());
    }

    /**
     * Turns data documents into bills. It first loads every member and user they reference in
     * bulk, then converts one document at a time, sequentially for fewer than 5000 documents and
     * in parallel chunks otherwise. The member maps gain placeholder entries during conversion.
     */
    private static List<AuditLogBill> convertAuditLogToBill(long modelId, List<Map<String, Object>> dataDocs,
            Map<String, Map<String, Object>> eventIdSummaryDocDict) {
        long dataSearchTick = System.currentTimeMillis();
        // One lookup per dimension, each covering only member numbers that occur in this page's
        // documents.
        Map<Object, DynamicObject> entityNumberIdMap = mapMemberNumberToID(dataDocs, ENTITY, modelId);
        Map<Object, DynamicObject> accountNumberIdMap = mapMemberNumberToID(dataDocs, ACCOUNT, modelId);
        Map<Object, DynamicObject> scenarioNumberIdMap = mapMemberNumberToID(dataDocs, SCENARIO, modelId);
        Map<Object, DynamicObject> yearNumberIdMap = mapMemberNumberToID(dataDocs, YEAR, modelId);
        Map<Object, DynamicObject> periodNumberIdMap = mapMemberNumberToID(dataDocs, PERIOD, modelId);
        Map<Object, DynamicObject> processNumberIdMap = mapMemberNumberToID(dataDocs, PROCESS, modelId);
        Map<Object, DynamicObject> currencyNumberIdMap = mapMemberNumberToID(dataDocs, CURRENCY, modelId);
        Map<Object, DynamicObject> auditTrailNumberIdMap = mapMemberNumberToID(dataDocs, AUDITTRIAL, modelId);
        Map<Object, DynamicObject> changeTypeNumberIdMap = mapMemberNumberToID(dataDocs, CHANGETYPE, modelId);
        Map<Object, DynamicObject> internalCompanyNumberIdMap = mapMemberNumberToID(dataDocs, INTERNALCOMPANY, modelId);
        Map<Object, DynamicObject> multiGAAPNumberIdMap = mapMemberNumberToID(dataDocs, MULTIGAAP, modelId);
        Map<Object, DynamicObject> myCompanyNumberIdMap = mapMemberNumberToID(dataDocs, MYCOMPANY, modelId);
        Map<Object, DynamicObject> dataSortNumberIdMap = mapMemberNumberToID(dataDocs, DATASORT, modelId);

        // Member maps for custom dimensions are keyed by dimension number in dseq order, matching
        // the C1 to C6 slots filled later.
        List<String> custDimNums = listCustomDimensionNumbers(modelId);
        Map<String, Map<Object, DynamicObject>> customDimsionNumberIdMap = new HashMap<>(custDimNums.size());
        for (String custDim : custDimNums) {
            Map<Object, DynamicObject> oneNumberIdMap = mapMemberNumberToID(dataDocs, custDim, modelId);
            customDimsionNumberIdMap.put(custDim, oneNumberIdMap);
        }

        // userId is held as a string in summaries; empty values are skipped, and a non-numeric one
        // makes Long.parseLong throw.
        Set<Long> userIds = eventIdSummaryDocDict.values().stream().map(x -> (String) x.get("userId")).filter(x -> StringUtils.isNotEmpty(x))
                .map(x -> Long.parseLong(x)).collect(Collectors.toSet());
        // Users are loaded in one cached call and keyed by their Long id, as getAuditLogBillData
        // looks them up.
        Map<Object, DynamicObject> userCache = BusinessDataServiceHelper.loadFromCache(userIds.toArray(new Long[0]), "bos_user");

        LOG.info("mapMemberNumberToID cost time: " + (System.currentTimeMillis() - dataSearchTick));
        // 系统变量看是否转换日志
        boolean isShowAuditLogData = Boolean.parseBoolean(System.getProperty("fi.bcm.auditlog.islog", "false"));

        long dataSearchTick2 = System.currentTimeMillis();
        List<AuditLogBill> result = new ArrayList<>();

        // The threaded path starts at 5000 documents; 12,345 documents, for example, split into
        // 124 chunks of up to 100.
        if (dataDocs.size() >= 5000) {
            result = getResultDataByThread(dataDocs, isShowAuditLogData, customDimsionNumberIdMap, userCache, entityNumberIdMap, accountNumberIdMap,
                    scenarioNumberIdMap, scenarioNumberIdMap, yearNumberIdMap, periodNumberIdMap, processNumberIdMap, currencyNumberIdMap,
                    auditTrailNumberIdMap, changeTypeNumberIdMap, internalCompanyNumberIdMap, multiGAAPNumberIdMap, myCompanyNumberIdMap,
                    dataSortNumberIdMap, eventIdSummaryDocDict, custDimNums);
        } else {
            result = getResultData(dataDocs, isShowAuditLogData, customDimsionNumberIdMap, userCache, entityNumberIdMap, accountNumberIdMap,
                    scenarioNumberIdMap, scenarioNumberIdMap, yearNumberIdMap, periodNumberIdMap, processNumberIdMap, currencyNumberIdMap,
                    auditTrailNumberIdMap, changeTypeNumberIdMap, internalCompanyNumberIdMap, multiGAAPNumberIdMap, myCompanyNumberIdMap,
                    dataSortNumberIdMap, eventIdSummaryDocDict, custDimNums);
        }

        LOG.info("getdatas cost time: " + (System.currentTimeMillis() - dataSearchTick2));

        return result;
    }

    /**
     * Sequential conversion: bills come out in the same order as dataDocs.
     */
    private static List<AuditLogBill> getResultData(List<Map<String, Object>> dataDocs, boolean isShowAuditLogData,
            Map<String, Map<Object, DynamicObject>> customDimsionNumberIdMap, Map<Object, DynamicObject> userCache,
            Map<Object, DynamicObject> entityNumberIdMap, Map<Object, DynamicObject> accountNumberIdMap, Map<Object, DynamicObject> scenarioNumberIdMap,
            Map<Object, DynamicObject> scenarioNumberIdMap1, Map<Object, DynamicObject> yearNumberIdMap, Map<Object, DynamicObject> periodNumberIdMap,
            Map<Object, DynamicObject> processNumberIdMap, Map<Object, DynamicObject> currencyNumberIdMap, Map<Object, DynamicObject> auditTrailNumberIdMap,
            Map<Object, DynamicObject> changeTypeNumberIdMap, Map<Object, DynamicObject> internalCompanyNumberIdMap,
            Map<Object, DynamicObject> multiGAAPNumberIdMap, Map<Object, DynamicObject> myCompanyNumberIdMap, Map<Object, DynamicObject> dataSortNumberIdMap,
            Map<String, Map<String, Object>> eventIdSummaryDocDict, List<String> custDimNums) {
        long datagetTick = System.currentTimeMillis();
        List<AuditLogBill> result = dataDocs.stream().map(x -> {
            AuditLogBill logBill = getAuditLogBillData(x, isShowAuditLogData, customDimsionNumberIdMap, userCache, entityNumberIdMap, accountNumberIdMap,
                    scenarioNumberIdMap, scenarioNumberIdMap, yearNumberIdMap, periodNumberIdMap, processNumberIdMap, currencyNumberIdMap,
                    auditTrailNumberIdMap, changeTypeNumberIdMap, internalCompanyNumberIdMap, multiGAAPNumberIdMap, myCompanyNumberIdMap,
                    dataSortNumberIdMap, eventIdSummaryDocDict, custDimNums);
            return logBill;
        }).collect(Collectors.toList());
        LOG.info("getResultData cost time: " + (System.currentTimeMillis() - datagetTick));

        return result;
    }

    /**
     * Builds one bill from a data document. Identity, time, values and dimension members come from
     * the document, and user, ip, operate type and transaction type come from its summary. Members
     * missing from a map are replaced by placeholders.
     */
    private static AuditLogBill getAuditLogBillData(Map<String, Object> x, boolean isShowAuditLogData,
            Map<String, Map<Object, DynamicObject>> customDimsionNumberIdMap, Map<Object, DynamicObject> userCache,
            Map<Object, DynamicObject> entityNumberIdMap, Map<Object, DynamicObject> accountNumberIdMap, Map<Object, DynamicObject> scenarioNumberIdMap,
            Map<Object, DynamicObject> scenarioNumberIdMap1, Map<Object, DynamicObject> yearNumberIdMap, Map<Object, DynamicObject> periodNumberIdMap,
            Map<Object, DynamicObject> processNumberIdMap, Map<Object, DynamicObject> currencyNumberIdMap, Map<Object, DynamicObject> auditTrailNumberIdMap,
            Map<Object, DynamicObject> changeTypeNumberIdMap, Map<Object, DynamicObject> internalCompanyNumberIdMap,
            Map<Object, DynamicObject> multiGAAPNumberIdMap, Map<Object, DynamicObject> myCompanyNumberIdMap, Map<Object, DynamicObject> dataSortNumberIdMap,
            Map<String, Map<String, Object>> eventIdSummaryDocDict, List<String> custDimNums) {
        long datagetTick2 = System.currentTimeMillis();
        AuditLogBill logBill = new AuditLogBill();
        String eventId = (String) x.get(EVENT_ID);
        if (isShowAuditLogData) {
            LOG.info("audit_log_search_log: eventId:{} {}", eventId, JacksonUtils.toJson(x));
        }
        logBill.setEventId(eventId);
        // "_id" is the hit id that convertHits added to the document.
        logBill.setDataDocId((String) x.get("_id"));

        // Without a summary, trace, user, ip, operate type and transaction type stay unset and the
        // case is logged.
        Map<String, Object> summaryDoc = eventIdSummaryDocDict.get(eventId);
        if (Objects.nonNull(summaryDoc)) {
            logBill.setTraceId((String) summaryDoc.get("traceId"));

            String userId = (String) summaryDoc.get("userId");
            if (StringUtils.isNotEmpty(userId)) {
                // The summary's string user id is parsed to Long to match the keys of the user
                // cache.
                logBill.setUserDy(userCache.get(Long.parseLong(userId)));
            }
            logBill.setIp((String) summaryDoc.get("ip"));
            logBill.setOperateType((String) summaryDoc.get("operateType"));
            // An unknown form id falls back to the show name mapped for "biz_rule", and to null if
            // that key is also absent.
            logBill.setTransactionType(
                    metaEntityTransactionTypeMap.getOrDefault(summaryDoc.get(FIELD_FORMID), metaEntityTransactionTypeMap.get("biz_rule")));

            if (Objects.isNull(logBill.getUserDy())) {
                // 有可能summary 存在，用户信息缺失的情况，需要输出log，方便追查问题。
                LOG.info("audit_log_search_blank summary: {}", JacksonUtils.toJson(summaryDoc));
            }
        } else {
            LOG.info("audit_log_search_without_summary: eventID[{}], is involved into filter event ids: {}", eventId, eventIdSummaryDocDict.containsKey(eventId));
        }
        try {
            // A created value that does not parse leaves the operate time null instead of failing
            // the whole search.
            logBill.setOperateTime(ESDateUtils.parseUTCDate((String) x.get("created")));
        } catch (Exception e) {
            LOG.error("failed_to_parse_es_dat_formate: " + x.get("created"), e);
            logBill.setOperateTime(null);
        }
        // Only the entity lookup strips a prefix ending at the first underscore.
        logBill.setEntityDy(tolerateRetrieveMember(entityNumberIdMap, x.get(ENTITY), true));
        logBill.setAccountDy(tolerateRetrieveMember(accountNumberIdMap, x.get(ACCOUNT)));
        logBill.setScenarioDy(tolerateRetrieveMember(scenarioNumberIdMap, x.get(SCENARIO)));
        logBill.setYearDy(tolerateRetrieveMember(yearNumberIdMap, x.get(YEAR)));
        logBill.setPeriodDy(tolerateRetrieveMember(periodNumberIdMap, x.get(PERIOD)));
        logBill.setProcessDy(tolerateRetrieveMember(processNumberIdMap, x.get(PROCESS)));
        logBill.setCurrencyDy(tolerateRetrieveMember(currencyNumberIdMap, x.get(CURRENCY)));
        logBill.setAuditTrailDy(tolerateRetrieveMember(auditTrailNumberIdMap, x.get(AUDITTRIAL)));
        logBill.setChangeTypeDy(tolerateRetrieveMember(changeTypeNumberIdMap, x.get(CHANGETYPE)));
        logBill.setInternalCompanyDy(tolerateRetrieveMember(internalCompanyNumberIdMap, x.get(INTERNALCOMPANY)));
        logBill.setDataSortDy(tolerateRetrieveMember(dataSortNumberIdMap, x.get(DATASORT)));
        logBill.setMultiGAAPDy(tolerateRetrieveMember(multiGAAPNumberIdMap, x.get(MULTIGAAP)));
        logBill.setMyCompanyDy(tolerateRetrieveMember(myCompanyNumberIdMap, x.get(MYCOMPANY)));
        // A missing old or new value is shown as an empty string, and any other value through
        // String.valueOf.
        logBill.setOldValue(Objects.isNull(x.get("oldValue")) ? "" : String.valueOf(x.get("oldValue")));
        logBill.setNewValue(Objects.isNull(x.get("newValue")) ? "" : String.valueOf(x.get("newValue")));
        logBill.setTypeChange(((String) x.get("typeChange")));

        // 用一定累赘得方式处理 自定义维度, 目前只能用上6个
        if (custDimNums.size() > 0) {
            // Slot N uses the Nth custom dimension number both as the document field and as the
            // key of its member map; with two custom dimensions only C1 and C2 are set.
            String firstCustDimNum = custDimNums.get(0);
            logBill.setC1Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(firstCustDimNum), x.get(firstCustDimNum)));
        }
        if (custDimNums.size() > 1) {
            String secondCustDim = custDimNums.get(1);
            logBill.setC2Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(secondCustDim), x.get(secondCustDim)));
        }
        if (custDimNums.size() > 2) {
            String thirdCustDimNum = custDimNums.get(2);
            logBill.setC3Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(thirdCustDimNum), x.get(thirdCustDimNum)));
        }
        if (custDimNums.size() > 3) {
            String fourthCustDimNum = custDimNums.get(3);
            logBill.setC4Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(fourthCustDimNum), x.get(fourthCustDimNum)));
        }
        if (custDimNums.size() > 4) {
            String fifthCustDimNum = custDimNums.get(4);
            logBill.setC5Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(fifthCustDimNum), x.get(fifthCustDimNum)));
        }
        if (custDimNums.size() > 5) {
            String sixCustDimNum = custDimNums.get(5);
            logBill.setC6Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(sixCustDimNum), x.get(sixCustDimNum)));
        }

        // This is logged at info level for every single document.
        LOG.info("getAuditLogBillData cost time: " + (System.currentTimeMillis() - datagetTick2));
        return logBill;
    }

    /**
     * Parallel conversion: documents are cut into chunks of 100, each converted on the audit-log
     * thread pool. The caller blocks until every chunk finishes, and the bills are reassembled by
     * their original index. The first recorded error is rethrown.
     */
    private static List<AuditLogBill> getResultDataByThread(List<Map<String, Object>> dataDocs, boolean isShowAuditLogData,
            Map<String, Map<Object, DynamicObject>> customDimsionNumberIdMap, Map<Object, DynamicObject> userCache,
            Map<Object, DynamicObject> entityNumberIdMap, Map<Object, DynamicObject> accountNumberIdMap, Map<Object, DynamicObject> scenarioNumberIdMap,
            Map<Object, DynamicObject> scenarioNumberIdMap1, Map<Object, DynamicObject> yearNumberIdMap, Map<Object, DynamicObject> periodNumberIdMap,
            Map<Object, DynamicObject> processNumberIdMap, Map<Object, DynamicObject> currencyNumberIdMap, Map<Object, DynamicObject> auditTrailNumberIdMap,
            Map<Object, DynamicObject> changeTypeNumberIdMap, Map<Object, DynamicObject> internalCompanyNumberIdMap,
            Map<Object, DynamicObject> multiGAAPNumberIdMap, Map<Object, DynamicObject> myCompanyNumberIdMap, Map<Object, DynamicObject> dataSortNumberIdMap,
            Map<String, Map<String, Object>> eventIdSummaryDocDict, List<String> custDimNums) {
        long datagetTick2 = System.currentTimeMillis();
        List<AuditLogBill> result = new ArrayList<>();
        // Ceiling division by 100: 5,050 documents give 50 full chunks plus one of 50, so 51
        // chunks.
        int size = dataDocs.size() % SUBLIST > 0 ? (dataDocs.size() / SUBLIST) + 1 : dataDocs.size() / SUBLIST;
        // Keyed by original position so the order can be restored after threads finish in any
        // order.
        Map<Integer, AuditLogBill> dataMap = new ConcurrentHashMap<>(dataDocs.size());
        // The latch counts one per chunk; since each task counts down in finally, await returns
        // even when a chunk fails.
        CountDownLatch latch = new CountDownLatch(size);
        List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < size; i++) {
            // Chunk i holds documents i*100 to i*100+99, the last one possibly fewer.
            List<Map<String, Object>> tempList = dataDocs.stream().skip((long) SUBLIST * i).limit(SUBLIST).collect(Collectors.toList());
            List<Map<String, Object>> finalTempList = tempList;
            // Copied into an effectively final local for the lambda; it becomes the chunk's base
            // index.
            int start = i;
            ThreadPoolService.runAuditLogsAsyncThread(() -> {
                try {
                    getHandleDataDocs(start, finalTempList, dataMap, isShowAuditLogData, customDimsionNumberIdMap, userCache, entityNumberIdMap,
                            accountNumberIdMap, scenarioNumberIdMap, yearNumberIdMap, periodNumberIdMap, processNumberIdMap, currencyNumberIdMap,
                            auditTrailNumberIdMap, changeTypeNumberIdMap, internalCompanyNumberIdMap, multiGAAPNumberIdMap, myCompanyNumberIdMap,
                            dataSortNumberIdMap, eventIdSummaryDocDict, custDimNums);
                } catch (Exception e) {
                    // The error is recorded before rethrowing so the waiting thread can see it and
                    // report it.
                    errors.add(e);
                    throw new KDException(e, new ErrorCode("AuditLogESHelper", e.getMessage()));
                } finally {
                    latch.countDown();
                }

            });
        }
        try {
            // Once all chunks count down, the first recorded error is rethrown and any later ones
            // are dropped.
            latch.await();
            if (!errors.isEmpty()) {
                Exception err = errors.get(0);
                throw new KDException(err, new ErrorCode("AuditLogESHelper", err.getMessage()));
            }
            // Sorting by the integer key restores the input order of dataDocs.
            result = dataMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).collect(Collectors.toList());
        } catch (InterruptedException e) {
            throw new KDException(e, new ErrorCode("AuditLogESHelper", e.getMessage()));
        }

        LOG.info("getResultDataByThread cost time: " + (System.currentTimeMillis() - datagetTick2));

        return result;
    }

    /**
     * Converts one chunk, storing bill j of chunk start under start*100+j; item 7 of chunk 3 goes
     * under 307.
     */
    private static void getHandleDataDocs(int start, List<Map<String, Object>> dataDocs, Map<Integer, AuditLogBill> dataMap, boolean isShowAuditLogData,
            Map<String, Map<Object, DynamicObject>> customDimsionNumberIdMap, Map<Object, DynamicObject> userCache,
            Map<Object, DynamicObject> entityNumberIdMap, Map<Object, DynamicObject> accountNumberIdMap, Map<Object, DynamicObject> scenarioNumberIdMap,
            Map<Object, DynamicObject> yearNumberIdMap, Map<Object, DynamicObject> periodNumberIdMap, Map<Object, DynamicObject> processNumberIdMap,
            Map<Object, DynamicObject> currencyNumberIdMap, Map<Object, DynamicObject> auditTrailNumberIdMap,
            Map<Object, DynamicObject> changeTypeNumberIdMap, Map<Object, DynamicObject> internalCompanyNumberIdMap,
            Map<Object, DynamicObject> multiGAAPNumberIdMap, Map<Object, DynamicObject> myCompanyNumberIdMap, Map<Object, DynamicObject> dataSortNumberIdMap,
            Map<String, Map<String, Object>> eventIdSummaryDocDict, List<String> custDimNums) {
        long datagetTick2 = System.currentTimeMillis();
        for (int i = 0; i < dataDocs.size(); i++) {
            Map<String, Object> x = dataDocs.get(i);
            AuditLogBill logBill = getAuditLogBillData(x, isShowAuditLogData, customDimsionNumberIdMap, userCache, entityNumberIdMap, accountNumberIdMap,
                    scenarioNumberIdMap, scenarioNumberIdMap, yearNumberIdMap, periodNumberIdMap, processNumberIdMap, currencyNumberIdMap,
                    auditTrailNumberIdMap, changeTypeNumberIdMap, internalCompanyNumberIdMap, multiGAAPNumberIdMap, myCompanyNumberIdMap,
                    dataSortNumberIdMap, eventIdSummaryDocDict, custDimNums);
            dataMap.put((start * SUBLIST) + i, logBill);
        }
        LOG.info("getHandleDataDocs cost time: " + (System.currentTimeMillis() - datagetTick2));
    }

    /**
     * 为了兼容单据录入的脏数据，它们对应的member在bill中并不存在
     *
     * @param indexData
     * @param memberNumber
     * @return
     */
    private static DynamicObject tolerateRetrieveMember(Map<Object, DynamicObject> indexData, Object memberNumber) {
        // Lookup for dimensions other than entity, with no prefix stripping.
        return tolerateRetrieveMember(indexData, memberNumber, false);
    }

    private static DynamicObject tolerateRetrieveMember(Map<Object, DynamicObject> indexData, Object memberNumber, boolean isEntityDimension) {
        // A document without the dimension field gets no member at all.
        if (!Objects.nonNull(memberNumber)) {
            return null;
        }
        String finalMemberNumberStr = "";

        // 部分组织维度的number可能存在前缀
        if (isEntityDimension && Objects.nonNull(memberNumber) && memberNumber.toString().contains("_")) {
            String memberNumberStr = memberNumber.toString();
            finalMemberNumberStr = memberNumberStr.substring(memberNumberStr.indexOf("_") + 1);
        } else {
            finalMemberNumberStr = memberNumber.toString();
        }
        // Keys are the string numbers set in mapMemberNumberToID, so the number is looked up as a
        // string.
        DynamicObject dynamicObject = indexData.get(finalMemberNumberStr);
        if (ObjectUtils.isEmpty(dynamicObject)) {
            // A number with no loaded member gets a placeholder, and an empty map, as returned
            // when no document had the field, yields null without any write.
            dynamicObject = getNewDynamic(indexData, finalMemberNumberStr);
        }
        return dynamicObject;
    }

    /**
     * 对Name 缺失做处理
     *
     * @param indexData
     * @param memberNumber
     * @return
     */
    private static DynamicObject getNewDynamic(Map<Object, DynamicObject> indexData, Object memberNumber) {
        // The placeholder takes its type from an existing entry. With no loaded member there is
        // no type, and no member is returned.
        if (indexData.isEmpty()) {
            return null;
        }
        // Any loaded member serves as the type sample; all entries of one map come from the same
        // entity.
        DynamicObject sample = indexData.values().iterator().next();

        DynamicObject newDy = (DynamicObject) sample.getDynamicObjectType().createInstance();
        // The placeholder keeps the logged number and an empty name.
        newDy.set(NUMBER, memberNumber);
        newDy.set(NAME, StringUtils.EMPTY);
        // This writes into the map shared by every doc of the search. In the threaded path that
        // map is the concurrent map built by mapMemberNumberToID.
        indexData.put(memberNumber, newDy);
        // Later documents with the same number reuse this placeholder instead of creating another.
        return newDy;
    }

    /**
     * 按维度加载日志中出现的成员，返回 编码 -> 成员 的映射
     *
     * @param auditDataDocs
     * @param targetDimensionKey
     * @param modelId
     * @return
     */
    private static Map<Object, DynamicObject> mapMemberNumberToID(List<Map<String, Object>> auditDataDocs, String targetDimensionKey, long modelId) {
        // Loads the members of one dimension that the documents reference and returns them keyed
        // by number string. Standard dimensions read their own member tree, and anything else is
        // read as a custom dimension from the user-defined tree. The result is an immutable empty
        // map when no document has the field.
        boolean isCustomDimension = !dataMappingDimensionToMainEntityType.containsKey(targetDimensionKey);
        String mainEntity = isCustomDimension ? "bcm_userdefinedmembertree" : dataMappingDimensionToMainEntityType.get(targetDimensionKey);

        // Distinct member values of the field across all documents; documents without the field
        // are skipped.
        Set<Object> entityNumbers = auditDataDocs.stream().filter(x -> x.containsKey(targetDimensionKey)).map(x -> x.get(targetDimensionKey))
                .collect(Collectors.toSet());
        if (entityNumbers.isEmpty()) {
            return Collections.emptyMap();
        }
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", modelId);
        // With under 100 distinct numbers the load is restricted to them; at 100 or more every
        // member of the model in that tree is loaded and the map keeps them all.
        if (entityNumbers.size() < 100) { // 太多的话， 不传这个号码查
            memberFilters.add(NUMBER, "in", entityNumbers);
        }
        // Members of the shared storage type are left out of the load.
        memberFilters.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        if (isCustomDimension) {

            QFBuilder qf = new QFBuilder();
            // The custom dimension is found by number among the model's non-system dimensions, and
            // its id restricts the members to that dimension.
            qf.add("model", "=", modelId).add(NUMBER, "=", targetDimensionKey).add("issysdimension", "=", "0");
            DynamicObject customDimension = QueryServiceHelper.queryOne("bcm_dimension", "id", qf.toArray());

            memberFilters.add("dimension", "=", customDimension.getLong("id"));
        }
        // loadFromCache returns members keyed by id; they are re-keyed by number below.
        Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(mainEntity, "id,number,name", memberFilters.toArray());
        // A concurrent map, since the threaded conversion adds placeholders to it from several
        // threads.
        Map<Object, DynamicObject> memberBy = new ConcurrentHashMap<Object, DynamicObject>();
        List<DynamicObject> collect = members.entrySet().stream().map(x -> x.getValue()).collect(Collectors.toList());
        collect.stream().forEach(c -> {
            // If two loaded members share a number, the one put last stays.
            memberBy.put(c.getString("number"), c);
        });
        return memberBy;
    }

    /**
     * Rewrites each process number through PROCESS_NUMBER_CONVERT_MAP; null or empty input gives
     * an empty set, and two inputs mapping to the same value collapse into one.
     */
    private static Set<String> mapSpecialProcess(Set<String> processNumbers) {
        if (CollectionUtils.isEmpty(processNumbers)) {
            return Collections.emptySet();
        }
        return processNumbers.stream().map(x -> PROCESS_NUMBER_CONVERT_MAP.getOrDefault(x, x)).collect(Collectors.toSet());
    }

    /**
     * Single-value form of the rewrite, used per process when building special-currency groups.
     */
    private static String mapSpecialProcess(String processNumber) {
        return PROCESS_NUMBER_CONVERT_MAP.getOrDefault(processNumber, processNumber);
    }

}
