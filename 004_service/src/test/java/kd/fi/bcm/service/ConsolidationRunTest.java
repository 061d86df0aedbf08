/*
 * Tests that drive a consolidation run end to end against an in-memory host seeded from the JSON
 * fixture in DATA. The fixture holds the model, the dimensions, the entity tree, the period
 * settings, one merge-structure row and two cube cells. Each test calls Start.boot first, so every
 * test starts from a fresh copy of that fixture. After boot, a test starts a run through one of
 * four entry points: OrgBuilder with CslServiceDispatcher, CslMsServiceImpl directly, a
 * runConsolidate rule script, or CslServiceImpl. The tests then check the results through OLAP
 * reads of the cube and through row queries on merge control and merge progress.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.dispatch.CslServiceDispatcher;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * The consolidation run over the org tree: the dispatcher sends a merge organization through
 * the consolidation service (CslMsService), which sums its children's reported data into its own SRPT.
 */
class ConsolidationRunTest {

    /**
     * Builds one bcm_dimension row whose id is also its dseq, so the dimensions order by id:
     * dim(11, ...) gives id 11 and dseq 11. The tree argument names the member table the dimension
     * points at.
     */
    private static String dim(long id, String number, String shortNumber, String tree) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"shortnumber\":\"%s\",\"model\":1,\"membermodel\":\"%s\",\"issysdimension\":true,"
                + "\"dseq\":%d}", id, number, shortNumber, tree, id);
    }

    /**
     * Builds one cube cell fixed to account AR in FY2024, M_M01, MRpt and CNY, so only the entity,
     * the process and the value vary; cell("A", "Rpt", 100) puts 100 on A's reported data.
     */
    private static String cell(String entity, String process, int value) {
        return String.format("{\"Entity\":\"%s\",\"Account\":\"AR\",\"Process\":\"%s\",\"Year\":\"FY2024\",\"Period\":\"M_M01\","
                + "\"Scenario\":\"MRpt\",\"Currency\":\"CNY\",\"value\":%d}", entity, process, value);
    }

    /**
     * Builds one period-setting row with datastatus true, using scenario 43, year 41 and period
     * 42, the same ids that context and OrgBuilder.build use. The fixture gives such a row only to
     * G (21) and A (22).
     */
    private static String period(long id, long org) {
        return String.format("{\"id\":%d,\"model\":1,\"entity\":%d,\"scenario\":43,\"year\":41,\"period\":42,\"datastatus\":true}", id, org);
    }

    // G (CNY) has A (CNY), B (USD, left out of the sum) and C (CNY, not in the merge structure)
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[" + dim(11, "Entity", "E", "bcm_entitymembertree") + "," + dim(13, "Year", "FY", "bcm_fymembertree")
            + "," + dim(14, "Period", "P", "bcm_periodmembertree") + "," + dim(15, "Scenario", "S", "bcm_scenemembertree")
            + "," + dim(16, "Currency", "C", "bcm_currencymembertree") + "," + dim(17, "Process", "BP", "bcm_processmembertree")
            + "," + dim(18, "Account", "A", "bcm_accountmembertree") + "],"
            + "\"bcm_currencymembertree\":[{\"id\":61,\"number\":\"CNY\",\"model\":1,\"dimension\":16},"
            + "{\"id\":62,\"number\":\"USD\",\"model\":1,\"dimension\":16}],"
            + "\"bcm_entitymembertree\":["
            + "{\"id\":20,\"number\":\"Entity\",\"model\":1,\"dimension\":11,\"level\":1,\"longnumber\":\"Entity\"},"
            + "{\"id\":21,\"number\":\"G\",\"model\":1,\"dimension\":11,\"parent\":20,\"level\":2,\"currency\":61,\"longnumber\":\"Entity!G\"},"
            + "{\"id\":22,\"number\":\"A\",\"model\":1,\"dimension\":11,\"parent\":21,\"level\":3,\"isleaf\":true,\"currency\":61,\"longnumber\":\"Entity!G!A\"},"
            + "{\"id\":23,\"number\":\"B\",\"model\":1,\"dimension\":11,\"parent\":21,\"level\":3,\"isleaf\":true,\"currency\":62,\"aggoprt\":\"5\","
            + "\"longnumber\":\"Entity!G!B\"}],"
            + "\"bcm_fymembertree\":[{\"id\":41,\"number\":\"FY2024\",\"model\":1,\"dimension\":13}],"
            + "\"bcm_periodmembertree\":[{\"id\":42,\"number\":\"M_M01\",\"model\":1,\"dimension\":14}],"
            + "\"bcm_scenemembertree\":[{\"id\":43,\"number\":\"MRpt\",\"model\":1,\"dimension\":15}],"
            + "\"bcm_processmembertree\":[{\"id\":71,\"number\":\"Rpt\",\"model\":1,\"dimension\":17},"
            + "{\"id\":72,\"number\":\"SRPT\",\"model\":1,\"dimension\":17}],"
            + "\"bcm_accountmembertree\":[{\"id\":91,\"number\":\"AR\",\"model\":1,\"dimension\":18,\"isparticipmerge\":true}],"
            + "\"bcm_mergeprogressentity\":[{\"id\":900,\"fstatus\":\"1\"}],"
            + "\"bcm_periodsetting\":[" + period(101, 21) + "," + period(102, 22) + "],"
            + "\"bcm_mergestructinfo\":[{\"id\":81,\"model\":1,\"scenario\":43,\"year\":41,\"period\":42,\"orgpnumber\":\"G\",\"orgnumber\":\"B\","
            + "\"ismerge\":false}]},"
            + "\"cubes\":{\"M1\":{\"dimensions\":{\"Entity\":\"E\",\"Account\":\"A\",\"Process\":\"BP\",\"Year\":\"FY\",\"Period\":\"P\","
            + "\"Scenario\":\"S\",\"Currency\":\"C\"},\"cells\":[" + cell("A", "Rpt", 100) + "," + cell("B", "Rpt", 30) + "]}}}";

    /**
     * Builds the context of one run for model M1 and the given org in FY2024, M_M01 and MRpt. It
     * marks the run as a single calculation started from that org and ties it to progress record
     * 900 of the fixture, the record whose failedlog the template test reads.
     */
    private static ExecuteContext context(long orgId, String orgNumber) {
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(orgId, orgNumber), SimpleItem.newOne(41L, "FY2024"),
                SimpleItem.newOne(42L, "M_M01"), SimpleItem.newOne(43L, "MRpt"), false);
        ctx.setSingleCalc(true);
        ctx.setEntryCtx(true);
        ctx.setEntryOrgId(orgId);
        ctx.setProgressId(900L);
        return ctx;
    }

    /**
     * Sums up to one FMONEY value for an entity and process at AR and CNY, with no filter on year,
     * period or scenario, since the fixture has only one of each.
     */
    private static Object value(String entity, String process) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addFilter("Entity", entity);
        select.addFilter("Process", process);
        select.addFilter("Account", "AR");
        select.addFilter("Currency", "CNY");
        select.addMeasures("FMONEY");
        OlapConnection conn = OlapServiceHelper.getOlapConnection("M1");
        conn.Open();
        try {
            OlapDataReader reader = new OlapCommand(conn, select).executeReader();
            Object[] values = new Object[1];
            // No matching row yields null, which the tests take to mean that the run wrote nothing
            // to that cell.
            if (!reader.next()) {
                return null;
            }
            reader.getValues(values);
            return values[0];
        } finally {
            // Runs on every exit, including the early null return, so no connection stays open
            // between reads.
            conn.Close();
        }
    }

    /**
     * Reads the calculate status of the org's CNY merge-control row, or null when the org has
     * none; after a finished run the tests expect "C".
     */
    private static String calcStatus(long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_mergecontrol", "calculatestatus",
                new QFilter[] {new QFilter("entity", "=", orgId), new QFilter("currencynumber", "=", "CNY")});
        return row == null ? null : row.getString("calculatestatus");
    }

    @Test
    void aMergeOrganizationSumsTheChildrenItAggregates() {
        Start.boot(DATA);
        // the tree as the run sees it: G's children with their currencies, relation members and
        // merge settings; the node travels to the consolidation service as JSON
        OrgBuilder builder = OrgBuilder.build(1L, 43L, 41L, 42L);
        // The children are added in fixture order, so A is index 0 and B is index 1. C has no
        // entity row, so G gets only 2 children.
        OrgNode g = builder.genOrgNode(21L);
        builder.extendDirectChildren(g);
        assertEquals(2, g.getChildren().size());
        // B is rebuilt from its own JSON form, so the checks below see only what survives that
        // round trip.
        OrgNode b = OrgNode.cast2Self(g.getChildren().get(1).toString());
        // The relation member joins the parent and child numbers with an underscore. The
        // consolidation currency is G's CNY, while EC is B's own currency, id 62, which is USD.
        assertEquals("G_B", b.getRelaWithParent());
        assertEquals("CNY", b.getCslCurrency());
        assertEquals("USD", b.getEC());
        // The fixture's merge-structure row gives B ismerge false, and B's member row has aggoprt
        // "5"; both skip flags are expected set.
        assertTrue(b.isSkipMerge());
        assertTrue(b.isSkipAggOprt());

        // G's own run: its SRPT (and IRpt built from it) holds A's reported data; B is skipped
        new CslServiceDispatcher().dispatchService(context(21L, "G"));
        // compareTo ignores scale, so 100 and 100.00 both pass. The expected 100 is A's 100 alone;
        // B's 30 is not added.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(value("G", "SRPT").toString())));
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(value("G", "IRpt").toString())));
        assertNull(value("B", "SRPT"));

        // a company's own run leaves its calculation done
        new CslServiceDispatcher().dispatchService(context(22L, "A"));
        assertEquals("C", calcStatus(22L));
    }

    @Test
    void aTemplateMergeThatFailsIsReportedToItsRun() {
        Start.boot(DATA);
        OrgBuilder builder = OrgBuilder.build(1L, 43L, 41L, 42L);
        OrgNode g = builder.genOrgNode(21L);
        builder.extendDirectChildren(g);
        // G merged for template T1, sent with no temporary scope: the merge fails, and the run hears of it
        ExecuteContext ctx = context(21L, "G");
        // These two settings make this a template merge for T1. The call skips the dispatcher and
        // hands the context and G's node to the service as JSON strings.
        ctx.setFromRpt(true);
        ctx.setTemplateNumber("T1");
        assertThrows(BcmCslException.class, () -> new CslMsServiceImpl().executeService(ctx.toString(), g.toString()));
        // Record 900 is the one the context named through setProgressId; its failedlog must
        // mention G, and on failure the log itself is printed.
        String failed = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "failedlog", new QFilter[] {new QFilter("id", "=", 900L)})
                .getString("failedlog");
        assertTrue(failed != null && failed.contains("G"), failed);
    }

    @Test
    void aRuleScriptMergesTheWholeTreeBelowAnOrganizationThroughTheCslService() {
        Start.boot(DATA);
        // The engine evaluates the script against cube M1. Each scope member is given as
        // dimension@member, and calcAll is passed as an option.
        OlapConnection conn = new OlapConnection("M1");
        IOutline outline = Outline.create(conn);
        // runConsolidate sends the scope and switches to the microservice CslService: a one-key
        // merge of G and everything below it, with its own progress record
        new ComputingEngine(conn, outline).execute("runConsolidate(scope(\"Entity@G\", \"Year@FY2024\", \"Period@M_M01\","
                + " \"Scenario@MRpt\"), {calcAll: true});", new HashMap<>());
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(value("G", "SRPT").toString())));
        assertEquals("C", calcStatus(22L));
        // queryOne with id != 900 picks the progress row that the script's run created; the
        // fixture starts with record 900 alone.
        DynamicObject progress = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "tasktype,fstatus,orgid",
                new QFilter[] {new QFilter("id", "!=", 900L)});
        assertEquals("1", progress.getString("tasktype"));
        assertEquals("2", progress.getString("fstatus"));
        assertEquals(21L, progress.getLong("orgid"));
    }

    /**
     * The fixture is patched by plain text replacement. Record 900 becomes a running task on G for
     * the same scenario, year and period, owned by user 1002 and begun now, and a bos_user row and
     * an entity G2 (id 24) under the root are added. If DATA's text changes, a replace can
     * silently match nothing.
     */
    @Test
    void aSecondRunOverAnOrganizationBeingMergedIsStoppedNamingTheUser() {
        // user 1002 is merging G now: a run over G stops before it writes a progress record or a cell
        Start.boot(DATA.replace("{\"id\":900,\"fstatus\":\"1\"}", "{\"id\":900,\"fstatus\":\"1\",\"issueid\":1,\"scenarioid\":43,"
                + "\"yearid\":41,\"periodid\":42,\"orgid\":21,\"userid\":1002,\"tasktype\":\"1\",\"deletestatus\":0,\"begintime\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\"}],\"bos_user\":[{\"id\":1002,\"name\":\"Wang Fang\"}")
                .replace("],\"bcm_fymembertree\"", ",{\"id\":24,\"number\":\"G2\",\"model\":1,\"dimension\":11,\"parent\":20,\"level\":2,"
                        + "\"longnumber\":\"Entity!G2\"}],\"bcm_fymembertree\""));
        // The rule call takes JSON in which the model and each dimension member are given as p1 id
        // and p2 number pairs, here G in FY2024, M_M01 and MRpt, with calcAll set.
        KDBizException e = assertThrows(KDBizException.class, () -> new CslServiceImpl().cslCalculateFormBizrule("{\"model\":{\"p1\":1,"
                + "\"p2\":\"M1\"},\"dimensions\":{\"Entity\":{\"p1\":21,\"p2\":\"G\"},\"Year\":{\"p1\":41,\"p2\":\"FY2024\"},"
                + "\"Period\":{\"p1\":42,\"p2\":\"M_M01\"},\"Scenario\":{\"p1\":43,\"p2\":\"MRpt\"}},\"calcAll\":true}"));
        // The message must start with the running user's name from bos_user, followed by G's
        // number.
        assertTrue(e.getMessage().startsWith("Wang Fang正在执行“ G:"), e.getMessage());
        // Only record 900 remains, so the stopped run created no progress row of its own.
        assertEquals(1, QueryServiceHelper.query("bcm_mergeprogressentity", "id", null).size());
        assertNull(value("G", "SRPT"));
        // G2, whose long number starts with G's, is no part of G's run
        assertTrue(MergeProgressHelper.checkOnProcessing(1L, 24L, 43L, 41L, 42L).getMessageList().isEmpty());
    }
}
