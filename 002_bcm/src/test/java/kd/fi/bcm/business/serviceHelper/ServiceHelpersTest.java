/*
 * Exercises several service helpers against a booted model M1. It covers cube reads through
 * DCQueryHelper, where an E-prefixed process and the EC currency are resolved for the org, and
 * member search and ancestor lookup over the entity tree. It also covers deleting report records
 * by status, and saving and reading back a user's selection. Each test boots its data first; the
 * second boots a variant with a stored selection and scene periods. Within a test the steps run in
 * order, and later asserts read what earlier saves wrote.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.UserSelectEntryModel;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.UserSelectEntryTypeEnum;

/** Cube query with member translation, member search, report records. */
class ServiceHelpersTest {

    /**
     * Entity tree All > P1 (USD) > E1, E2 (both CNY). Cube cells: E1's A1 at 100 under Period
     * LastPeriod, A2 at 50 with no period, and a USD A1 at 999 that an EC read for E1 must not
     * pick up. Report 71 belongs to E1 with status B and an open task; report 72 belongs to E2
     * with status D.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":100,\"number\":\"Entity\",\"model\":1,\"membermodel\":\"bcm_entitymembertree\",\"dseq\":1}],"
            + "\"bcm_currencymembertree\":[{\"id\":4001,\"number\":\"CNY\",\"model\":1,\"level\":1},{\"id\":4002,\"number\":\"USD\",\"model\":1,\"level\":1}],"
            + "\"bcm_entitymembertree\":["
            + "{\"id\":1000,\"number\":\"Entity\",\"name\":\"All\",\"model\":1,\"dimension\":100,\"level\":1,\"dseq\":1,\"longnumber\":\"Entity\"},"
            + "{\"id\":1001,\"number\":\"P1\",\"name\":\"Group one\",\"model\":1,\"dimension\":100,\"parent\":1000,\"level\":2,\"dseq\":1,\"longnumber\":\"Entity!P1\",\"currency\":4002},"
            + "{\"id\":1003,\"number\":\"E1\",\"name\":\"Shop one\",\"model\":1,\"dimension\":100,\"parent\":1001,\"level\":3,\"dseq\":1,\"isleaf\":true,\"longnumber\":\"Entity!P1!E1\",\"currency\":4001},"
            + "{\"id\":1004,\"number\":\"E2\",\"name\":\"Shop two\",\"model\":1,\"dimension\":100,\"parent\":1001,\"level\":3,\"dseq\":2,\"isleaf\":true,\"longnumber\":\"Entity!P1!E2\",\"currency\":4001}],"
            + "\"bcm_reportentity\":[{\"id\":71,\"model\":1,\"entity\":1003},{\"id\":72,\"model\":1,\"entity\":1004}],"
            + "\"bcm_reportlistentity\":[{\"report\":71,\"reportstatus\":\"B\",\"model\":1},{\"report\":72,\"reportstatus\":\"D\",\"model\":1}],"
            + "\"bcm_mytask\":[{\"report\":71,\"status\":\"B\"}]},"
            + "\"cubes\":{\"M1\":{\"cells\":["
            + "{\"Entity\":\"E1\",\"Process\":\"IRpt\",\"Currency\":\"CNY\",\"Account\":\"A1\",\"Period\":\"LastPeriod\",\"value\":100},"
            + "{\"Entity\":\"E1\",\"Process\":\"IRpt\",\"Currency\":\"CNY\",\"Account\":\"A2\",\"value\":50},"
            + "{\"Entity\":\"E1\",\"Process\":\"IRpt\",\"Currency\":\"USD\",\"Account\":\"A1\",\"value\":999}]}}}";

    /**
     * Cube reads, member search and report deletion share one boot of DATA.
     */
    @Test
    void cubeQueryTranslatesSearchFindsAndReportsAreRemoved() {
        Start.boot(DATA);
        // E-process and the EC currency are read as the plain process and the org's own currency
        SelectCommandInfo info = new SelectCommandInfo();
        info.setMeasures(Arrays.asList("FMONEY"));
        info.setDimensions(new java.util.ArrayList<>(Arrays.asList("Account")));
        info.addFilter("Entity", "E1");
        info.addFilter("Process", "EIRpt");
        info.addFilter("Currency", "EC");
        info.addFilter("Account", "A1", "A2");
        // Entity id 1003 is E1, whose currency is CNY, so EC is read as CNY and A1 comes back as
        // 100 rather than 999. With only Account on the rows, each result key is the account
        // number.
        Map<String, Object> values = DCQueryHelper.queryData(info, "M1", 1003L, null);
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(values.get("A1").toString())));
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(values.get("A2").toString())));

        // with the entity on the rows the caller's members are the keys
        SelectCommandInfo byOrg = new SelectCommandInfo();
        byOrg.setMeasures(Arrays.asList("FMONEY"));
        byOrg.setDimensions(new java.util.ArrayList<>(Arrays.asList("Entity", "Account")));
        byOrg.addFilter("Entity", "E1");
        byOrg.addFilter("Process", "EIRpt");
        byOrg.addFilter("Currency", "EC");
        byOrg.addFilter("Account", "A1");
        Map<String, Object> rowValues = DCQueryHelper.queryData(byOrg, "M1", 1003L, null);
        // With two row dimensions the key joins the members in row order with "|", so E1 and A1
        // give "E1|A1".
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(rowValues.get("E1|A1").toString())));
        // a LastPeriod filter without a period supplier is read as it is
        byOrg.addFilter("Period", "LastPeriod");
        // With null as the last argument, LastPeriod is taken as a plain member and matches the A1
        // cell stored under it, giving 100.
        Map<String, Object> lastPeriodValues = DCQueryHelper.queryData(byOrg, "M1", 1003L, null);
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(lastPeriodValues.get("E1|A1").toString())));

        // search: matches by number or name below the root, numbered in tree order; the ancestors of a node
        TreeMap<Integer, Long> found = SearchHelper.getSearchItemId("shop",
                QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent,dseq", new QFilter("model", "=", 1L).toArray()), 0L);
        // The TreeMap keys number the hits in tree order, so the values come out E1 then E2.
        assertEquals(Arrays.asList(1003L, 1004L), new java.util.ArrayList<>(found.values()));
        // Ancestors of 1003 in model 1 and dimension 100, nearest first: P1 (1001), then the root
        // 1000, as strings.
        assertEquals(Arrays.asList("1001", "1000"), SearchHelper.getOrgParentNodeList("1", "100", "1003", "bcm_entitymembertree"));

        // report records: a report in weaving is deleted with its task, a reported one is kept
        ReportRecordHelper.delReportRecord(71L);
        ReportRecordHelper.delReportRecord(72L);
        assertNull(QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter("id", "=", 71L).toArray()));
        assertEquals(72L, QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter("id", "=", 72L).toArray()).getLong("id"));
        // The task of report 71 goes with the report.
        assertNull(QueryServiceHelper.queryOne("bcm_mytask", "id", new QFilter("report", "=", 71L).toArray()));
    }

    /**
     * Saves over a stored selection, then saves per-user scene and period choices, then saves a
     * first selection for a user who has none.
     */
    @Test
    void userSelectionIsSavedOverTheStoredOneAndReadBack() {
        // The variant gives M1 status C and inserts, before bcm_mytask: a stored selection 9 of
        // user 1001 (config a=1, entries d1 of type 1 and t1 of type 2), periods 501 and 502,
        // scene 301 holding both periods and scene 302 holding none.
        Start.boot(DATA.replace("{\"id\":1,\"number\":\"M1\"}", "{\"id\":1,\"number\":\"M1\",\"status\":\"C\"}").replace("\"bcm_mytask\"",
                "\"bcm_userselect\":[{\"id\":9,\"model\":1,\"application\":\"1\",\"formid\":\" \",\"entity\":1003,\"modifier\":1001,"
                + "\"modifydate\":\"2024-01-01\",\"config\":\"{\\\"a\\\":1}\",\"userselectentry\":[{\"data\":\"d1\",\"type\":1},{\"data\":\"t1\",\"type\":2}]}],"
                + "\"bcm_periodmembertree\":[{\"id\":501,\"model\":1},{\"id\":502,\"model\":1}],\"bcm_scenemembertree\":["
                + "{\"id\":301,\"model\":1,\"sceneperiod\":[{\"fbasedataid\":501},{\"fbasedataid\":502}]},{\"id\":302,\"model\":1,\"sceneperiod\":[]}],"
                + "\"bcm_mytask\""));
        // Same user and application as stored selection 9, but with org 1004, config b=2 and a
        // single dimension entry d2.
        UserSelectModel selection = new UserSelectModel();
        selection.setModifier("1001");
        selection.setModel("1");
        selection.setOrg("1004");
        selection.setApplication(ApplicationTypeEnum.CM);
        selection.setConfig(Collections.singletonMap("b", 2));
        UserSelectEntryModel entry = new UserSelectEntryModel();
        entry.setData("d2");
        entry.setType(UserSelectEntryTypeEnum.DIMENSION);
        selection.setUserSelectEntryModel(Collections.singletonList(entry));
        UserSelectServiceHelper.saveUserSelect(selection);
        // the stored selection is updated: the new org, the config merged, the dimension entry replaced
        UserSelectModel read = UserSelectServiceHelper.getUserSelect("1001", UserSelectServiceHelper.defaultFileds + ",config", ApplicationTypeEnum.CM);
        // The config goes into a TreeMap so its keys print in order; a=1 from the stored record
        // next to b=2 from the save shows a merge, not a replace.
        assertEquals("1004|{a=1, b=2}", read.getOrg() + "|" + new TreeMap<>(read.getConfig()));
        // The query has no filter, so [d2, t1] covers every entry of every selection: d1 gave way
        // to d2, t1 of the other type stayed, and no extra record carries d2.
        assertEquals("[d2, t1]", QueryServiceHelper.query("bcm_userselect", "userselectentry.data", null).stream()
                .map(r -> r.getString("userselectentry.data")).sorted().collect(java.util.stream.Collectors.toList()).toString());

        // a period reads back while its scenario holds it, else as 0
        for (String[] s : new String[][]{{"1001", "301", "502"}, {"1002", "302", "501"}}) {
            UserSelectModel scenePeriod = new UserSelectModel();
            scenePeriod.setModifier(s[0]);
            scenePeriod.setModel("1");
            scenePeriod.setScene(s[1]);
            scenePeriod.setPeriod(s[2]);
            scenePeriod.setFormid(" ");
            scenePeriod.setApplication(ApplicationTypeEnum.CM);
            UserSelectServiceHelper.saveUserSelect(scenePeriod);
        }
        // Read back per user: 301 keeps period 502, while 302 holds no period and reads as 0.
        assertEquals("301/502 302/0", Stream.of("1001", "1002").map(user -> UserSelectServiceHelper.getUserSelectDynamicObject("1", user, "model,scenario,period", ApplicationTypeEnum.CM))
                .map(d -> d.getLong("scenario") + "/" + d.getLong("period")).collect(Collectors.joining(" ")));

        // a first selection with entries stores them on the new record
        selection.setModifier("1003");
        UserSelectServiceHelper.saveUserSelect(selection);
        // Entry d2 appears once, on the record of modifier 1003.
        assertEquals("[d2]", QueryServiceHelper.query("bcm_userselect", "userselectentry.data", new QFilter("modifier", "=", 1003L).toArray())
                .stream().map(r -> r.getString("userselectentry.data")).collect(Collectors.toList()).toString());
    }
}
