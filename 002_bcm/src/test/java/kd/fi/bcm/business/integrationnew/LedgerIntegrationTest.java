/*
 * Boots a ledger, a consolidation model and a scheme that maps one to the other. It pushes an
 * integration request onto the queue Type_Integration, then reads the cube cells, the run record
 * and the collect log that the run leaves. entity and request build the message, and cells reads
 * the cube back as sorted text so whole results compare as one string. String replacements on the
 * boot data give the variants: a period the ledger has not closed, reclassified balances, a scheme
 * without book type and formula mappings. After a reboot the cube holds none of the earlier run's
 * cells.
 */
package kd.fi.bcm.business.integrationnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;

/**
 * Ledger balances integrated into the cube - a request through the message queue, the
 * scheme's mappings, the ledger's balance service, the output to the cube and the run's log.
 */
class LedgerIntegrationTest {

    /** The consumer of the integration queue. */
    static final String CONSUMER = "kd.fi.bcm.business.mq.consumer.MessageConsumerFacade";

    /**
     * Single mappings turn ORG1 into E01, 202401 into M_M01, 2024 into FY2024 and CNY into CNY.
     * Combination 3001 sends BT01 account 1001's endlocal to A1001 with sign 1. Combination 3002
     * sends accounts matching 6% (scope 3) with FS|movement to A6001 with sign -1. The book's
     * current period 202402 lies past the integrated 202401, and the 202312 balance of 1001 (420)
     * is not the one taken.
     */
    private static final String DATA = """
        {"context":{"userId":"1001"},"entities":{
         "bcm_model":[{"id":1,"number":"M1","name":"M1"}],
         "bcm_dimension":[{"id":11,"number":"Entity","model":1,"dseq":1},{"id":12,"number":"Account","model":1,"dseq":2},
          {"id":13,"number":"Year","model":1,"dseq":3},{"id":14,"number":"Period","model":1,"dseq":4},
          {"id":15,"number":"Scenario","model":1,"dseq":5},{"id":16,"number":"Currency","model":1,"dseq":6}],
         "bcm_entitymembertree":[{"id":101,"number":"E01","model":1,"dimension":11}],
         "bcm_accountmembertree":[{"id":201,"number":"A1001","model":1,"dimension":12},{"id":202,"number":"A6001","model":1,"dimension":12}],
         "bcm_fymembertree":[{"id":301,"number":"FY2024","model":1,"dimension":13}],
         "bcm_periodmembertree":[{"id":401,"number":"M_M01","model":1,"dimension":14}],
         "bcm_scenemembertree":[{"id":501,"number":"Actual","model":1,"dimension":15}],
         "bcm_currencymembertree":[{"id":601,"number":"CNY","model":1,"dimension":16}],
         "bcm_isproduct":[{"id":801,"number":"NGACC"},{"id":802,"number":"NG"}],
         "bcm_isscheme":[{"id":900,"number":"S1","model":1,"issrc":801,"istarg":802,"enable":true}],
         "bcm_isbaseentlist":[{"id":1001,"number":"Entity","scheme":900},{"id":1002,"number":"AccountBookType","scheme":900},
          {"id":1003,"number":"AccountView","scheme":900},{"id":1004,"number":"Period","scheme":900},
          {"id":1005,"number":"Currency","scheme":900},{"id":1006,"number":"ChangeType","scheme":900}],
         "bcm_isdimmap":[
          {"id":2001,"scheme":900,"mappedtype":"1","sequence":1,"isdimmapsrcentry":[{"srcdimension":1001}],"isdimmaptargentry":[{"tagdimension":11}]},
          {"id":2002,"scheme":900,"mappedtype":"1","sequence":2,"isdimmapsrcentry":[{"srcdimension":1004}],"isdimmaptargentry":[{"tagdimension":14}]},
          {"id":2003,"scheme":900,"mappedtype":"1","sequence":3,"isdimmapsrcentry":[{"srcdimension":1004}],"isdimmaptargentry":[{"tagdimension":13}]},
          {"id":2004,"scheme":900,"mappedtype":"1","sequence":4,"isdimmapsrcentry":[{"srcdimension":1005}],"isdimmaptargentry":[{"tagdimension":16}]},
          {"id":2010,"scheme":900,"mappedtype":"2","sequence":5,
           "isdimmapsrcentry":[{"srcdimension":1002},{"srcdimension":1003},{"srcdimension":1006}],"isdimmaptargentry":[{"tagdimension":12}]}],
         "bcm_issinglemap":[
          {"schemeid":900,"dimmapid":2001,"scope":"1","targmembnumber":"E01","issinglemapentry":[{"srcdim":1001,"srcmemnumber":"ORG1"}]},
          {"schemeid":900,"dimmapid":2002,"scope":"1","targmembnumber":"M_M01","issinglemapentry":[{"srcdim":1004,"srcmemnumber":"202401"}]},
          {"schemeid":900,"dimmapid":2003,"scope":"1","targmembnumber":"FY2024","issinglemapentry":[{"srcdim":1004,"srcmemnumber":"2024"}]},
          {"schemeid":900,"dimmapid":2004,"scope":"1","targmembnumber":"CNY","issinglemapentry":[{"srcdim":1005,"srcmemnumber":"CNY"}]}],
         "bcm_isgroupmap":[
          {"id":3001,"schemeid":900,"dimmapid":2010,"order":1,"computeoprt":"1",
           "isgroupsrcmapentry":[{"srcdimension":1002,"srcmembnumber":"BT01","scope":1},{"srcdimension":1003,"srcmembnumber":"1001","scope":1},
            {"srcdimension":1006,"srcmembnumber":"endlocal","scope":1}],
           "isgrouptargmapentry":[{"tardimension":12,"tarmembnumber":"A1001"}]},
          {"id":3002,"schemeid":900,"dimmapid":2010,"order":2,"computeoprt":"-1",
           "isgroupsrcmapentry":[{"srcdimension":1002,"srcmembnumber":"BT01","scope":1},{"srcdimension":1003,"srcmembnumber":"6%","scope":3},
            {"srcdimension":1006,"srcmembnumber":"FS|movement","scope":1}],
           "isgrouptargmapentry":[{"tardimension":12,"tarmembnumber":"A6001"}]}],
         "bos_org":[{"id":7001,"number":"ORG1"}],
         "bd_accountbookstype":[{"id":7101,"number":"BT01"}],
         "bd_accounttable":[{"id":7201,"number":"AT01"}],
         "bd_periodtype":[{"id":7301,"number":"PT01"}],
         "bd_period":[{"id":7401,"number":"202401","periodtype":7301,"begindate":"2024-01-01","enddate":"2024-01-31"}],
         "gl_accountbook":[{"id":7501,"org":7001,"bookstype":7101,"accounttable":7201,"periodtype":7301,"curperiod":"202402"}],
         "bd_accountview":[{"id":7601,"number":"1001","dc":1,"accounttable":7201,"startdate":"2000-01-01","enddate":"2099-12-31"},
          {"id":7602,"number":"6001","dc":-1,"accounttable":7201,"startdate":"2000-01-01","enddate":"2099-12-31"},
          {"id":7603,"number":"6002","dc":-1,"accounttable":7201,"startdate":"2000-01-01","enddate":"2099-12-31"}],
         "gl_balance":[
          {"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","account":"1001","endlocal":500,"debitlocal":80,"creditlocal":0},
          {"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","account":"6001","endlocal":0,"debitlocal":30,"creditlocal":130},
          {"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","account":"6002","endlocal":0,"debitlocal":0,"creditlocal":20},
          {"org":"ORG1","booktype":"BT01","period":"202312","currency":"CNY","account":"1001","endlocal":420}]}}
        """;

