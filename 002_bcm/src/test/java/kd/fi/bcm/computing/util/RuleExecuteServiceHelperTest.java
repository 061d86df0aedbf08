/*
 * Boots an in-memory platform from JSON fixtures, runs business rule scripts through
 * RuleExecuteServiceHelper.excuteScript4ReportParams, and reads the results back from the MOD1
 * cube or the exchange rate table. Each test boots its own fixture, builds the same report context
 * with param(), adds rule id and script pairs, runs them, and checks the returned error map and
 * the cell values. Cells whose entity or process differ from the context are read afterwards to
 * show that a rule leaves them alone. The cell helpers query the cube by entity, account and
 * process only.
 */
package kd.fi.bcm.computing.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

class RuleExecuteServiceHelperTest {

    /**
     * Template for one cube cell, with Year, Period, Scenario and Currency fixed to the context's
     * members; the placeholders fill Entity, Account, Process and the numeric value, e.g. E1, A1,
     * IRpt, 100.
     */
    private static final String CELL = "{\"Entity\":\"%s\",\"Account\":\"%s\",\"Year\":\"FY2024\",\"Period\":\"M_M01\","
            + "\"Scenario\":\"Actual\",\"Currency\":\"CNY\",\"Process\":\"%s\",\"value\":%s}";

    /**
     * Fixture with one model, seven system dimensions, one entity E1 with a period setting whose
     * datastatus is true, and two rules: R001 as id 501 and R002 as id 502. Its four cells are
     * E1/A1/IRpt 100, E1/A2/IRpt 200, E2/A1/IRpt 7 and E1/A1/ADJ 9; the last two lie outside the
     * Entity E1, Process IRpt context of param().
     */
    private static final String DATA = "{\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"MOD1\",\"name\":\"Group\"}],"
            + "\"bcm_dimension\":[" + dim(11, "Entity", "E") + "," + dim(12, "Account", "A") + "," + dim(13, "Year", "FY") + ","
            + dim(14, "Period", "P") + "," + dim(15, "Scenario", "S") + "," + dim(16, "Currency", "C") + "," + dim(17, "Process", "BP") + "],"
            + "\"bcm_entitymembertree\":[{\"id\":21,\"number\":\"E1\",\"longnumber\":\"E1\",\"model\":1,\"dimension\":11,"
            + "\"level\":1,\"isleaf\":true,\"storagetype\":\"1\"}],"
            + "\"bcm_accountmembertree\":[{\"id\":91,\"number\":\"A1\",\"model\":1,\"dimension\":12},"
            + "{\"id\":92,\"number\":\"A2\",\"model\":1,\"dimension\":12}],"
            + "\"bcm_fymembertree\":[{\"id\":31,\"number\":\"FY2024\",\"model\":1,\"dimension\":13}],"
            + "\"bcm_periodmembertree\":[{\"id\":41,\"number\":\"M_M01\",\"model\":1,\"dimension\":14}],"
            + "\"bcm_scenemembertree\":[{\"id\":51,\"number\":\"Actual\",\"model\":1,\"dimension\":15}],"
            + "\"bcm_periodsetting\":[{\"id\":81,\"model\":1,\"entity\":21,\"scenario\":51,\"year\":31,\"period\":41,"
            + "\"datastatus\":true}],"
            + "\"bcm_bizruleentity\":[{\"id\":501,\"number\":\"R001\",\"model\":1,\"status\":\"1\",\"internal\":1},"
            + "{\"id\":502,\"number\":\"R002\",\"model\":1,\"status\":\"1\",\"internal\":2}]},"
            + "\"cubes\":{\"MOD1\":{\"dimensions\":{\"Entity\":\"E\",\"Account\":\"A\",\"Year\":\"FY\",\"Period\":\"P\",\"Scenario\":\"S\","
            + "\"Currency\":\"C\",\"Process\":\"BP\"},\"cells\":[" + String.format(CELL, "E1", "A1", "IRpt", 100) + ","
            + String.format(CELL, "E1", "A2", "IRpt", 200) + "," + String.format(CELL, "E2", "A1", "IRpt", 7) + ","
            + String.format(CELL, "E1", "A1", "ADJ", 9) + "]}}}";

