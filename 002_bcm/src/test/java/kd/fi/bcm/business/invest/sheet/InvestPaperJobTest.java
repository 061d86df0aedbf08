/*
 * Seeds a model with two shareholding relations of one holder and the sheet template from the
 * formula test, assigned to organisation 1001. It also seeds an entry template that turns sheet
 * column G into a debit row and a credit row. One test runs the paper job and checks the single
 * paper and its computed cell. It then passes those papers to the entry job and sums the resulting
 * adjustment rows per entity and account. The other test seeds an elimination template instead and
 * calls the generate service directly for one relation. Job parameters are passed as
 * byte-serialized values, and each job reports back through its custom data map.
 */
package kd.fi.bcm.business.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import host.Start;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvTestData;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.taskjob.InvElimSpreadGenerateJobHandler;
import kd.fi.bcm.business.invest.taskjob.InvPaperGenerateJobHandler;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The elimination papers of a merge node generated from its investment sheet template (a
 * line for each relation, calculated), then the elimination entries generated from the papers
 * (a debit and a credit row of a line's amount), by the two scheduled tasks; and the entries an
 * elimination template gives each relation (its formulas calculated for the relation). The sheet formulas are
 * calculated by kd.fi.bcm.business.formula.calculate.inv.EspCalculate and
 * kd.fi.bcm.business.formula.calculate.ReferenceCalculate.
 */
class InvestPaperJobTest {

    /**
     * Called with a LinkedHashMap, so the template's keys keep their insertion order in the JSON.
     */
    private static String row(Map<String, Object> values) {
        return JSON.toJSONString(values);
    }

    /**
     * Builds a relation in scenario 7001, year 5001 and period 6001 under organisation 1001.
     * Equity and confirmed scale get the same percentage, and relation type number "1" matches the
     * seeded type.
     */
    private static String relation(int id, int holder, int investee, String scale) {
        return "{\"id\":" + id + ",\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"orgunit\":1001,\"shareholder\":" + holder
                + ",\"investeecompany\":" + investee + ",\"invrelatype\":\"1\",\"equvscale\":" + scale + ",\"confirmscale\":" + scale
                + ",\"minconfirmscale\":0,\"isdelete\":false}";
    }

    static String data() {
        Map<String, Object> template = new LinkedHashMap<>();
        template.put("id", 201);
        template.put("number", "S1");
        template.put("name", "S1");
        template.put("model", 1);
        template.put("group", 1201);
        template.put("versionnumber", 1);
        template.put("templatecatalog", 12);
        template.put("status", "1");
        template.put("spreadtype", "2");
        template.put("process", 3001);
        // The paper template carries the floating sheet from InvestSheetFormulaTest, serialized,
        // so both tests compute the same lines.
        template.put("data", JsonSerializerUtil.toJson(InvestSheetFormulaTest.template()));
        // Links the template to relation type 501 through a base-data entry.
        template.put("invrelationtype", Arrays.asList(JSON.parseObject("{\"fbasedataid\":501}")));
        // Relation 51 is 60 per cent of investee 1003 and relation 52 is 30 per cent of 1004, both
        // held by 8002. The layout places extension member Amount (9101) at column G. The entry
        // template debits account 2002 on the investee and credits 2001 on the holder, both by
        // member 9101.
        return InvTestData.model()
                .member("bcm_structofextend", 9101, "Amount", 100, null, "Amount", true, "")
                .add("bos_coderule", "{\"id\":37,\"billentity\":\"bcm_rptadjust\",\"prefix\":\"AJ\",\"serial\":0,\"seriallength\":4}")
                .add("bcm_invrelatype", "{\"id\":501,\"number\":\"1\",\"name\":\"direct\",\"model\":1,\"categorized\":\"1\"}")
                .add("bcm_invrelation", relation(51, 8002, 1003, "60"))
                .add("bcm_invrelation", relation(52, 8002, 1004, "30"))
                .add("bcm_papertemplatecatalog", "{\"id\":12,\"number\":\"InvElim\",\"model\":1,\"longnumber\":\"Root!InvElim\"}")
                .add("bcm_papertemplate", row(template))
                .add("bcm_tmplscenario", "{\"id\":24,\"model\":1,\"scenario\":7001,\"isexcept\":\"0\",\"groupid\":1201,\"type\":\"3\"}")
                .add("bcm_templateassignrecord", "{\"id\":34,\"model\":1,\"template\":201,\"entity\":1001,\"range\":\"1\",\"isexcept\":\"0\"}")
                .add("bcm_invsheetacclayout", "{\"id\":35,\"template\":201,\"extdimid\":9101,\"position\":\"G\"}")
                .add("bcm_invsheetttplentrys", "{\"id\":36,\"number\":\"S1001\",\"name\":\"equity elimination\",\"model\":1,\"scenario\":7001,"
                        + "\"sheettemplate\":201,\"journaltype\":\"1\",\"balancetype\":1,\"relationtype\":501,\"invelimtplentry\":["
                        + "{\"description\":\"debit\",\"account\":2002,\"entitycomb\":\"$INVESTORG\",\"ruleexpr\":\"9101\"},"
                        + "{\"description\":\"credit\",\"account\":2001,\"entitycomb\":\"$HOLDERORG\",\"ruleexprdept\":\"9101\"}]}")
                .json();
    }

    /**
     * Same relation type as data() but only relation 51, plus elimination template 61 assigned to
     * organisation 1001 in place of a sheet template.
     */
    static String eliminationTemplateData() {
        // Escaped twice, once for Java and once for the JSON string it is embedded in. The rule is
        // the relation's ESP value times 1000.
        String esp = "ESP(\\\"\\\",\\\"2\\\",\\\"\\\",\\\"\\\",\\\"\\\",\\\"\\\",\\\"\\\")*1000";
        return InvTestData.model()
                .add("bos_coderule", "{\"id\":37,\"billentity\":\"bcm_rptadjust\",\"prefix\":\"EL\",\"serial\":0,\"seriallength\":4}")
                .add("bcm_invrelatype", "{\"id\":501,\"number\":\"1\",\"name\":\"direct\",\"model\":1,\"categorized\":\"1\"}")
                .add("bcm_invrelation", relation(51, 8002, 1003, "60"))
                .add("bcm_invelimtemplatebase", "{\"id\":61,\"number\":\"E1\",\"billno\":\"E1\",\"name\":\"equity\",\"model\":1,"
                        + "\"invrelatypebase\":501,\"process\":3001,\"journaltype\":\"1\",\"balancetype\":1,\"linkcreatetype\":\"0\",\"invelimtplentry\":["
                        + "{\"description\":\"debit\",\"account\":2002,\"entitycomb\":\"$INVESTORG\",\"ruleexpr\":\"" + esp + "\"},"
                        + "{\"description\":\"credit\",\"account\":2001,\"entitycomb\":\"$HOLDERORG\",\"ruleexprdept\":\"" + esp + "\"}]}")
                .add("bcm_invelimtplassign", "{\"id\":62,\"model\":1,\"template\":61,\"entity\":1001,\"range\":\"10\",\"isexcept\":\"0\"}")
                .json();
    }

    @Test
    void generatesEntriesFromEliminationTemplates() {
        Start.boot(eliminationTemplateData());
        // p1 is the number of entries generated and p2 the message shown if that number is wrong;
        // the single relation gives 1.
        Pair<Integer, String> result = new InvElimGenerateService(1L, 7001L, 5001L, 6001L, 1001L, 0L, true).generate();
        assertEquals(1, result.p1, result.p2);
        Map<String, BigDecimal> amounts = new HashMap<>();
        // Keys are entity:account and values are debit minus credit; put is enough because each
        // key occurs once here.
        QueryServiceHelper.query("bcm_rptadjustdata", "entity.number entity,account.number account,debit,credit",
                new QFilter[]{new QFilter("adjust.template", "=", 61L)})
                .forEach(r -> amounts.put(r.getString("entity") + ":" + r.getString("account"), r.getBigDecimal("debit").subtract(r.getBigDecimal("credit"))));
        // Worked: the ESP call gives 60 when multiplied by 100 for the 60 per cent relation, so
        // ×1000 gives 600. That amount is debited to investee B on Equity and credited to holder A
        // on LTEI, which shows as −600.
        assertEquals(0, new BigDecimal("600").compareTo(amounts.get("B:Equity")), amounts.toString());
        assertEquals(0, new BigDecimal("-600").compareTo(amounts.get("A:LTEI")), amounts.toString());
        // an adjustment run (template type 2) takes no elimination template
        assertEquals(0, new InvElimGenerateService(1L, 7001L, 5001L, 6001L, 1001L, 0L, true).setElimTemplateType(2).generate().p1);
    }

    /**
     * Fixed dimensions model M1, scenario 7001, year 5001, period 6001 and organisation 1001, with
     * that organisation as the only entry in the org list. Each job gets its own copy.
     */
    private static FixedItem item() {
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(7001L, "MRpt"), SimpleItem.newOne(5001L, "FY2024"),
                SimpleItem.newOne(6001L, "M01"), SimpleItem.newOne(1001L, "Group"));
        item.setOrgList(Arrays.asList(SimpleItem.newOne(1001L, "Group")));
        return item;
    }

    @Test
    void generatesPapersThenEntries() {
        Start.boot(data());
        Map<String, Object> params = new HashMap<>();
        // Every parameter value is byte-serialized before it is put in the map passed to the job.
        params.put(InvPaperGenerateJobHandler.PARAM_FIXED_ITEM, ObjectSerialUtil.toByteSerialized(item()));
        // Empty sheets are not generated, and only template number S1 is requested.
        params.put(InvPaperGenerateJobHandler.IS_GENERATE_EMPTY_SHEET, ObjectSerialUtil.toByteSerialized(Boolean.FALSE));
        params.put(InvPaperGenerateJobHandler.TEMPLATES, ObjectSerialUtil.toByteSerialized(Sets.newHashSet("S1")));
        InvPaperGenerateJobHandler paperJob = new InvPaperGenerateJobHandler();
        paperJob.execute(RequestContext.get(), params);
        // SUCCESS must be Boolean TRUE; on failure the whole custom data map is printed.
        assertEquals(Boolean.TRUE, paperJob.getCustomData().get(InvPaperGenerateJobHandler.SUCCESS), String.valueOf(paperJob.getCustomData()));

        // Organisation 1001 gets one paper, which holds both relation lines.
        DynamicObject[] papers = BusinessDataServiceHelper.load("bcm_invlimsheetentity", "id", new QFilter[]{new QFilter("org", "=", 1001L)});
        assertEquals(1, papers.length);
        Sheet sheet = JsonSerializerUtil.toSpreadManager(papers[0].getString("data")).getBook().getSheet(0);
        assertEquals(2, sheet.getUserObject("inv_relation_count"));
        // Cell (2, 6) is G3, the second relation's line: F3 (7) times 2 gives 14.
        assertEquals(0, new BigDecimal("14").compareTo(new BigDecimal(sheet.getCell(2, 6).getValue().toString())));

        Map<String, Object> entryParams = new HashMap<>();
        entryParams.put(InvElimSpreadGenerateJobHandler.PARAM_FIXED_ITEM, ObjectSerialUtil.toByteSerialized(item()));
        // The loaded papers are passed as the sheet list, so the entry job works on what the paper
        // job saved.
        entryParams.put(InvElimSpreadGenerateJobHandler.SHEET_LIST, ObjectSerialUtil.toByteSerialized(Arrays.asList(papers)));
        InvElimSpreadGenerateJobHandler entryJob = new InvElimSpreadGenerateJobHandler();
        entryJob.execute(RequestContext.get(), entryParams);
        Map<String, Object> result = entryJob.getCustomData();
        // SUCCESS holds the ids of the templates handled, here only 201. DEAL_COUNT is 2, the same
        // as the paper's relation count.
        assertEquals(Sets.newHashSet(201L), result.get(InvElimSpreadGenerateJobHandler.SUCCESS), String.valueOf(result));
        assertEquals(2, result.get(InvElimSpreadGenerateJobHandler.DEAL_COUNT));

        List<DynamicObject> rows = QueryServiceHelper.query("bcm_rptadjustdata", "entity.number entity,account.number account,debit,credit",
                new QFilter[]{new QFilter("adjust.template", "=", 201L)});
        Map<String, BigDecimal> debits = new HashMap<>();
        // merge with add, because the holder's key occurs once per line and must be summed.
        rows.forEach(r -> debits.merge(r.getString("entity") + ":" + r.getString("account"), r.getBigDecimal("debit").subtract(r.getBigDecimal("credit")),
                BigDecimal::add));
        // Worked: each line's G value, 14, is debited to that line's investee on Equity, and B
        // (investee 1003) has one line, so 14. Holder A is credited on LTEI for both lines, 14 +
        // 14 = 28, which shows as −28.
        assertEquals(0, new BigDecimal("14").compareTo(debits.get("B:Equity")));
        assertEquals(0, new BigDecimal("-28").compareTo(debits.get("A:LTEI")));
        // the papers the entries were generated from count as handled
        assertEquals("2", QueryServiceHelper.queryOne("bcm_invlimsheetentity", "from", new QFilter[]{new QFilter("id", "=", papers[0].getLong("id"))})
                .getString("from"));
        // Two lines, each with a debit row and a credit row, give 4 rows.
        assertEquals(4, rows.size());
    }
}
