/*
 * Runs data integration of scheme S1 against a host booted from DATA. Source rows of t_di_mid_src
 * that pass the member mappings are imported into t_di_900_1 under an execution record, the derive
 * rule adds rows, and a collect log is written. request() builds the target context and the E01/S1
 * pair that the dispatcher is given. imported() reads back one execution's rows as sorted text, so
 * the assertions compare plain strings. The second test calls the collect helper directly with a
 * status filter, and the third adds a service flow whose parameters are checked in the log. Each
 * test boots its own copy of DATA, altered by string replacements.
 */
package kd.fi.bcm.business.integration.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.servicehelper.DIIntegrateServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;

/**
 * Data integration - a request queued for the "di" queue, the scheme's member mappings turned
 * into conditions on the source, the source's middle table imported under the execution, the derive
 * rules applied, the execution recorded.
 */
class DataIntegrationTest {

    /** The consumer of the "di" queue. */
    static final String CONSUMER = "kd.fi.bcm.business.mq.consumer.MessageConsumerFacade";

    /**
     * The source rows are chosen so that only fid 1 and 2 pass the mappings; fid 3 (period 03),
     * fid 4 (ORG2) and fid 5 (year 2023) fall outside maps 3001 to 3003. The row already in the
     * target table has execution id 0. The other tests edit this text with String.replace, which
     * returns the text unchanged when a fragment does not match, so a change here can silently
     * void their setup.
     */
    private static final String DATA = """
        {"context":{"userId":"1001"},"entities":{
         "bcm_model":[{"id":1,"number":"M1","name":"M1"}],
         "bcm_dimension":[{"id":11,"number":"Entity","model":1,"dseq":1},{"id":13,"number":"Year","model":1,"dseq":3},
          {"id":14,"number":"Period","model":1,"dseq":4},{"id":15,"number":"Scenario","model":1,"dseq":5},{"id":16,"number":"Currency","model":1,"dseq":6}],
         "bcm_entitymembertree":[{"id":101,"number":"E01","model":1,"dimension":11}],
         "bcm_fymembertree":[{"id":301,"number":"FY2024","model":1,"dimension":13}],
         "bcm_periodmembertree":[{"id":401,"number":"M_M01","model":1,"dimension":14}],
         "bcm_scenemembertree":[{"id":501,"number":"Actual","model":1,"dimension":15}],
         "bcm_currencymembertree":[{"id":601,"number":"CNY","model":1,"dimension":16}],
         "bcm_isproduct":[{"id":801,"number":"DI_MID"},{"id":802,"number":"NG"}],
         "bcm_isscheme":[{"id":900,"number":"S1","model":1,"issrc":801,"istarg":802,"enable":true,"extendstable":"t_di_mid_src",
          "singlemetric":"amount","textfield":"remark"}],
         "bcm_isbaseentlist":[{"id":1001,"number":"org","scheme":900},{"id":1002,"number":"yr","scheme":900},
          {"id":1003,"number":"pd","scheme":900},{"id":1004,"number":"acct","scheme":900}],
         "bcm_isdimmap":[
          {"id":2001,"scheme":900,"mappedtype":"1","isdimmapsrcentry":[{"srcdimension":1001}],"isdimmaptargentry":[{"tagdimension":11}]},
          {"id":2002,"scheme":900,"mappedtype":"1","isdimmapsrcentry":[{"srcdimension":1002}],"isdimmaptargentry":[{"tagdimension":13}]},
          {"id":2003,"scheme":900,"mappedtype":"1","isdimmapsrcentry":[{"srcdimension":1003}],"isdimmaptargentry":[{"tagdimension":14}]}],
         "bcm_isgroupmap":[
          {"id":3001,"schemeid":900,"dimmapid":2001,"isgroupsrcmapentry":[{"srcdimension":1001,"srcmembnumber":"ORG1","scope":1}],
           "isgrouptargmapentry":[{"tardimension":11,"tarmembnumber":"E01"}]},
          {"id":3002,"schemeid":900,"dimmapid":2002,"isgroupsrcmapentry":[{"srcdimension":1002,"srcmembnumber":"2024","scope":1}],
           "isgrouptargmapentry":[{"tardimension":13,"tarmembnumber":"FY2024"}]},
          {"id":3003,"schemeid":900,"dimmapid":2003,"isgroupsrcmapentry":[{"srcdimension":1003,"srcmembnumber":"01","scope":2},
           {"srcdimension":1003,"srcmembnumber":"02","scope":2}],"isgrouptargmapentry":[{"tardimension":14,"tarmembnumber":"M_M01"}]}],
         "bcm_isderiverule":[{"scheme":900,"enable":true,"srcfield":"acct","srcmember":"1001","tarmember":"1001D","sequence":1}]},
        "tables":{
         "t_di_mid_src":[{"fid":1,"forg":"ORG1","fyr":"2024","fpd":"01","facct":"1001","famount":100.0,"fremark":"a"},
          {"fid":2,"forg":"ORG1","fyr":"2024","fpd":"02","facct":"1002","famount":50.0,"fremark":"b"},
          {"fid":3,"forg":"ORG1","fyr":"2024","fpd":"03","facct":"1001","famount":9.0,"fremark":"c"},
          {"fid":4,"forg":"ORG2","fyr":"2024","fpd":"01","facct":"1001","famount":7.0,"fremark":"d"},
          {"fid":5,"forg":"ORG1","fyr":"2023","fpd":"01","facct":"1001","famount":3.0,"fremark":"e"}],
         "t_di_900_1":[{"fid":9,"fexecuteid":0,"forg":"","fyr":"","fpd":"","facct":"","famount":0.5,"fremark":"","fdatafrom":"0"}]}}
        """;