    /** MOD1 with an InternalCompany dimension, rate org RE1 under RateEntity, ClosingRate under ExchangeRate, CNY and USD. */
    private static final String RATE_DATA = "{\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"MOD1\",\"name\":\"Group\"}],"
            + "\"bcm_dimension\":[" + dim(11, "Entity", "E") + "," + dim(12, "Account", "A") + "," + dim(13, "Year", "FY") + ","
            + dim(14, "Period", "P") + "," + dim(15, "Scenario", "S") + "," + dim(16, "Currency", "C") + "," + dim(17, "Process", "BP") + ","
            + dim(18, "InternalCompany", "I") + "],"
            + "\"bcm_entitymembertree\":[" + member(21, "E1", 0, true) + "," + member(23, "RateEntity", 0, false) + ","
            + member(24, "RE1", 23, true) + "],"
            + "\"bcm_accountmembertree\":[" + member(93, "ExchangeRate", 0, false) + "," + member(94, "ClosingRate", 93, true) + "],"
            + "\"bcm_currencymembertree\":[" + member(61, "CNY", 0, true) + "," + member(62, "USD", 0, true) + "],"
            + "\"bcm_processmembertree\":[" + member(72, "USD", 0, true) + "],"
            + "\"bcm_fymembertree\":[{\"id\":31,\"number\":\"FY2024\",\"model\":1,\"dimension\":13}],"
            + "\"bcm_periodmembertree\":[{\"id\":41,\"number\":\"M_M01\",\"model\":1,\"dimension\":14}],"
            + "\"bcm_scenemembertree\":[{\"id\":51,\"number\":\"Actual\",\"model\":1,\"dimension\":15}],"
            + "\"bcm_bizruleentity\":[{\"id\":501,\"number\":\"R001\",\"model\":1,\"status\":\"1\",\"internal\":1}]},"
            + "\"cubes\":{\"MOD1\":{\"dimensions\":{\"Entity\":\"E\",\"Account\":\"A\",\"Year\":\"FY\",\"Period\":\"P\",\"Scenario\":\"S\","
            + "\"Currency\":\"C\",\"Process\":\"BP\",\"InternalCompany\":\"I\"},\"cells\":[]}}}";

