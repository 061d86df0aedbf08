/*
 * Exercises two extended-data formulas over a booted model in which field AMT of data model DM1
 * maps to column numext1. VDmEx sums that field over the entities and members named in its scope
 * string. XGetColSum sums it for fixed members over a change-type scope less an except scope. Each
 * test boots its own data and re-reads the formula configuration. It then queues expressions on a
 * CalculateService, runs batchCalculate once and reads each result back by its ExpressStatus.
 */
package kd.fi.bcm.business.formula.calculate.fidm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.register.FormulaConfig;

/**
 * VDmEx reads a data model's field over the organisations named, summed; with EC only the
 * organisations that have a currency count; each kept dimension must be named. XGetColSum sums
 * the field without the members its except scope names.
 */
class VDmExCalculateTest {

    /** The calculator FormulaEnum names for VDmEx (instantiated by reflection). */
    static final String CALCULATOR = "kd.fi.bcm.business.formula.calculate.fidm.VDmExCalculate";

    /**
     * Dimension row whose dseq equals its id, so the dimensions sort in id order.
     */
    private static String dim(long id, String number, String shortNumber, String tree) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"shortnumber\":\"%s\",\"model\":1,\"membermodel\":\"%s\","
                + "\"issysdimension\":true,\"dseq\":%d}", id, number, shortNumber, tree, id);
    }

    /**
     * Member row at level 1; more is pasted raw, so it must be empty or begin with a comma, and it
     * adds parent, currency or other fields.
     */
    private static String member(long id, String number, long dim, String more) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"model\":1,\"dimension\":%d,\"level\":1%s}", id, number, dim, more);
    }

    /**
     * One DM1 data row: the entity fills both org and entity, the other members are fixed (Actual,
     * FY2024, EC, IRpt, EntityInput), and amount goes into numext1.
     */
    private static String row(long id, String entity, String period, int amount) {
        return String.format("{\"id\":%d,\"modelnumber\":\"MOD1\",\"extendsgroup\":\"G1\",\"datamodel\":\"DM1\",\"org\":\"%s\",\"entity\":\"%s\","
                + "\"scenario\":\"Actual\",\"year\":\"FY2024\",\"period\":\"%s\",\"currency\":\"EC\",\"process\":\"IRpt\","
                + "\"audittrail\":\"EntityInput\",\"numext1\":%d}", id, entity, entity, period, amount);
    }

    /**
     * E1 and E2 carry currency 62 (CNY) while E3 carries none. The data rows are E1 10 and E2 5 in
     * M_M01, E1 100 in M_M02 and E3 1000 in M_M01.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"MOD1\",\"shownumber\":\"MOD1\"}],"
            + "\"bcm_dimension\":[" + dim(11, "Entity", "E", "bcm_entitymembertree") + "," + dim(13, "Year", "FY", "bcm_fymembertree") + ","
            + dim(14, "Period", "P", "bcm_periodmembertree") + "," + dim(15, "Scenario", "S", "bcm_scenemembertree") + ","
            + dim(16, "Currency", "C", "bcm_currencymembertree") + "," + dim(17, "Process", "BP", "bcm_processmembertree") + ","
            + dim(18, "AuditTrail", "AT", "bcm_audittrialmembertree") + "," + dim(19, "Extends", "X", "bcm_structofextend") + "],"
            + "\"bcm_currencymembertree\":[" + member(61, "EC", 16, "") + "," + member(62, "CNY", 16, "") + "],"
            + "\"bcm_entitymembertree\":[" + member(20, "G", 11, ",\"currency\":62") + ","
            + "{\"id\":21,\"number\":\"E1\",\"model\":1,\"dimension\":11,\"parent\":20,\"level\":2,\"isleaf\":true,\"currency\":62},"
            + "{\"id\":22,\"number\":\"E2\",\"model\":1,\"dimension\":11,\"parent\":20,\"level\":2,\"isleaf\":true,\"currency\":62},"
            + "{\"id\":23,\"number\":\"E3\",\"model\":1,\"dimension\":11,\"parent\":20,\"level\":2,\"isleaf\":true}],"
            + "\"bcm_fymembertree\":[" + member(31, "FY2024", 13, "") + "],"
            + "\"bcm_periodmembertree\":[" + member(41, "M_M01", 14, "") + "," + member(42, "M_M02", 14, "") + "],"
            + "\"bcm_scenemembertree\":[" + member(51, "Actual", 15, "") + "],"
            + "\"bcm_processmembertree\":[" + member(71, "IRpt", 17, "") + "],"
            + "\"bcm_audittrialmembertree\":[" + member(81, "EntityInput", 18, "") + "],"
            + "\"bcm_structofextend\":[{\"id\":90,\"number\":\"Extends\",\"model\":1,\"dimension\":19,\"level\":1},"
            + "{\"id\":91,\"number\":\"G1\",\"model\":1,\"dimension\":19,\"parent\":90,\"level\":2,\"grouptype\":\"1\"},"
            + "{\"id\":92,\"number\":\"AMT\",\"model\":1,\"dimension\":19,\"parent\":91,\"level\":3,\"isleaf\":true,\"fieldmapped\":\"numext1\",\"datatype\":\"1\"}],"
            + "\"bcm_extendsmodel\":[{\"id\":95,\"number\":\"DM1\",\"model\":1,\"enable\":true,\"extendsgroup\":91}],"
            + "\"bcm_extmodelfield\":[{\"id\":96,\"extmodelid\":95,\"extfield\":92,\"sequence\":1}],"
            + "\"bcm_extenddata\":[" + row(701, "E1", "M_M01", 10) + "," + row(702, "E2", "M_M01", 5) + "," + row(703, "E1", "M_M02", 100) + "," + row(704, "E3", "M_M01", 1000) + "]}}";

    @Test
    void theFieldIsSummedOverTheOrganisationsAndEveryKeptDimensionMustBeNamed() {
        Start.boot(DATA);
        FormulaConfig.getInstance().redoReadConfig();
        CalculateService service = new CalculateService(new CalContext("MOD1", "E1", "FY2024", "M_M01", "Actual", "CNY"));
        // The scope lists E1, E2 and E3 in M_M01. The sum is 10 + 5 = 15 because, with C.EC, E3
        // has no currency and its 1000 is left out.
        ExpressStatus both = service.addCalculateExpress("VDmEx(\"MOD1\",\"DM1\",\"E.{E1;E2;E3},S.Actual,FY.FY2024,P.M_M01,C.EC,BP.IRpt\",\"AMT\")");
        // A single entity in M_M02 reads only E1's 100 and skips its M_M01 row.
        ExpressStatus child = service.addCalculateExpress("VDmEx(\"MOD1\",\"DM1\",\"E.E1,S.Actual,FY.FY2024,P.M_M02,C.EC,BP.IRpt\",\"AMT\")");
        service.batchCalculate();
        assertEquals(0, new BigDecimal("15").compareTo(new BigDecimal(service.evalExpress(both).toString())));
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(service.evalExpress(child).toString())));

        // A fresh service puts the failing expression in a batch of its own.
        CalculateService other = new CalculateService(new CalContext("MOD1", "E1", "FY2024", "M_M01", "Actual", "CNY"));
        // The scope omits the period, so the evaluated result is an Exception object instead of a
        // number.
        ExpressStatus noPeriod = other.addCalculateExpress("VDmEx(\"MOD1\",\"DM1\",\"E.G,S.Actual,FY.FY2024,C.EC,BP.IRpt\",\"AMT\")");
        other.batchCalculate();
        assertInstanceOf(Exception.class, other.evalExpress(noPeriod));
    }

    @Test
    void xGetColSumLeavesOutTheExceptedMembers() {
        // Adds a ChangeType tree, CT with children CT1 and CT2, and links dimension 20 to DM1 as
        // one of its model dimensions.
        String ct = ",\"bcm_changetypemembertree\":[" + member(200, "CT", 20, "") + "," + member(201, "CT1", 20, ",\"parent\":200") + ","
                + member(202, "CT2", 20, ",\"parent\":200") + "],\"bcm_extmodeldim\":[{\"id\":97,\"extmodelid\":95,\"dimension\":20,\"sequence\":1}]";
        // Prepends the ChangeType dimension to bcm_dimension. Replacing DATA's closing "]}}"
        // appends two E1 M_M01 rows, CT1 with 7 and CT2 with 3, closes the data array and then
        // adds the ChangeType tables.
        Start.boot(DATA.replace("\"bcm_dimension\":[", "\"bcm_dimension\":[" + dim(20, "ChangeType", "CT", "bcm_changetypemembertree") + ",")
                .replace("]}}", "," + row(705, "E1", "M_M01", 7).replace("\"numext1\"", "\"changetype\":\"CT1\",\"numext1\"") + ","
                        + row(706, "E1", "M_M01", 3).replace("\"numext1\"", "\"changetype\":\"CT2\",\"numext1\"") + "]" + ct + "}}"));
        FormulaConfig.getInstance().redoReadConfig();
        CalculateService service = new CalculateService(new CalContext("MOD1", "E1", "FY2024", "M_M01", "Actual", "CNY"));
        // The fixed part shared by both calls covers data model, field, scenario, year, period,
        // entity E1, currency, process and audit trail; the two arguments after it are the scope
        // and the except scope.
        String head = "XGetColSum(\"DM1\",\"AMT\",\"S.Actual\",\"FY.FY2024\",\"P.M_M01\",\"E.E1\",\"C.EC\",\"BP.IRpt\",\"AT.EntityInput\",";
        // E1 in M_M01 holds 10 with no change type, 7 on CT1 and 3 on CT2. With an empty scope and
        // CT1 excepted the result is 3, so the row without a change type is not counted either.
        ExpressStatus except = service.addCalculateExpress(head + "\"\",\"CT[CT1]\")");
        // CT and its descendants, less CT1, leave only CT2's 3.
        ExpressStatus both = service.addCalculateExpress(head + "\"CT[CT].IDescendants()\",\"CT[CT1]\")");
        service.batchCalculate();
        assertEquals(0, new BigDecimal("3").compareTo(new BigDecimal(String.valueOf(service.evalExpress(except)))));
        assertEquals(0, new BigDecimal("3").compareTo(new BigDecimal(String.valueOf(service.evalExpress(both)))));
    }
}
