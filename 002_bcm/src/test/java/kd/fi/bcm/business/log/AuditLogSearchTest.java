/*
 * Starts a loopback HTTP server in place of the search cluster and points the audit-log client at
 * it through a system property. It then runs four searches, checking both the request bodies sent
 * and the rows built from canned hits. The handler records every _search call and answers from the
 * answers map, picking summary or data hits by the index path. Each search therefore sets its
 * answers first and clears the recorded requests before it. Seeded members, users and a
 * transaction-type setting let hit fields resolve into names. The server is stopped and the
 * property restored in a finally block.
 */
package kd.fi.bcm.business.log;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import host.Start;
import kd.fi.bcm.business.log.AuditLogESHelper.AuditLogQueryParam;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.AuditLogBill;
import kd.fi.bcm.common.auditlog.ESClient;

/**
 * Audit-log search against an Elasticsearch 7 node played by a loopback HTTP server: the
 * summary and data queries built from the arguments, and the rows made of the hits.
 */
class AuditLogSearchTest {

    /**
     * json turns \\' into \", so the config value stays a quoted JSON array inside the JSON text.
     * The adjust type lists form bcm_adjust, while biz_rule lists none and serves as the
     * catch-all. Two entity members share number E1, with storage types 1 and 3.
     */
    private static final String DATA = json("{'context':{'userId':'1001'},'entities':{"
            + "'bcm_model':[{'id':1,'number':'M1'}],"
            + "'bos_user':[{'id':1001,'number':'zhang','name':'Zhang'}],"
            + "'bcm_configsetting':[{'id':9,'number':'AuditLogTransactionType','config':"
            + "'[{\\'key\\':\\'adjust\\',\\'showName\\':\\'Adjustments\\',\\'metaEntities\\':[\\'bcm_adjust\\']},"
            + "{\\'key\\':\\'biz_rule\\',\\'showName\\':\\'Other\\',\\'metaEntities\\':[]}]'}],"
            + "'bcm_dimension':[{'id':50,'number':'C1','model':1,'issysdimension':false,'dseq':1}],"
            + "'bcm_entitymembertree':[{'id':101,'number':'E1','name':'Org one','model':1,'storagetype':'1'},"
            + "{'id':102,'number':'E1','name':'Shared','model':1,'storagetype':'3'}],"
            + "'bcm_currencymembertree':[{'id':401,'number':'CNY','name':'Yuan','model':1,'storagetype':'1'}],"
            + "'bcm_accountmembertree':[{'id':201,'number':'A1','name':'Cash','model':1,'storagetype':'1'}],"
            + "'bcm_userdefinedmembertree':[{'id':301,'number':'C1a','name':'Channel A','model':1,'dimension':50,'storagetype':'1'}]}}");