    /**
     * Member row of model 1; parent 0 marks a root, and RATE_DATA uses the parent to place RE1
     * under RateEntity and ClosingRate under ExchangeRate.
     */
    private static String member(long id, String number, long parent, boolean leaf) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"model\":1,\"parent\":%d,\"isleaf\":%s}", id, number, parent, leaf);
    }

    /**
     * dseq is set to the id, from 11 for Entity up to 18 for InternalCompany.
     */
    private static String dim(long id, String number, String shortNumber) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"shortnumber\":\"%s\",\"model\":1,\"issysdimension\":true,\"dseq\":%d}",
                id, number, shortNumber, id);
    }

    private static Object cell(String entity, String account) {
        return cell(entity, account, "IRpt");
    }

    private static Object cell(String entity, String account, String process) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addFilter("Entity", entity);
        select.addFilter("Account", account);
        select.addFilter("Process", process);
        select.addMeasures("FMONEY");
        // Returns FMONEY of the first row matching the three filters, or null when none matches;
        // the other dimensions are not filtered, so this depends on the fixtures holding one cell
        // per entity, account and process. Try-with-resources closes the reader on both paths.
        try (OlapDataReader reader = new OlapCommand(new OlapConnection("MOD1"), select).executeReader()) {
            return reader.next() ? reader.getValue(0) : null;
        }
    }

    /**
     * Report context shared by the tests; ids 21, 31, 41 and 51 are those of E1, FY2024, M_M01 and
     * Actual in both fixtures, and 61 is CNY in RATE_DATA.
     */
    private static BizRuleExecParam param() {
        BizRuleExecParam param = new BizRuleExecParam("MOD1");
        param.getCommonParam().addCommonParamPair("Entity", 21L, "E1").addCommonParamPair("Year", 31L, "FY2024")
                .addCommonParamPair("Period", 41L, "M_M01").addCommonParamPair("Scenario", 51L, "Actual")
                .addCommonParamPair("Currency", 61L, "CNY").addCommonParamPair("Process", 71L, "IRpt");
        return param;
    }

    @Test
    void rulesComputeAndSaveCellsAndAFailingRuleComesBackAsItsMessage() {
        Start.boot(DATA);
        BizRuleExecParam param = param();
        // the failing rule runs first: the rules after it still run; a rule without script is skipped
        param.addBizRuleList(Pair.onePair(502L, "run(\"Account.A5 = Account.A1 +\");"));
        param.addBizRuleList(Pair.onePair(503L, ""));
        param.addBizRuleList(Pair.onePair(501L, "run(\"Account.A3 = Account.A1 + Account.A2\");\n"
                + "save(\"A@A4\", v(\"A@A3\"));"));

        // Maps each failed rule's id to its error message; rules that succeed have no entry.
        Map<Long, String> errors = RuleExecuteServiceHelper.excuteScript4ReportParams("MOD1",
                Collections.singletonList(param), ApplicationTypeEnum.CM);

        assertEquals(Collections.singleton(502L), errors.keySet());
        // The message begins with the code of rule 502, taken from bcm_bizruleentity, and carries
        // the engine's exception code.
        assertTrue(errors.get(502L).startsWith("业务规则编码[R002]"), errors.get(502L));
        assertTrue(errors.get(502L).contains("#DragonEngineException1000"), errors.get(502L));
        // For E1, A3 = A1 + A2 = 100 + 200 = 300, and save copies that value into A4.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) cell("E1", "A3")));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) cell("E1", "A4")));
        // A5 stays empty because rule 502 failed before writing, and E2 gets no A3 because the
        // context fixes Entity E1.
        assertNull(cell("E1", "A5"));
        assertNull(cell("E2", "A3"));
    }

    /** The rule function clear empties the cells of the rule's context, narrowed by the scope given. */
    @Test
    void clearEmptiesTheContextCellsInTheScope() {
        Start.boot(DATA);
        BizRuleExecParam param = param();
        // The scope Account@A1 narrows the context, so only E1/A1/IRpt is cleared, while E1/A2
        // (200), E2/A1 (7) and the ADJ cell (9) remain.
        param.addBizRuleList(Pair.onePair(501L, "clear(scope(\"Account@A1\"));"));
        assertTrue(RuleExecuteServiceHelper.excuteScript4ReportParams("MOD1", Collections.singletonList(param), ApplicationTypeEnum.CM).isEmpty());
        assertNull(cell("E1", "A1"));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) cell("E1", "A2")));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) cell("E2", "A1")));
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) cell("E1", "A1", "ADJ")));

        // without a scope every cell of the context goes
        param.setBizRuleList(new java.util.ArrayList<>(Collections.singletonList(Pair.onePair(501L, "clear();"))));
        // Replacing the rule list reruns only the unscoped clear; E1/A2 now empties, while E2/A1
        // stays because it is outside the context.
        assertTrue(RuleExecuteServiceHelper.excuteScript4ReportParams("MOD1", Collections.singletonList(param), ApplicationTypeEnum.CM).isEmpty());
        assertNull(cell("E1", "A2"));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) cell("E2", "A1")));
    }

    /** copy from a member given as Dim.Member: the context's cells take the ADJ cells of its entity. */
    @Test
    void copyTakesTheCellsOfADottedMember() {
        Start.boot(DATA);
        BizRuleExecParam param = param();
        // Process.ADJ names the source member together with its dimension; E1/A1/IRpt takes the 9
        // of E1/A1/ADJ, while E2/A1, outside the entity, keeps its 7.
        param.addBizRuleList(Pair.onePair(501L, "copy(\"Process.ADJ\");"));
        assertTrue(RuleExecuteServiceHelper.excuteScript4ReportParams("MOD1", Collections.singletonList(param), ApplicationTypeEnum.CM).isEmpty());
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) cell("E1", "A1")));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) cell("E2", "A1")));
    }

    /** setRate with a whole-number precision saves the rate row and its cube cell, which getRate reads back. */
    @Test
    void setRateSavesTheRowAndTheCubeCell() {
        // RATE_DATA adds rate organisation RE1 (id 24), ClosingRate, currencies CNY and USD, and a
        // Process member numbered USD, with an empty cube.
        Start.boot(RATE_DATA);
        BizRuleExecParam param = param();
        // setRate stores 7.1234 at precision 4 for USD to CNY on RE1; save then writes getRate's
        // answer to E1/ClosingRate with InternalCompany ICNone.
        param.addBizRuleList(Pair.onePair(501L, "setRate(\"RE1\", \"USD\", \"CNY\", \"ClosingRate\", 7.1234, 4);\n"
                + "save(\"A@ClosingRate,I@ICNone\", getRate(\"USD\", \"CNY\", \"ClosingRate\", \"RE1\"));"));
        Map<Long, String> errors = RuleExecuteServiceHelper.excuteScript4ReportParams("MOD1", Collections.singletonList(param), ApplicationTypeEnum.CM);
        assertTrue(errors.isEmpty(), String.valueOf(errors));
        // Entity 24 is RE1, so this reads the rate row that setRate wrote.
        DynamicObject row = QueryServiceHelper.queryOne("bcm_exchagerate", "periodend,precision", new QFilter[] {new QFilter("entity", "=", 24L)});
        assertEquals(0, new BigDecimal("7.1234").compareTo(row.getBigDecimal("periodend")));
        assertEquals(4, row.getInt("precision"));
        // The cube copy of the rate sits under RE1 with Process USD, the source currency, and
        // cell() reads it there.
        assertEquals(0, new BigDecimal("7.1234").compareTo((BigDecimal) cell("RE1", "ClosingRate", "USD")));
        // The saved cell uses the context's Process IRpt, which is also the default of cell().
        assertEquals(0, new BigDecimal("7.1234").compareTo((BigDecimal) cell("E1", "ClosingRate")));
    }
}