    /**
     * The ids match DATA: scenario 501, year 301, period 401, currency 601, and the pair of entity
     * 101 with scheme 900.
     */
    private static IntegrateEntity request() {
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(1L, "M1");
        entity.setScene(501L, "Actual");
        entity.setYear(301L, "FY2024");
        entity.setPeriod(401L, "M_M01");
        entity.setCurrency(601L, "CNY");
        entity.addOrgSchemePair(101L, "E01", 900L, "S1");
        return entity;
    }

    /**
     * Rows are ordered by account and then by period and rendered as
     * org|period|account|amount|datafrom. Trailing zeros are stripped, so 100.0 reads as 100 and
     * 50.0 as 50.
     */
    private static List<String> imported(long executeId) {
        List<String> rows = new ArrayList<>();
        DataSet ds = DB.queryDataSet("test", DBRoute.of("bcm"),
                "select forg, fyr, fpd, facct, famount, fdatafrom from t_di_900_1 where fexecuteid = ? order by facct, fpd", new Object[] {executeId});
        while (ds.hasNext()) {
            Row r = ds.next();
            rows.add(r.getString("forg") + "|" + r.getString("fpd") + "|" + r.getString("facct") + "|"
                    + r.getBigDecimal("famount").stripTrailingZeros().toPlainString() + "|" + r.getString("fdatafrom"));
        }
        return rows;
    }

    @Test
    void sourceRowsOfTheMappedMembersAreImported() throws Exception {
        Start.boot(DATA);
        DIIntegrateDispatcher2.submitTaskDistribute(request(), false);
        // The query has no filter, so it reads whichever execution record exists; the assertions
        // rely on there being only one.
        DynamicObject record = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id,collectstatus", null);
        assertEquals(CollectStatusEnum.SUCCESS.getValue(), record.getInt("collectstatus"));
        // the organisation and year mapped, the periods 01 to 02 of the range; 1001 derived as 1001D
        assertEquals("[ORG1|01|1001|100|0, ORG1|01|1001D|100|1, ORG1|02|1002|50|0]", imported(record.getLong("id")).toString());
        String log = QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error", null).getString("error");
        // The error text is expected to start with a summary that counts 2 imported rows and 1
        // derived row, and it is passed as the failure message.
        assertTrue(log.startsWith("导入2条，拓展1条"), log);

        // run again: the execution's rows are replaced, not added to
        DIIntegrateDispatcher2.submitTaskDistribute(request(), false);
        // Querying by the first run's record id still gives three rows, not six.
        assertEquals(3, imported(record.getLong("id")).size());
    }

