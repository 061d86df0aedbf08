/*
 * Boots model M1 with its dimensions, members, a template dispensed to organisation E1 and a
 * formula register. It stores a template sheet whose cell formulas read ledger, rate, member and
 * cube data, runs OrgDataCollectService, and checks the cube values, the report made and the
 * collection log. template() builds the sheet JSON and data() builds the boot data; each test
 * edits that data with string replace before booting. LedgerService answers the TBAL formula
 * through the register row that names its class. One test only reads template text back and
 * expects a cell value naming java.io.File to be refused.
 */
package kd.fi.bcm.spread.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Start;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/** Single-org data collection - a template's cell formula calculated and saved for the organisation. */
class OrgDataCollectTest {

    /**
     * Builds a one-sheet book with a single data cell, B2 (row 1, column 1), bound to account A1
     * (id 5001, as in the account tree) and holding the given formula. Returns it as JSON, in the
     * form stored in a template's data field.
     */
    private static String template(String formula) {
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().addSheet("Sheet1");
        sheet.putUserObject("dataunit", 0);
        Cell cell = sheet.getCell(1, 1, true);
        cell.setMdDataDomain(true);
        cell.setUserObject(Cell.KEY_CELL_ID, 7);
        cell.setUserObject(Cell.KEY_MEMBER, new ArrayList<>(Arrays.asList(
                new DimMember(5001L, "Cash", "A1", new Dimension("Account", "Account", "Account")))));
        cell.setFormula(formula);
        return JsonSerializerUtil.toJson(sm);
    }

    /**
     * E1 (id 1003) is a leaf entity whose currency, 4001, is CNY; template 11 is dispensed to E1;
     * the register row points its classpath at LedgerService. Tests edit this text with replace,
     * so the exact substrings they search for, such as "currency":4001}] and }]}}, must stay in
     * it.
     */
    private static String data() {
        return "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
                + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
                + "\"bcm_dimension\":["
                + "{\"id\":100,\"number\":\"Entity\",\"shortnumber\":\"E\",\"model\":1,\"membermodel\":\"bcm_entitymembertree\",\"dseq\":1},"
                + "{\"id\":101,\"number\":\"Account\",\"shortnumber\":\"A\",\"model\":1,\"membermodel\":\"bcm_accountmembertree\",\"dseq\":2},"
                + "{\"id\":102,\"number\":\"Year\",\"shortnumber\":\"FY\",\"model\":1,\"membermodel\":\"bcm_fymembertree\",\"dseq\":3},"
                + "{\"id\":103,\"number\":\"Period\",\"shortnumber\":\"P\",\"model\":1,\"membermodel\":\"bcm_periodmembertree\",\"dseq\":4},"
                + "{\"id\":104,\"number\":\"Scenario\",\"shortnumber\":\"S\",\"model\":1,\"membermodel\":\"bcm_scenemembertree\",\"dseq\":5},"
                + "{\"id\":105,\"number\":\"Currency\",\"shortnumber\":\"C\",\"model\":1,\"membermodel\":\"bcm_currencymembertree\",\"dseq\":6},"
                + "{\"id\":106,\"number\":\"Process\",\"shortnumber\":\"BP\",\"model\":1,\"membermodel\":\"bcm_processmembertree\",\"dseq\":7}],"
                + "\"bcm_entitymembertree\":[{\"id\":1000,\"number\":\"Entity\",\"model\":1,\"dimension\":100,\"level\":1,\"longnumber\":\"Entity\"},"
                + "{\"id\":1003,\"number\":\"E1\",\"model\":1,\"dimension\":100,\"parent\":1000,\"level\":2,\"isleaf\":true,\"longnumber\":\"Entity!E1\",\"currency\":4001}],"
                + "\"bcm_accountmembertree\":[{\"id\":5001,\"number\":\"A1\",\"name\":\"Cash\",\"model\":1,\"dimension\":101,\"level\":1,\"isleaf\":true}],"
                + "\"bcm_fymembertree\":[{\"id\":3001,\"number\":\"FY2023\",\"model\":1,\"dimension\":102,\"level\":1}],"
                + "\"bcm_periodmembertree\":[{\"id\":2001,\"number\":\"M_M01\",\"model\":1,\"dimension\":103,\"level\":1,\"dseq\":1,"
                + "\"effmonth\":1,\"effday\":1,\"expmonth\":1,\"expday\":31}],"
                + "\"bcm_scenemembertree\":[{\"id\":6001,\"number\":\"S1\",\"model\":1,\"dimension\":104,\"level\":1}],"
                + "\"bcm_currencymembertree\":[{\"id\":4001,\"number\":\"CNY\",\"model\":1,\"dimension\":105,\"level\":1}],"
                + "\"bcm_processmembertree\":[{\"id\":7001,\"number\":\"IRpt\",\"model\":1,\"dimension\":106,\"level\":1}],"
                + "\"bcm_templateentity\":[{\"id\":11,\"number\":\"BS\",\"model\":1,\"templatetype\":\"0\",\"group\":11,\"versionnumber\":1,"
                + "\"status\":\"1\",\"usage\":\"1\",\"savebydim\":true}],"
                + "\"bcm_templatedispense\":[{\"model\":1,\"template\":11,\"org\":1003}],"
                + "\"bcm_formularegister\":[{\"id\":7,\"cloudid\":\"fi\",\"appid\":\"tgl\",\"service\":\"LedgerService\","
                + "\"method\":\"getFormulaConfig\",\"classpath\":\"" + LedgerService.class.getName() + "\",\"isenable\":true}]}}";
    }

