/*
 * Drives business-rule scripts through RuleExecuteServiceHelper against a booted model MOD1 and
 * reads the results straight from the extension data tables and the cube. DATA declares the
 * dimensions, two data model groups with their mapped fields, the models DM1, DM2 and INV, and one
 * stored row of E2. run executes scripts as rules of E1 and returns their errors. rows flattens a
 * model's stored rows into sorted keys, and xdmSet opens DM1 through the script helper outside a
 * rule. Each test boots its own data first, so stored rows never carry over between tests.
 */
package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * A business rule's data model functions (XDM.model.insertRow, getColSum, setColValue,
 * delRows, copy; xRuns, xCopy, when, xSyn; the equity models' functions) read and write the
 * extension data rows of the rule's context only.
 */
class ExtendDataModelScriptTest {

    /** The helper the script engine calls by name. */
    static final String HELPER = "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper";

    /**
     * Builds one dimension record; dseq is set equal to the id, and the membermodel names the
     * member table that the dimension's members are read from.
     */
    private static String dim(long id, String number, String shortNumber, String tree) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"shortnumber\":\"%s\",\"model\":1,\"membermodel\":\"%s\","
                + "\"issysdimension\":true,\"dseq\":%d}", id, number, shortNumber, tree, id);
    }

    /**
     * Builds one extension field under a group (dimension 19, level 3, leaf). fieldmapped names
     * the storage column such as numext1 or textext1, and datatype is the field's type code.
     */
    private static String field(long id, String number, long group, String mapped, String type) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"model\":1,\"dimension\":19,\"parent\":%d,\"level\":3,\"isleaf\":true,"
                + "\"fieldmapped\":\"%s\",\"datatype\":\"%s\"}", id, number, group, mapped, type);
    }

    /**
     * In DM1 the fields are ordered AMT, NOTE, RATE by their sequence in bcm_extmodelfield. A
     * whole row passed to insertRow is therefore audit trail, AMT, NOTE, RATE. DM2 holds only AMT
     * and NOTE, and INV uses the SHARE and MEMO fields of group G2.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"MOD1\"}],"
            + "\"bcm_dimension\":[" + dim(11, "Entity", "E", "bcm_entitymembertree") + "," + dim(12, "Account", "A", "bcm_accountmembertree") + ","
            + dim(13, "Year", "FY", "bcm_fymembertree") + "," + dim(14, "Period", "P", "bcm_periodmembertree") + ","
            + dim(15, "Scenario", "S", "bcm_scenemembertree") + "," + dim(16, "Currency", "C", "bcm_currencymembertree") + ","
            + dim(17, "Process", "BP", "bcm_processmembertree") + "," + dim(18, "AuditTrail", "AT", "bcm_audittrialmembertree") + ","
            + dim(19, "Extends", "X", "bcm_structofextend") + "],"
            + "\"bcm_entitymembertree\":[{\"id\":21,\"number\":\"E1\",\"model\":1,\"dimension\":11,\"level\":1,\"isleaf\":true},"
            + "{\"id\":22,\"number\":\"E2\",\"model\":1,\"dimension\":11,\"level\":1,\"isleaf\":true}],"
            + "\"bcm_accountmembertree\":[{\"id\":25,\"number\":\"A9\",\"model\":1,\"dimension\":12,\"level\":1,\"isleaf\":true}],"
            + "\"bcm_fymembertree\":[{\"id\":31,\"number\":\"FY2024\",\"model\":1,\"dimension\":13}],"
            + "\"bcm_periodmembertree\":[{\"id\":41,\"number\":\"M_M01\",\"model\":1,\"dimension\":14},"
            + "{\"id\":42,\"number\":\"M_M02\",\"model\":1,\"dimension\":14}],"
            + "\"bcm_scenemembertree\":[{\"id\":51,\"number\":\"Actual\",\"model\":1,\"dimension\":15}],"
            + "\"bcm_periodsetting\":[{\"id\":84,\"model\":1,\"entity\":21,\"scenario\":51,\"year\":31,\"period\":41,\"datastatus\":true},"
            + "{\"id\":85,\"model\":1,\"entity\":21,\"scenario\":51,\"year\":31,\"period\":42,\"datastatus\":true}],"
            + "\"bcm_bizruleentity\":[{\"id\":501,\"number\":\"R1\",\"model\":1,\"status\":\"1\",\"internal\":1},"
            + "{\"id\":502,\"number\":\"R2\",\"model\":1,\"status\":\"1\",\"internal\":2}],"
            + "\"bcm_audittrialmembertree\":[{\"id\":81,\"number\":\"EntityInput\",\"model\":1,\"dimension\":18},"
            + "{\"id\":82,\"number\":\"ADJ\",\"model\":1,\"dimension\":18}],"
            + "\"bcm_structofextend\":[{\"id\":90,\"number\":\"Extends\",\"model\":1,\"dimension\":19,\"level\":1},"
            + "{\"id\":91,\"number\":\"G1\",\"model\":1,\"dimension\":19,\"parent\":90,\"level\":2,\"grouptype\":\"1\"},"
            + field(92, "AMT", 91, "numext1", "1") + "," + field(93, "NOTE", 91, "textext1", "3") + "," + field(94, "RATE", 91, "numext2", "1") + ","
            + "{\"id\":101,\"number\":\"G2\",\"model\":1,\"dimension\":19,\"parent\":90,\"level\":2,\"grouptype\":\"2\"},"
            + field(102, "SHARE", 101, "numext1", "1") + "," + field(103, "MEMO", 101, "textext1", "3") + "],"
            + "\"bcm_extendsmodel\":[{\"id\":95,\"number\":\"DM1\",\"model\":1,\"enable\":true,\"extendsgroup\":91},"
            + "{\"id\":96,\"number\":\"DM2\",\"model\":1,\"enable\":true,\"extendsgroup\":91},"
            + "{\"id\":105,\"number\":\"INV\",\"model\":1,\"enable\":true,\"extendsgroup\":101}],"
            + "\"bcm_extmodelfield\":[{\"id\":971,\"extmodelid\":95,\"extfield\":92,\"sequence\":1},{\"id\":972,\"extmodelid\":95,\"extfield\":93,\"sequence\":2},"
            + "{\"id\":973,\"extmodelid\":95,\"extfield\":94,\"sequence\":3},"
            + "{\"id\":974,\"extmodelid\":96,\"extfield\":92,\"sequence\":1},{\"id\":975,\"extmodelid\":96,\"extfield\":93,\"sequence\":2},"
            + "{\"id\":976,\"extmodelid\":105,\"extfield\":102,\"sequence\":1},{\"id\":977,\"extmodelid\":105,\"extfield\":103,\"sequence\":2}],"
            // a row of another company, which the rules of E1 leave alone
            + "\"bcm_extenddata\":[{\"id\":70,\"modelnumber\":\"MOD1\",\"extendsgroup\":\"G1\",\"datamodel\":\"DM1\",\"org\":\"E2\",\"entity\":\"E2\","
            + "\"scenario\":\"Actual\",\"year\":\"FY2024\",\"period\":\"M_M01\",\"currency\":\"CNY\",\"process\":\"IRpt\",\"audittrail\":\"EntityInput\","
            + "\"numext1\":7,\"textext1\":\"b\"}]},"
            + "\"cubes\":{\"MOD1\":{\"dimensions\":{\"Entity\":\"E\",\"Account\":\"A\",\"Year\":\"FY\",\"Period\":\"P\",\"Scenario\":\"S\","
            + "\"Currency\":\"C\",\"Process\":\"BP\",\"AuditTrail\":\"AT\"},\"cells\":[]}}}";

    /** DATA with a date field DT in DM1. */
    private static final String DATA_DT = DATA.replace("],\"bcm_extendsmodel\"", "," + field(98, "DT", 91, "dateext1", "4") + "],\"bcm_extendsmodel\"")
            .replace("\"bcm_extmodelfield\":[", "\"bcm_extmodelfield\":[{\"id\":978,\"extmodelid\":95,\"extfield\":98,\"sequence\":4},");

    /** Runs the rule scripts for E1 in the period; gives the rules' errors. */
    private static Map<Long, String> run(String period, BizRuleExecuteTypeEnum type, String... scripts) {
        // Every script runs for E1 in FY2024, Actual, CNY and IRpt. Only the period varies, and
        // its id is 41 for M_M01 and 42 otherwise, matching the two period members in DATA.
        BizRuleExecParam param = new BizRuleExecParam("MOD1");
        param.getCommonParam().addCommonParamPair("Entity", 21L, "E1").addCommonParamPair("Year", 31L, "FY2024")
                .addCommonParamPair("Period", "M_M01".equals(period) ? 41L : 42L, period).addCommonParamPair("Scenario", 51L, "Actual")
                .addCommonParamPair("Currency", 61L, "CNY").addCommonParamPair("Process", 71L, "IRpt");
        param.setExecuteType(type);
        // Rule ids start at 501, so the first and second scripts get the ids of R1 and R2 in DATA,
        // and an error is reported under the id of the script that raised it.
        for (int i = 0; i < scripts.length; i++) {
            param.addBizRuleList(Pair.onePair(501L + i, scripts[i]));
        }
        // The helper returns a map from rule id to error text. The tests treat an empty map as
        // every script having run without error.
        return RuleExecuteServiceHelper.excuteScript4ReportParams("MOD1", Collections.singletonList(param), ApplicationTypeEnum.CM);
    }

    /** The rows of a data model: "entity:period:audit trail:amount" to the note. */
    private static Map<String, String> rows(String datamodel) {
        // A TreeMap keeps the keys sorted, so equality checks and the toString comparisons below
        // do not depend on query order.
        Map<String, String> rows = new TreeMap<>();
        // stripTrailingZeros and toPlainString turn a stored 200.000 into "200", so keys read the
        // same whatever scale the column returns.
        QueryServiceHelper.query("bcm_extenddata", "entity,period,audittrail,numext1,textext1", new QFilter[] {new QFilter("datamodel", "=", datamodel)})
                .forEach(r -> rows.put(r.getString("entity") + ":" + r.getString("period") + ":" + r.getString("audittrail") + ":"
                        + r.getBigDecimal("numext1").stripTrailingZeros().toPlainString(), r.getString("textext1")));
        return rows;
    }

    /** The rows of DM1 of the entity in FY2024, M_M01 and Actual, as a rule running for that entity and period reads them. */
    private static ExtendResultSet xdmSet(IOutline outline, String entity) {
        // The created context is not kept here. getXDMSet receives only the outline, so the rows
        // it reads are those of the context this call sets up, and the last test relies on that.
        ComputingContext.create(new OlapConnection("MOD1"), outline, new BizRuleExecParam.CommonParam()
                .addCommonParamPair("Entity", "E1".equals(entity) ? 21L : 22L, entity).addCommonParamPair("Year", 31L, "FY2024")
                .addCommonParamPair("Period", 41L, "M_M01").addCommonParamPair("Scenario", 51L, "Actual"));
        // The helper takes its script arguments as an array, here just the model number DM1, with
        // 1 as the argument count.
        return ScriptBuiltinExtHelper.getXDMSet(new Object[] {"DM1"}, 1, outline);
    }

    @Test
    void theDataModelFunctionsOfARuleWorkOnTheRowsOfItsContext() {
        // Each test boots its own data, so the single E2 row is the only row present before the
        // script runs.
        Start.boot(DATA);
        // rows named by fields, or given whole (audit trail and all fields), are kept until save()
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.ALL,
                "var dm = XDM.DM1;\n"
                        + "dm.insertRow('AuditTrail,AMT,NOTE', ['EntityInput', 100, 'a']);\n"
                        + "dm.insertRow(['EntityInput', 30, 'b', 2]);\n"
                        + "if (dm.getColSum('AMT') != 0) throw 'saved before save()';\n"
                        + "dm.save();\n"
                        + "if (dm.getColSum('AMT') != 130) throw 'sum ' + dm.getColSum('AMT');\n"
                        + "if (dm.getColValue('NOTE').join() != 'a,b') throw 'notes ' + dm.getColValue('NOTE').join();\n"
                        + "dm.setColValue('big', 'NOTE', dm.XDMScope(dm.AMT.in('100')));\n"
                        + "dm.delRows(dm.XDMScope(dm.NOTE.in('b')));"));
        // Trace: the inserted rows are 100/a and 30/b, so the sum is 130 and the notes join to
        // "a,b". setColValue rewrites the note of the AMT 100 row to "big", and delRows removes
        // the row noted b within E1 only. E2's row is left as it was.
        Map<String, String> expected = new TreeMap<>();
        expected.put("E1:M_M01:EntityInput:100", "big");
        expected.put("E2:M_M01:EntityInput:7", "b");
        assertEquals(expected, rows("DM1"));
    }

    @Test
    void oneInsertRowCallTakesSeveralWholeRows() {
        Start.boot(DATA);
        // The whole rows carry RATE values too, but rows keeps only amount and note.
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.ALL,
                "var dm = XDM.DM1; dm.insertRow(['EntityInput', 100, 'a', 2], ['EntityInput', 30, 'b', 3]); dm.save();"));
        Map<String, String> expected = new TreeMap<>();
        expected.put("E1:M_M01:EntityInput:100", "a");
        expected.put("E1:M_M01:EntityInput:30", "b");
        expected.put("E2:M_M01:EntityInput:7", "b");
        assertEquals(expected, rows("DM1"));
    }

    @Test
    void rowsAreCopiedCalculatedAndSyncedToTheCube() {
        Start.boot(DATA);
        // Trace: DM1 gets 100/a at rate 2 and 30/b at rate 3. xRuns limited to note a sets AMT to
        // 100 × 2 = 200. xCopy with AMT > 50 sends only the 200 row to DM2. xSyn writes AMT into
        // account A9, giving 200 + 30 = 230 in the cube.
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.ALL,
                "var dm = XDM.DM1;\n"
                        + "dm.insertRow(['EntityInput', 100, 'a', 2]);\n"
                        + "dm.insertRow(['EntityInput', 30, 'b', 3]);\n"
                        + "dm.save();\n"
                        // AMT = AMT * RATE on the rows with a note other than b
                        + "xRuns(XDM.DM1, dm.XDMScope(dm.NOTE.in('a')), 'AMT = AMT * RATE');\n"
                        // the rows with AMT above 50 go to DM2 as they are
                        + "xCopy(XDM.DM1, XDM.DM2, 'EntityInput', when('AMT', '>', 50));\n"
                        + "xSyn(XDM.DM1, 'AMT', 'A@A9');"));
        // next period: last period's rows copied to the adjustment trail, twice (replacing)
        assertEquals(Collections.emptyMap(), run("M_M02", BizRuleExecuteTypeEnum.ALL,
                "XDM.DM1.copy('ADJ', 'P@M_M01'); XDM.DM1.copy('ADJ', 'P@M_M01');"));
        // The second copy into ADJ for M_M02 replaces the first, so each copied row appears once
        // and not twice.
        Map<String, String> dm1 = new TreeMap<>();
        dm1.put("E1:M_M01:EntityInput:200", "a");
        dm1.put("E1:M_M01:EntityInput:30", "b");
        dm1.put("E1:M_M02:ADJ:200", "a");
        dm1.put("E1:M_M02:ADJ:30", "b");
        dm1.put("E2:M_M01:EntityInput:7", "b");
        assertEquals(dm1, rows("DM1"));
        assertEquals(Collections.singletonMap("E1:M_M01:EntityInput:200", "a"), rows("DM2"));

        // Reads the synced amount back from the cube: entity E1, account A9 and trail EntityInput,
        // measure FMONEY. A missing row would fail the next assertion.
        SelectCommandInfo select = new SelectCommandInfo();
        select.addFilter("Entity", "E1");
        select.addFilter("Account", "A9");
        select.addFilter("AuditTrail", "EntityInput");
        select.addMeasures("FMONEY");
        try (OlapDataReader reader = new OlapCommand(new OlapConnection("MOD1"), select).executeReader()) {
            assertTrue(reader.next());
            assertEquals(0, new BigDecimal("230").compareTo(new BigDecimal(reader.getValue(0).toString())));
        }
    }

    @Test
    void anOrderingWhenLeavesOutRowsWhoseFieldIsEmpty() {
        Start.boot(DATA);
        // 'b' > 'a' holds, so the 10/b row is copied, while the 20 row has no note and is left out
        // of the ordering comparison.
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.ALL,
                "var dm = XDM.DM1;\n"
                        + "dm.insertRow('AuditTrail,AMT,NOTE', ['EntityInput', 10, 'b']);\n"
                        + "dm.insertRow('AuditTrail,AMT', ['EntityInput', 20]);\n"
                        + "dm.save();\n"
                        + "xCopy(XDM.DM1, XDM.DM2, 'EntityInput', when('NOTE', '>', 'a'));"));
        assertEquals(Collections.singletonMap("E1:M_M01:EntityInput:10", "b"), rows("DM2"));
    }

    @Test
    void anEquityModelKeepsTheValuesOfShareholdingRelations() {
        // For INV, insertRow and the getters take the holder, the investee and the type before the
        // fields. getColValue with 'P@M_M02' reads another period and is expected to find nothing.
        Start.boot(DATA);
        // E2 holds E1's investee X1 directly (preset type 1); only rules of the equity type may write
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.EQUITY_ONLY,
                "var inv = XDM.INV;\n"
                        + "inv.insertRow('E2', 'X1', '1', 'SHARE,MEMO', [0.6, 'direct']);\n"
                        + "inv.save();\n"
                        + "inv.setColValue(0.8, 'SHARE', 'E2', 'X1', '1');\n"
                        + "if (inv.getColValue('SHARE', 'E2', 'X1', '1') != 0.8) throw 'share ' + inv.getColValue('SHARE', 'E2', 'X1', '1');\n"
                        + "if (inv.getColValue('MEMO', 'E2', 'X1', '1') != 'direct') throw 'memo';\n"
                        + "if (inv.getColValue('SHARE', 'E2', 'X1', '1', 'P@M_M02') != null) throw 'other period';"));
        // The test expects two rows stored under org E1, the rule's entity, after the equity
        // script.
        assertEquals(2, QueryServiceHelper.query("bcm_extenddata_inv", "id", new QFilter[] {new QFilter("org", "=", "E1")}).size());
        // A rule run with execute type ALL may not delete equity rows, so exactly one error comes
        // back. The same script under EQUITY_ONLY succeeds.
        Map<Long, String> refused = run("M_M01", BizRuleExecuteTypeEnum.ALL, "XDM.INV.delRows('E2', 'X1', '1');");
        assertEquals(1, refused.size());
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.EQUITY_ONLY, "XDM.INV.delRows('E2', 'X1', '1');"));
        // A null filter counts the whole table, so no equity row of any org is left.
        assertEquals(0, QueryServiceHelper.query("bcm_extenddata_inv", "id", null).size());
    }

    @Test
    void aConditionOnAnEmptyFieldLeavesTheRowOut() {
        // DATA_DT adds field DT, mapped to dateext1 with type 4, to group G1 and to DM1 as its
        // fourth field. The condition 'DT@2024-01-31' must match only the 100 row, so the amount
        // is 100 and not 120.
        Start.boot(DATA_DT);
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.ALL,
                "var dm = XDM.DM1;\n"
                        + "dm.insertRow('AuditTrail,AMT,DT', ['EntityInput', 100, '2024-01-31']);\n"
                        + "dm.insertRow('AuditTrail,AMT', ['EntityInput', 20]);\n"
                        + "dm.save();\n"
                        + "if (getXDMSet('DM1').get('AMT', 'DT@2024-01-31') != 100) throw 'amount of 2024-01-31';"));
    }

    @Test
    void distinctDatesMayFollowAnEmptyOne() {
        Start.boot(DATA_DT);
        // The row without a date is saved first. gets('DT', true) is expected to give 2 values
        // over the two rows, the empty date followed by the real one.
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.ALL,
                "var dm = XDM.DM1;\n"
                        + "dm.insertRow('AuditTrail,AMT', ['EntityInput', 20]);\n"
                        + "dm.insertRow('AuditTrail,AMT,DT', ['EntityInput', 100, '2024-01-31']);\n"
                        + "dm.save();\n"
                        + "if (getXDMSet('DM1').gets('DT', true).length != 2) throw 'dates';"));
    }

    @Test
    void addingToAValueSetBeforeAddsToIt() {
        Start.boot(DATA);
        // Trace: after the rule saves 100/a, set makes AMT 5 and add adds 2 on the same unsaved
        // row, so 7 is stored rather than 2 or 102.
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.ALL,
                "var dm = XDM.DM1; dm.insertRow('AuditTrail,AMT,NOTE', ['EntityInput', 100, 'a']); dm.save();"));
        ExtendResultSet set = xdmSet(Outline.create(new OlapConnection("MOD1")), "E1");
        EDRow row = set.getEdResultSet().getRows()[0];
        set.set(row, "AMT", 5L);
        set.add(row, "AMT", 2L);
        set.save();
        assertEquals("{E1:M_M01:EntityInput:7=a, E2:M_M01:EntityInput:7=b}", rows("DM1").toString());
    }

    @Test
    void aUniqueFieldSetEmptyIsSaved() {
        // The replace marks NOTE (field 93 of DM1) with uniquecheck.
        Start.boot(DATA.replace("{\"id\":972,\"extmodelid\":95,\"extfield\":93,\"sequence\":2}",
                "{\"id\":972,\"extmodelid\":95,\"extfield\":93,\"sequence\":2,\"uniquecheck\":true}"));
        assertEquals(Collections.emptyMap(), run("M_M01", BizRuleExecuteTypeEnum.ALL,
                "var dm = XDM.DM1; dm.insertRow('AuditTrail,AMT,NOTE', ['EntityInput', 100, 'a']); dm.save();"));
        ExtendResultSet set = xdmSet(Outline.create(new OlapConnection("MOD1")), "E1");
        set.set(set.getEdResultSet().getRows()[0], "NOTE", null);
        set.save();
        // The note reads back as an empty string: a null would print as "null" in the TreeMap's
        // toString.
        assertEquals("{E1:M_M01:EntityInput:100=, E2:M_M01:EntityInput:7=b}", rows("DM1").toString());
    }

    @Test
    void addLeavesTheRowsOfAnotherEntityAlone() {
        Start.boot(DATA);
        // Both sets share one outline. The set for E2 is opened first, then a set for E1, so when
        // the E2 set is saved, E1 is the entity in context.
        IOutline outline = Outline.create(new OlapConnection("MOD1"));
        // E2's rows, read while a rule ran for E2, in the hands of a rule now running for E1
        ExtendResultSet set = xdmSet(outline, "E2");
        xdmSet(outline, "E1");
        set.add(set.getEdResultSet().getRows()[0], "AMT", 1L);
        set.save();
        // After add and save, E2's row still holds its amount of 7, and no row for E1 is created.
        assertEquals(Collections.singletonMap("E2:M_M01:EntityInput:7", "b"), rows("DM1"));
    }
}