    /** Each _search request: path, query string, body. */
    private final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());
    /** Hits (id, _source) answered for the summary and the data indices. */
    private final Map<String, List<String[]>> answers = new HashMap<>();

    /**
     * Every single quote becomes a double quote, so no text built with this can contain a literal
     * apostrophe.
     */
    private static String json(String s) {
        return s.replace('\'', '"');
    }

    /**
     * Serves the root probe and every _search call while the server runs. It runs on the server's
     * thread rather than the test's, which is why requests is a synchronized list.
     */
    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String out;
        // The root path gets a node information document and is not recorded, so requests holds
        // only searches.
        if ("/".equals(path)) {
            out = json("{'name':'n1','cluster_name':'c','cluster_uuid':'u','version':{'number':'7.17.25','build_flavor':'default',"
                    + "'build_type':'tar','build_hash':'h','build_date':'2024-01-01T00:00:00.000Z','build_snapshot':false,"
                    + "'lucene_version':'8.11.3','minimum_wire_compatibility_version':'6.8.0',"
                    + "'minimum_index_compatibility_version':'6.0.0-beta1'},'tagline':'You Know, for Search'}");
        } else {
            // Stores path, query string and body; URL parameters such as ignore_unavailable stay
            // in the query string.
            requests.add(new String[]{path, ex.getRequestURI().getQuery(), body});
            // A path containing _summary_ gets the summary hits and any other path the data hits;
            // a key with no answer gives zero hits.
            List<String[]> hits = answers.getOrDefault(path.contains("_summary_") ? "summary" : "data", Collections.emptyList());
            StringBuilder sb = new StringBuilder();
            for (String[] h : hits) {
                // Hits are joined with commas, and each _source is passed through json as well.
                sb.append(sb.length() == 0 ? "" : ",").append(json("{'_index':'i','_type':'_doc','_id':'" + h[0] + "','_score':null,'_source':"))
                        .append(json(h[1])).append('}');
            }
            // The total equals the number of hits served, with relation eq, so the count is exact.
            out = json("{'took':1,'timed_out':false,'_shards':{'total':1,'successful':1,'skipped':0,'failed':0},"
                    + "'hits':{'total':{'value':" + hits.size() + ",'relation':'eq'},'max_score':null,'hits':[") + sb + "]}}";
        }
        byte[] bytes = out.getBytes(UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        // Content length is the byte count of the UTF-8 body, which differs from the character
        // count for non-ASCII text.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Set<String> set(String... values) {
        // LinkedHashSet keeps the values in the order given.
        return new LinkedHashSet<>(List.of(values));
    }

    private static Date utc(String text) {
        // Parses an ISO-8601 instant ending in Z into a Date.
        return Date.from(Instant.parse(text));
    }

    /** The clauses of one kind (must, filter, must_not) of the top bool query, as compact JSON. */
    private static String clauses(JsonNode body, String kind) {
        // The body carries a default boost inside each clause; it is stripped so the expected
        // strings can leave it out.
        return body.path("query").path("bool").path(kind).toString().replace(",\"boost\":1.0", "");
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchBuildsSummaryAndDataQueriesAndReadsTheHits() throws Exception {
        Start.boot(DATA);
        // Port 0 takes a free port, and the context at "/" receives every path.
        HttpServer es = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        es.createContext("/", this::answer);
        es.start();
        // setProperty returns the previous URL list, which the finally block restores.
        String before = System.setProperty(ESClient.URLS_PROPERTY, "http://" + es.getAddress().getHostString() + ":" + es.getAddress().getPort());
        ObjectMapper mapper = new ObjectMapper();
        try {
            // summaries first, then the data docs of their events; filters, sort and paging from the arguments
            answers.put("summary", List.of(
                    new String[]{"s1", "{'eventId':'ev1','userId':'1001','formId':'bcm_adjust','ip':'10.0.0.1','operateType':'save','traceId':'t1'}"},
                    new String[]{"s2", "{'eventId':'ev2','userId':'','formId':'bcm_unknown'}"}));
            answers.put("data", List.of(
                    new String[]{"d1", "{'eventId':'ev1','Entity':'E1','Account':'A1','C1':'C1a','created':'2024-05-03T08:00:00.000Z',"
                            + "'oldValue':1,'newValue':2.5,'typeChange':'edit'}"},
                    new String[]{"d2", "{'eventId':'ev2','Entity':'M1_E9','created':'2024-05-04T08:00:00Z','newValue':'3'}"}));
            // Model 1 and the two instants bound operateTime in the summary query and created in
            // the data query.
            AuditLogQueryParam.Builder b = new AuditLogQueryParam.Builder(1L, utc("2024-04-20T12:00:00Z"), utc("2024-05-10T12:00:00Z"));
            b.setUserId(1001L);
            b.setTransactionTag("adjust");
            b.setAccountDims(set("A1"));
            b.setProcessDims(set("ERpt", "Rpt"));
            b.addCustomDims("C1", set("C1a"));
            b.setIsSortByTimeAsc(true);
            // Page 1 with a page size of 2, flag false.
            Map<String, Object> result = AuditLogESHelper.search(1L, b.build(), 1, 2, false);

            assertEquals(2, requests.size());
            String[] summaryReq = requests.get(0);
            // The range spans two months, so two monthly indices are named, comma-joined, under
            // the lower-cased model number.
            assertEquals("/bcm_auditlog_summary_m1_202404,bcm_auditlog_summary_m1_202405/_search", summaryReq[0]);
            // ignore_unavailable lets a month with no index be skipped instead of failing the
            // search.
            assertTrue(summaryReq[1].contains("ignore_unavailable=true"), summaryReq[1]);
            JsonNode summary = mapper.readTree(summaryReq[2]);
            assertEquals(0, summary.path("from").asInt());
            assertEquals(2, summary.path("size").asInt());
            assertEquals("[{\"operateTime\":{\"order\":\"asc\"}}]", summary.path("sort").toString());
            // The bounds are written in UTC with milliseconds.
            assertEquals("2024-04-20T12:00:00.000Z", summary.path("query").path("bool").path("filter").get(0).path("range").path("operateTime").path("from").asText());
            assertEquals("2024-05-10T12:00:00.000Z", summary.path("query").path("bool").path("filter").get(0).path("range").path("operateTime").path("to").asText());
            // userId goes out as a number, and the adjust type contributes its one form,
            // bcm_adjust.
            assertEquals(json("[{'terms':{'userId':[1001]}},{'terms':{'formId':['bcm_adjust']}}]"), clauses(summary, "must"));

            String[] dataReq = requests.get(1);
            assertEquals("/bcm_auditlog_data_m1_202404,bcm_auditlog_data_m1_202405/_search", dataReq[0]);
            // The data indices cover the same two months, and the data query's first must clause
            // holds the event ids of both summary hits.
            JsonNode data = mapper.readTree(dataReq[2]);
            assertEquals("[{\"created\":{\"order\":\"asc\"}}]", data.path("sort").toString());
            assertEquals("2024-04-20T12:00:00.000Z", data.path("query").path("bool").path("filter").get(0).path("range").path("created").path("from").asText());
            // E-processes are asked under their counterpart
            assertEquals(json("[{'terms':{'eventId':['ev1','ev2']}},{'terms':{'Account':['A1']}},{'terms':{'Process':['Rpt']}},"
                    + "{'terms':{'C1':['C1a']}}]"), clauses(data, "must"));

            Page<AuditLogBill> page = (Page<AuditLogBill>) result.get("pageResult");
            // This message is the one given when the flag is false; the flagged search gives a
            // different one.
            assertEquals("请增加更精准的条件查询所需数据。", result.get("message"));
            // A total of 2 matches the two summary hits.
            assertEquals(2L, page.getTotal());
            assertEquals(2, page.getRecords().size());
            AuditLogBill r1 = page.getRecords().get(0);
            assertEquals("ev1", r1.getEventId());
            // Each row joins a summary to its data doc by eventId. The doc id comes from d1, while
            // trace id, ip and operation come from s1.
            assertEquals("d1", r1.getDataDocId());
            assertEquals("t1", r1.getTraceId());
            assertEquals("Zhang", r1.getUserDy().getString("name"));
            assertEquals("10.0.0.1", r1.getIp());
            assertEquals("save", r1.getOperateType());
            // Form bcm_adjust is listed under adjust, whose display name is Adjustments.
            assertEquals("Adjustments", r1.getTransactionType());
            // The operate time is taken from the data doc's created field.
            assertEquals(utc("2024-05-03T08:00:00Z"), r1.getOperateTime());
            // Of the two E1 members, the row resolves to the storage-type-1 one.
            assertEquals("Org one", r1.getEntityDy().getString("name"));
            assertEquals("Cash", r1.getAccountDy().getString("name"));
            // Field C1 resolves through the seeded custom dimension C1 to its member C1a.
            assertEquals("Channel A", r1.getC1Dy().getString("name"));
            // Numbers become strings: 1 gives "1" and 2.5 gives "2.5".
            assertEquals("1", r1.getOldValue());
            assertEquals("2.5", r1.getNewValue());
            assertEquals("edit", r1.getTypeChange());
            AuditLogBill r2 = page.getRecords().get(1);
            assertEquals("d2", r2.getDataDocId());
            // An empty userId gives no user.
            assertNull(r2.getUserDy());
            // an unconfigured form falls under the catch-all type; an unknown member keeps its number (prefix dropped)
            assertEquals("Other", r2.getTransactionType());
            // A created value without milliseconds parses the same way.
            assertEquals(utc("2024-05-04T08:00:00Z"), r2.getOperateTime());
            // Entity M1_E9 has no seeded member. The model number and underscore are removed,
            // giving number E9 with an empty name.
            assertEquals("E9", r2.getEntityDy().getString("number"));
            assertEquals("", r2.getEntityDy().getString("name"));
            // A missing Account gives null and a missing oldValue gives an empty string.
            assertNull(r2.getAccountDy());
            assertEquals("", r2.getOldValue());
            assertEquals("3", r2.getNewValue());

            // flag set: data docs first, then the summaries of their events; docs without a summary are dropped
            requests.clear();
            // Two data docs for two events, while the summary answer below covers only ev3.
            answers.put("data", List.of(new String[]{"d3", "{'eventId':'ev3','Entity':'E1','Currency':'CNY','created':'2024-05-05T08:00:00.000Z'}"},
                    new String[]{"d4", "{'eventId':'ev4','Entity':'E1','Currency':'CNY','created':'2024-05-06T08:00:00.000Z'}"}));
            answers.put("summary", List.<String[]>of(new String[]{"s3", "{'eventId':'ev3','userId':'1001','formId':'bcm_other'}"}));
            // The range stays within one month, so one index of each kind is searched.
            b = new AuditLogQueryParam.Builder(1L, utc("2024-05-02T12:00:00Z"), utc("2024-05-20T12:00:00Z"));
            b.setTransactionTag("biz_rule");
            b.setEntityDims(set("E1"));
            b.setCurrencyDims(set("CNY"));
            // Page 2 with a page size of 2, flag true.
            result = AuditLogESHelper.search(1L, b.build(), 2, 2, true);
            assertEquals(2, requests.size());
            // With one month in range, the data query names a single index.
            assertEquals("/bcm_auditlog_data_m1_202405/_search", requests.get(0)[0]);
            data = mapper.readTree(requests.get(0)[2]);
            // page 2 of 2 skips 2 and asks for 2 (pageSize)
            assertEquals(2, data.path("from").asInt());
            assertEquals(2, data.path("size").asInt());
            // No ascending sort was set, so created is sorted in descending order.
            assertEquals("[{\"created\":{\"order\":\"desc\"}}]", data.path("sort").toString());
            // The entity and currency filters go to the data query.
            assertEquals(json("[{'terms':{'Entity':['E1']}},{'terms':{'Currency':['CNY']}}]"), clauses(data, "must"));
            summary = mapper.readTree(requests.get(1)[2]);
            assertEquals("/bcm_auditlog_summary_m1_202405/_search", requests.get(1)[0]);
            // The summary query is limited to the events of both data docs.
            assertEquals(json("[{'terms':{'eventId':['ev3','ev4']}}]"), clauses(summary, "must"));
            // the catch-all type excludes the forms of the other types
            assertEquals(json("[{'terms':{'formId':['bcm_adjust']}}]"), clauses(summary, "must_not"));
            page = (Page<AuditLogBill>) result.get("pageResult");
            assertEquals("请设置更多条件查询需要的数据。", result.get("message"));
            // ev4 has no summary, so one row is left and the total is 1.
            assertEquals(1L, page.getTotal());
            assertEquals("d3", page.getRecords().get(0).getDataDocId());
            assertEquals("Other", page.getRecords().get(0).getTransactionType());
            // CNY resolves to Yuan, and form bcm_other falls under the catch-all type.
            assertEquals("Yuan", page.getRecords().get(0).getCurrencyDy().getString("name"));

            // no summary hits: an empty page and no data query
            requests.clear();
            answers.put("summary", List.of());
            // This four-argument overload returns the page itself; the builder sets no filters.
            page = AuditLogESHelper.search(1L, new AuditLogQueryParam.Builder(1L, utc("2024-05-02T12:00:00Z"), utc("2024-05-20T12:00:00Z")).build(), 1, 20);
            // Only the summary request is sent.
            assertEquals(1, requests.size());
            assertEquals(0L, page.getTotal());
            assertTrue(page.getRecords().isEmpty());

            // page 2 without flag: the summaries are paged, the data docs of their events are not skipped again
            requests.clear();
            answers.put("summary", List.<String[]>of(new String[]{"s3", "{'eventId':'ev3','userId':'1001','formId':'bcm_other'}"}));
            // Page 2 with a page size of 2, flag false.
            page = AuditLogESHelper.search(1L, new AuditLogQueryParam.Builder(1L, utc("2024-05-02T12:00:00Z"), utc("2024-05-20T12:00:00Z")).build(), 2, 2);
            assertEquals(2, requests.size());
            summary = mapper.readTree(requests.get(0)[2]);
            // Worked: (2 − 1) × 2 gives a summary offset of 2.
            assertEquals(2, summary.path("from").asInt());
            assertEquals(2, summary.path("size").asInt());
            // The data query is limited by event id and starts at 0.
            assertEquals(0, mapper.readTree(requests.get(1)[2]).path("from").asInt());
            // The total is 2 even though only one summary came back; the data answer still serves
            // two docs.
            assertEquals(2L, page.getTotal());
        } finally {
            // Stops the server with no delay.
            es.stop(0);
            // clearProperty is used when nothing was set before, because System.setProperty throws
            // on a null value.
            if (before == null) {
                System.clearProperty(ESClient.URLS_PROPERTY);
            } else {
                System.setProperty(ESClient.URLS_PROPERTY, before);
            }
        }
    }
}