    /** A ledger's formula service: TBAL(account) gives the account's balance. */
    public static class LedgerService {

        /**
         * Returns the register config: one catalog, tgl, whose service calls go to calc (or
         * batchCalc for batches), and one batch-capable formula, TBAL, with a single account
         * parameter.
         */
        public String getFormulaConfig() {
            JSONObject catalog = new JSONObject();
            catalog.put("catalogs", JSON.parseArray("[{\"name\":\"Ledger\",\"number\":\"tgl\"}]"));
            catalog.put("mservice", JSON.parseObject("{\"cloudId\":\"fi\",\"appId\":\"tgl\",\"service\":\"LedgerService\","
                    + "\"method\":\"calc\",\"batchMethod\":\"batchCalc\"}"));
            JSONObject config = new JSONObject();
            config.put("formula_catalog_list", catalog.toJSONString());
            config.put("formula_def_list", "[{\"number\":\"TBAL\",\"name\":\"Balance\",\"catalog\":\"tgl\","
                    + "\"isSupportedBatch\":true,\"param\":[{\"number\":\"account\",\"name\":\"Account\"}]}]");
            return config.toJSONString();
        }

        /**
         * Reads the param object, which maps each formula code to its argument array, and answers
         * one row {id, v} per code. v is 100.5 when the first argument is "1001" and null
         * otherwise; for example {"param":{"c1":["1001"]}} gives [{"id":"c1","v":100.5}].
         */
        public String batchCalc(String json) {
            JSONObject params = JSON.parseObject(json).getJSONObject("param");
            List<Map<String, Object>> answer = new ArrayList<>();
            for (String code : params.keySet()) {
                Map<String, Object> row = new HashMap<>();
                row.put("id", code);
                row.put("v", "1001".equals(params.getJSONArray(code).getString(0)) ? new BigDecimal("100.5") : null);
                answer.add(row);
            }
            return JSON.toJSONString(answer);
        }
    }

    @Test
    void templateFormulaIsCollectedIntoTheCube() {
        Start.boot(data());
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(11L, "bcm_templateentity");
        // The formula gives 100.5 from batchCalc times 2, so 201 is expected in the cube.
        tpl.set("data", template("=TBAL(\"1001\")*2"));
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        // Re-reads the formula register from the booted rows, so TBAL and its catalog are known
        // before collection runs.
        FormulaConfig.getInstance().redoReadConfig();
        OrgDCContext ctx = new OrgDCContext(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(6001L, "S1"),
                SimpleItem.newOne(3001L, "FY2023"), SimpleItem.newOne(2001L, "M_M01"), SimpleItem.newOne(1003L, "E1"));
        new OrgDataCollectService(ctx).excute();
        // Joins every logged error, so an empty string means either no log rows or only empty
        // errors.
        String errors = QueryServiceHelper.query("bcm_datacollectlog", "error", null).stream()
                .map(r -> r.getString("error")).collect(Collectors.joining("; "));
        assertEquals("", errors);
        // One account cell, A1, was collected.
        assertEquals(1, ctx.getSuccessacctSum());
        // the value is saved for the organisation in its own currency under the input process
        SelectCommandInfo info = new SelectCommandInfo();
        info.setMeasures(Arrays.asList("FMONEY"));
        info.setDimensions(new ArrayList<>(Arrays.asList("Account")));
        info.addFilter("Entity", "E1");
        // CNY because E1's currency is member 4001; IRpt is the process the value is saved under.
        info.addFilter("Currency", "CNY");
        info.addFilter("Process", "IRpt");
        info.addFilter("Year", "FY2023");
        info.addFilter("Period", "M_M01");
        info.addFilter("Scenario", "S1");
        info.addFilter("Account", "A1");
        // Results are keyed by account number. The check uses compareTo, so scale does not matter
        // and 201.0 equals 201.
        Object value = OlapServiceHelper.queryData(info, "M1").get("A1");
        assertEquals(0, new BigDecimal("201").compareTo(new BigDecimal(String.valueOf(value))));
        // the report of the template for the organisation is made
        assertEquals(1, QueryServiceHelper.query("bcm_reportentity", "id",
                new QFilter[] {new QFilter("template", "=", 11L), new QFilter("entity", "=", 1003L)}).size());
    }