    /**
     * Reads FMONEY over the six base dimensions plus any extra dimensions named. A TreeMap keeps
     * keys sorted so toString is stable, and stripTrailingZeros with toPlainString turns 500.00
     * into "500".
     */
    private static Map<String, String> cells(String... more) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.setMeasures(Arrays.asList("FMONEY"));
        // The list is copied into an ArrayList because the list from Arrays.asList is fixed in
        // size and the addAll below would throw on it.
        info.setDimensions(new ArrayList<>(Arrays.asList("Entity", "Account", "Year", "Period", "Scenario", "Currency")));
        info.getDimensions().addAll(Arrays.asList(more));
        Map<String, String> cells = new TreeMap<>();
        OlapServiceHelper.queryData(info, "M1").forEach((k, v) -> cells.put(k, new BigDecimal(v.toString()).stripTrailingZeros().toPlainString()));
        return cells;
    }

    /**
     * The run's target is model M1, scenario Actual, FY2024, M_M01 and CNY, each given as id and
     * number, with entity E01 paired to scheme S1.
     */
    private static IntegrateEntity entity() {
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(1L, "M1");
        entity.setScene(501L, "Actual");
        entity.setYear(301L, "FY2024");
        entity.setPeriod(401L, "M_M01");
        entity.setCurrency(601L, "CNY");
        entity.addOrgSchemePair(101L, "E01", 900L, "S1");
        return entity;
    }

    private static String request() {
        JSONObject message = new JSONObject();
        message.put("intEntity", entity().toJson());
        message.put("isEntryIntergate", false);
        return message.toJSONString();
    }

    @Test
    void ledgerBalancesGoToTheCube() throws Exception {
        Start.boot(DATA);
        // Delivers the request on Type_Integration; the assertions that follow read what this run
        // wrote.
        Start.run("mq", "Type_Integration", request());
        // 1001's closing balance; the movement of the 6-accounts (credit side): 6001 100, 6002 20, negated
        Map<String, String> cells = cells();
        // 6001 moves 130 - 30 = 100 on the credit side and 6002 moves 20, giving 120; sign -1
        // makes it -120, while A1001 takes 1001's closing 500.
        assertEquals("{E01|A1001|FY2024|M_M01|Actual|CNY=500, E01|A6001|FY2024|M_M01|Actual|CNY=-120}", cells.toString());
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_isschemeexecuterec", "collectstatus", null);
        assertEquals(CollectStatusEnum.SUCCESS.getValue(), records.get(0).getInt("collectstatus"));
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_isschemecollectlog", "error,step,org,scheme", null);
        // Even the successful run leaves exactly one collect log row.
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertTrue(log.getString("error").contains("2"), log.getString("error"));
        assertEquals("A", log.getString("step"));

        // the ledger has not closed the period: nothing is written, the run fails with the reason
        Start.boot(DATA.replace("\"curperiod\":\"202402\"", "\"curperiod\":\"202401\""));
        Start.run("mq", "Type_Integration", request());
        assertEquals("{}", cells().toString());
        assertEquals(CollectStatusEnum.FAIL.getValue(), QueryServiceHelper.query("bcm_isschemeexecuterec", "collectstatus", null).get(0).getInt("collectstatus"));
        String error = QueryServiceHelper.query("bcm_isschemecollectlog", "error", null).get(0).getString("error");
        // The reason names the ledger org, book type, year and a two-digit period.
        assertTrue(error.contains("Org=ORG1;BookType=BT01;Year=2024;Period=01"), error);
    }

    @Test
    void reclassifiedBalancesGoToTheCube() throws Exception {
        // a scheme over the ledger's reclassified balances (NGACC-C): the change type names the amount taken
        Start.boot(DATA.replace("\"number\":\"NGACC\"", "\"number\":\"NGACC-C\"").replace("FS|movement", "creditlocal"));
        Start.run("mq", "Type_Integration", request());
        assertEquals("{E01|A1001|FY2024|M_M01|Actual|CNY=500, E01|A6001|FY2024|M_M01|Actual|CNY=-150}", cells().toString());
        assertEquals(CollectStatusEnum.SUCCESS.getValue(), QueryServiceHelper.query("bcm_isschemeexecuterec", "collectstatus", null).get(0).getInt("collectstatus"));
    }

    @Test
    void reclassifiedBalancesOfASchemeWithoutBookTypeGoToTheCube() throws Exception {
        // the combination mappings name no book type: the org's account book is read whatever its type
        Start.boot(DATA.replace("\"number\":\"NGACC\"", "\"number\":\"NGACC-C\"").replace("FS|movement", "creditlocal")
                .replace("{\"srcdimension\":1002},", "").replace("{\"srcdimension\":1002,\"srcmembnumber\":\"BT01\",\"scope\":1},", ""));
        Start.run("mq", "Type_Integration", request());
        assertEquals("{E01|A1001|FY2024|M_M01|Actual|CNY=500, E01|A6001|FY2024|M_M01|Actual|CNY=-150}", cells().toString());
    }

    /**
     * Formula mappings (added to DATA's, one entity's rows a line): the ledger's own formulas, which it
     * registers as external formulas - a cash-flow formula floating over the ledger's customers, which
     * the scheme maps to intercompany members, a plain balance formula and, calculated in batch, a
     * balance formula floating over the customers.
     */
    private static final String FORMULAS = """
        "bcm_formularegister":[{"id":8,"cloudid":"fi","appid":"gl","service":"GLFormulaService","method":"getFormulaConfig","isenable":true}]
        "bcm_isbaseentlist":[{"id":1007,"number":"Customer","scheme":900}]
        "bcm_dimension":[{"id":17,"number":"InternalCompany","model":1,"dseq":7}]
        "bcm_icmembertree":[{"id":701,"number":"E02","model":1,"dimension":17},{"id":702,"number":"E03","model":1,"dimension":17}]
        "bcm_accountmembertree":[{"id":203,"number":"A2001","model":1,"dimension":12},{"id":204,"number":"A1122","model":1,"dimension":12}]
        "bcm_configsetting":[{"id":9,"number":"isopenbatchcal","config":"1","model":1}]
        "gl_balance":[{"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","account":"1122","assgrp":"{\\"Customer\\":\\"C1\\"}","debitlocal":100},{"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","account":"1122","assgrp":"{\\"Customer\\":\\"C1\\"}","debitlocal":25},{"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","account":"1122","assgrp":"{\\"Customer\\":\\"C2\\"}","debitlocal":40},{"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","account":"1122","assgrp":"{\\"Customer\\":\\"C3\\"}","debitlocal":7}]
        "gl_cashflow":[{"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","cfitem":"CF01","assgrp":"{\\"Customer\\":\\"C1\\"}","amount":10},{"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","cfitem":"CF01","assgrp":"{\\"Customer\\":\\"C3\\"}","amount":5},{"org":"ORG1","booktype":"BT01","period":"202401","currency":"CNY","cfitem":"CF02","assgrp":"{\\"Customer\\":\\"C2\\"}","amount":7}]
        "bcm_isdimmap":[{"id":2005,"scheme":900,"mappedtype":"1","sequence":6,"isdimmapsrcentry":[{"srcdimension":1007}],"isdimmaptargentry":[{"tagdimension":17}]}]
        "bcm_issinglemap":[{"schemeid":900,"dimmapid":2005,"scope":"1","targmembnumber":"E02","issinglemapentry":[{"srcdim":1007,"srcmemnumber":"C1"}]},{"schemeid":900,"dimmapid":2005,"scope":"1","targmembnumber":"E03","issinglemapentry":[{"srcdim":1007,"srcmemnumber":"C2"}]}]
        "bcm_isgroupmap":[{"id":3003,"schemeid":900,"dimmapid":2010,"order":3,"computeoprt":"1","formula":"ACCTCF(\\"\\",\\"BT01\\",\\"CF01|Customer|@\\",\\"amount\\",\\"\\",\\"\\",\\"CNY\\")","isgrouptargmapentry":[{"tardimension":12,"tarmembnumber":"A1001"}]},{"id":3004,"schemeid":900,"dimmapid":2010,"order":4,"computeoprt":"1","formula":"ACCT(\\"\\",\\"BT01\\",\\"6001\\",\\"creditlocal\\",\\"\\",\\"\\",\\"CNY\\")","isgrouptargmapentry":[{"tardimension":12,"tarmembnumber":"A2001"}]},{"id":3005,"schemeid":900,"dimmapid":2010,"order":5,"computeoprt":"1","formula":"ACCT(\\"\\",\\"BT01\\",\\"1122|Customer|@\\",\\"debitlocal\\",\\"\\",\\"\\",\\"CNY\\")","isgrouptargmapentry":[{"tardimension":12,"tarmembnumber":"A1122"}]}]
        """;

    @Test
    void ledgerFormulasGoToTheCube() throws Exception {
        String data = DATA;
        // The text block drops the common indentation, so after trim each line begins with its
        // quoted key. Its \\" sequences reach the JSON as \", which leaves assgrp as a string that
        // holds JSON.
        for (String line : FORMULAS.trim().split("\n")) {
            // The key runs up to and including the first '[', for example
            // "\"bcm_isbaseentlist\":[".
            String key = line.substring(0, line.indexOf('[') + 1);
            // The rows are what lies between that '[' and the line's last character, its closing
            // ']'.
            String rows = line.substring(key.length(), line.length() - 1);
            // If DATA already has the array, the new rows go first in it followed by a comma;
            // otherwise the whole line becomes a new entry right after "entities":{. Each line
            // must therefore end in ']' and hold at least one row.
            data = data.contains(key) ? data.replace(key, key + rows + ",") : data.replace("\"entities\":{", "\"entities\":{" + line + ",");
        }
        Start.boot(data);
        // Comes after boot so that the formula configuration is re-read against the merged data,
        // which includes bcm_formularegister.
        FormulaConfig.getInstance().redoReadConfig();
        Start.run("mq", "Type_Integration", request());
        // the ledger has CF01 cash flow for C1 (mapped to E02) and C3 (not mapped); C2's is another item's;
        // 6001's credit side goes to A2001; the balance mappings' cells have no intercompany member;
        // 1122's debit side per customer: C1 100 + 25 to E02, C2 40 to E03 (C3 is not mapped)
        assertEquals("{E01|A1001|FY2024|M_M01|Actual|CNY|E02=10, E01|A1001|FY2024|M_M01|Actual|CNY|null=500, "
                + "E01|A1122|FY2024|M_M01|Actual|CNY|E02=125, E01|A1122|FY2024|M_M01|Actual|CNY|E03=40, "
                + "E01|A2001|FY2024|M_M01|Actual|CNY|null=130, E01|A6001|FY2024|M_M01|Actual|CNY|null=-120}", cells("InternalCompany").toString());
        assertEquals(CollectStatusEnum.SUCCESS.getValue(), QueryServiceHelper.query("bcm_isschemeexecuterec", "collectstatus", null).get(0).getInt("collectstatus"));
    }
}