    @Test
    void collectRunsTheAssignedMappedPairsWhoseRecordsHaveTheStatusAsked() throws Exception {
        // S1 assigned to E01 and E02 (the root's descendants), its currency mapped by a target default only
        Start.boot(DATA.replace("\"bcm_entitymembertree\":[{\"id\":101,\"number\":\"E01\",\"model\":1,\"dimension\":11}]",
                        "\"bcm_entitymembertree\":[{\"id\":100,\"number\":\"Entity\",\"model\":1,\"dimension\":11,\"level\":1,\"longnumber\":\"Entity\"},"
                        + "{\"id\":101,\"number\":\"E01\",\"model\":1,\"dimension\":11,\"parent\":100,\"level\":2,\"isleaf\":true,\"longnumber\":\"Entity!E01\"},"
                        + "{\"id\":102,\"number\":\"E02\",\"model\":1,\"dimension\":11,\"parent\":100,\"level\":2,\"isleaf\":true,\"longnumber\":\"Entity!E02\"}],"
                        + "\"bcm_isschemeassignentity\":[{\"model\":1,\"scheme\":900,\"entity\":100,\"range\":40}]")
                .replace("\"dimension\":14}", "\"dimension\":14,\"effdate\":\"01月01日\",\"expdate\":\"01月31日\"}")
                .replace("\"dimension\":15}", "\"dimension\":15,\"sceneperiod\":[{\"fbasedataid\":401}]}")
                .replace("\"enable\":true,\"extendstable\"", "\"status\":\"1\",\"effectivedate\":\"2020-01-01\",\"enable\":true,\"extendstable\"")
                .replace("{\"tagdimension\":14}]}]", "{\"tagdimension\":14}]},{\"id\":2004,\"scheme\":900,\"mappedtype\":\"1\",\"isdimmapsrcentry\":"
                        + "[{\"srcdimension\":1004}],\"isdimmaptargentry\":[{\"tagdimension\":16,\"isdimmaptargdefval\":[{\"targetmemnum\":\"CNY\"}]}]}]"));
        // The last argument is the set of record statuses to run; here only status 0.
        Set<String> ready = new HashSet<>(Set.of("0"));
        DIIntegrateServiceHelper.doCollect(0L, 1L, List.of(101L, 102L), 501L, 301L, 401L, 601L, List.of(900L), ready);
        // only E01 has a member mapping of S1
        DynamicObject record = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id,org,collectstatus", null);
        assertEquals(101L, record.getLong("org"));
        assertEquals(CollectStatusEnum.SUCCESS.getValue(), record.getInt("collectstatus"));
        assertEquals(3, imported(record.getLong("id")).size());

        // a pair whose record is running is reported, not run again
        DB.execute(DBRoute.of("bcm"), "update t_bcm_isschemeexecuterec set fcollectstatus = 2", null);
        // The skipped pair is reported under unableRecord as scheme_entity:status, here 900_101:2.
        // The log count stays at 1, so the second call wrote no new collect log.
        assertEquals(List.of("900_101:2"), DIIntegrateServiceHelper.doCollect(0L, 1L, List.of(101L, 102L), 501L, 301L, 401L, 601L, List.of(900L), ready)
                .get("unableRecord"));
        assertEquals(1, QueryServiceHelper.query("bcm_isschemecollectlog", "id", null).size());
    }

    @Test
    void serviceFlowRunsWithTheSchemeParametersBeforeTheImport() throws Exception {
        // The replacements rename product DI_MID to DI, add service flow F1 (id 950), and give S1
        // three flow parameters at positions 2, 1 and 0 with defaults X, BT01 and Z.
        Start.boot(DATA.replace("\"DI_MID\"", "\"DI\"")
                .replace("\"bcm_isproduct\"", "\"isc_serviceflow\":[{\"id\":950,\"number\":\"F1\",\"name\":\"Flow 1\",\"enable\":true}],\"bcm_isproduct\"")
                .replace("\"enable\":true,\"extendstable\"", "\"enable\":true,\"serviceflow\":950,\"entryentity\":["
                        + "{\"flowparam\":2,\"paramname\":\"Entity\",\"defaultvalue\":\"X\"},{\"flowparam\":1,\"paramname\":\"book\",\"defaultvalue\":\"BT01\"},"
                        + "{\"flowparam\":0,\"paramname\":\"off\",\"defaultvalue\":\"Z\"}],\"extendstable\""));
        DIIntegrateDispatcher2.submitTaskDistribute(request(), false);
        DynamicObject record = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id,collectstatus", null);
        assertEquals(CollectStatusEnum.SUCCESS.getValue(), record.getInt("collectstatus"));
        assertEquals(3, imported(record.getLong("id")).size());
        // the flow got its parameters in order (the one of position 0 left out), Entity as the org mapping gives it
        String log = QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error", null).getString("error");
        // Inputs are ordered by position: book (1) with its default BT01, then Entity (2), where
        // ORG1 from the organisation mapping appears instead of the default X. The parameter at
        // position 0, default Z, is absent.
        assertTrue(log.contains("[{\"in\":[\"BT01\"]},{\"in\":[\"ORG1\"]}]"), log);
        assertTrue(log.contains("{number=F1, inputs=[{in=[BT01]}, {in=[ORG1]}]}"), log);
    }
}