    /** A template text reads back; one whose cell value names a class outside the allowed ones is refused. */
    @Test
    void aTemplateTextNamingAnotherClassIsNotRead() {
        String text = template("=1");
        assertEquals("=1", JsonSerializerUtil.toSpreadManager(text).getBook().getSheet(0).getCell(1, 1).getFormula());
        // The replace only takes effect if the serialized text holds a null value entry. The array
        // form names a class and its argument, and reading it must throw.
        String other = text.replace("\"value\":null", "\"value\":[\"java.io.File\",\"report.txt\"]");
        assertThrows(UncheckedIOException.class, () -> JsonSerializerUtil.toSpreadManager(other));
    }

    @Test
    void ledgerBalanceWithoutBookTypeTakesTheBookTypeOfTheOrganisation() {
        // Gives E1 entity part 81, whose book type 72 is BT02, and adds two balances of account
        // 1001 for E1 in period 202301: 500 under BT01 and 70 under BT02. Also adds a register row
        // for GLFormulaService, ahead of the ledger row.
        Start.boot(data().replace("\"currency\":4001}]", "\"currency\":4001,\"entitypart\":81}]").replace("\"bcm_formularegister\":[",
                "\"bd_accountbookstype\":[{\"id\":71,\"number\":\"BT01\"},{\"id\":72,\"number\":\"BT02\"}],"
                + "\"bcm_entitypart\":[{\"id\":81,\"accounttype\":72}],\"gl_balance\":["
                + "{\"org\":\"E1\",\"booktype\":\"BT01\",\"period\":\"202301\",\"account\":\"1001\",\"endlocal\":500},"
                + "{\"org\":\"E1\",\"booktype\":\"BT02\",\"period\":\"202301\",\"account\":\"1001\",\"endlocal\":70}],"
                + "\"bcm_formularegister\":[{\"id\":8,\"cloudid\":\"fi\",\"appid\":\"gl\",\"service\":\"GLFormulaService\",\"method\":\"getFormulaConfig\",\"isenable\":true},"));
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(11L, "bcm_templateentity");
        // ACCT with an empty book type, account 1001 and the endlocal field; every other argument
        // is empty.
        tpl.set("data", template("=ACCT(\"\",\"\",\"1001\",\"endlocal\",\"\",\"\",\"\")"));
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        FormulaConfig.getInstance().redoReadConfig();
        new OrgDataCollectService(new OrgDCContext(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(6001L, "S1"),
                SimpleItem.newOne(3001L, "FY2023"), SimpleItem.newOne(2001L, "M_M01"), SimpleItem.newOne(1003L, "E1"))).excute();
        // the empty book type is the organisation's (BT02), so the balance of BT01 is not added
        SelectCommandInfo info = new SelectCommandInfo();
        info.setMeasures(Arrays.asList("FMONEY"));
        info.setDimensions(new ArrayList<>(Arrays.asList("Account")));
        info.addFilter("Entity", "E1");
        // Only the Entity filter is set, and the single stored A1 value must be 70.
        assertEquals(0, new BigDecimal("70").compareTo(new BigDecimal(String.valueOf(OlapServiceHelper.queryData(info, "M1").get("A1")))));
    }

    /** ExcRate, GetDimAttr, Period and Ref in template cells, read from the organisation's rates, members and cube. */
    @Test
    void reportFormulasTakeTheOrganisationsRatesMembersPeriodsAndValues() {
        // Adds RATES, an exchange-rate entity, and gives account A1 the simple name Csh and a data
        // type. Also adds two cube cells: rate 7.1 for ClosingRate under process USD in FY2023,
        // and 300 for E1/A1 in FY2022.
        Start.boot(data().replace("\"currency\":4001}]", "\"currency\":4001},{\"id\":1009,\"number\":\"RATES\",\"model\":1,"
                + "\"dimension\":100,\"parent\":1000,\"level\":2,\"isleaf\":true,\"isexchangerate\":true}]")
                .replace("\"name\":\"Cash\",", "\"name\":\"Cash\",\"simplename\":\"Csh\",\"datatype\":\"3\",")
                .replace("}]}}", "}]},\"cubes\":{\"M1\":["
                + "{\"Entity\":\"RATES\",\"Account\":\"ClosingRate\",\"Process\":\"USD\",\"Currency\":\"CNY\",\"Year\":\"FY2023\",\"Period\":\"M_M01\",\"Scenario\":\"S1\",\"value\":7.1},"
                + "{\"Entity\":\"E1\",\"Account\":\"A1\",\"Process\":\"IRpt\",\"Currency\":\"CNY\",\"Year\":\"FY2022\",\"Period\":\"M_M01\",\"Scenario\":\"S1\",\"value\":300}]}}"));
        // One formula per cell from B2 down. ExcRate reads the RATES cell; GetDimAttr reads A1's
        // name, or its simple name through cell A9; Period gives the cell's or the report's
        // period; Ref reads A1 in FY2022. The last ExcRate names X, which no dimension has as its
        // short number.
        String[] formulas = {"=ExcRate(\"A.ClosingRate\",\"BP.USD\")", "=GetDimAttr(\"A.A1\",\"name\")", "=GetDimAttr(A9,\"simplename\")",
            "=Period(\"Cell\")", "=Period(\"Rpt\")", "=Ref(\"\",\"FY2022\",\"\",\"\",\"\")", "=ExcRate(\"A.ClosingRate\",\"X.USD\")"};
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().addSheet("Sheet1");
        sheet.putUserObject("dataunit", 0);
        // Row 8, column 0 is A9, the cell the third formula refers to.
        sheet.getCell(8, 0, true).setValue("A.A1");
        for (int i = 0; i < formulas.length; i++) {
            Cell cell = sheet.getCell(1 + i, 1, true);
            cell.setMdDataDomain(true);
            // the cell of Period("Cell") is of February
            String period = i == 3 ? "M_M02" : "M_M01";
            cell.setUserObject(Cell.KEY_MEMBER, new ArrayList<>(Arrays.asList(new DimMember(5001L, "Cash", "A1",
                    new Dimension("Account", "Account", "Account")), new DimMember(2001L, period, period, new Dimension("Period", "Period", "Period")))));
            cell.setFormula(formulas[i]);
        }
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(11L, "bcm_templateentity");
        tpl.set("data", JsonSerializerUtil.toJson(sm));
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        FormulaConfig.getInstance().redoReadConfig();
        new OrgDataCollectService(new OrgDCContext(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(6001L, "S1"),
                SimpleItem.newOne(3001L, "FY2023"), SimpleItem.newOne(2001L, "M_M01"), SimpleItem.newOne(1003L, "E1"))).excute();
        // Reads back the report made for E1 and takes its first sheet, where the collected values
        // now sit.
        Sheet report = JsonSerializerUtil.toSpreadManager(QueryServiceHelper.queryOne("bcm_reportentity", "data",
                new QFilter[] {new QFilter("entity", "=", 1003L)}).getString("data")).getBook().getSheet(0);
        // Listed in formula order; the last cell stays null because X.USD is refused.
        String[] expected = {"7.1", "Cash", "Csh", "M_M02", "M_M01", "300", "null"};
        for (int i = 0; i < formulas.length; i++) {
            Object value = report.getCell(1 + i, 1).getValue();
            // BigDecimals lose their trailing zeros first, so 7.10 reads as 7.1 and 300.00 as 300.
            assertEquals(expected[i], String.valueOf(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value), formulas[i]);
        }
        // The refused X.USD argument is the only error logged, and it carries exactly this text.
        assertEquals("非法参数[X.USD]", QueryServiceHelper.query("bcm_datacollectlog", "error", null).stream()
                .map(r -> r.getString("error")).collect(Collectors.joining("; ")));

        // a reference to a member cell of the sheet takes that cell's member as the sheet hands it
        SpreadManager attrs = new SpreadManager();
        Sheet attrSheet = attrs.getBook().addSheet("Sheet1");
        attrSheet.putUserObject("dataunit", 0);
        // A1 carries the account member as its dimension flag, and B1 asks for that member's
        // number.
        attrSheet.getCell(0, 0, true).setUserObject("KEY_DIM_FLAG", new ArrayList<>(Arrays.asList(
                new DimMember(5001L, "Cash", "A1", new Dimension("Account", "Account", "Account")))));
        attrSheet.getCell(0, 1, true).setFormula("=GetDimAttr(A1,\"number\")");
        CalContext ctx = new CalContext("M1", "E1", "FY2023", "M_M01", "S1", "CNY");
        // Called before calculateSheet; after both calls, the reference to A1 must resolve to that
        // cell's member.
        SpecialCalLogic.fixGetAttrFormulaHandle(ctx, attrs, new HashMap<>());
        ReportCalculateHelper.calculateSheet(attrSheet, ctx);
        assertEquals("A1", attrSheet.getCell(0, 1).getValue());
    }
}
