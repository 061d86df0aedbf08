/*
 * Loads a seven-dimension model whose cube holds four Rpt cells, then runs two aggregation
 * builders against it and reads single cells back with an OlapCommand select.
 * MultiDimAggCommandBuilder sums children into a parent along the entity and process axes.
 * AggScriptBuilder rolls Account children into Total within a fixed dimension scope. The second
 * step is also checked for its effect on bcm_mergecontrol, where the aggregated entity's
 * calculatestatus changes.
 */
package kd.fi.bcm.business.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.OlapSourceEnum;

class CubeScriptBuilderTest {

    /**
     * Cell template where entity, account and value vary; the other five dimensions are fixed at
     * Rpt, FY2024, M_M01, MRpt and CNY, so every seeded cell shares them.
     */
    private static final String CELL = "{\"Entity\":\"%s\",\"Account\":\"%s\",\"Process\":\"Rpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\","
            + "\"Scenario\":\"MRpt\",\"Currency\":\"CNY\",\"value\":%s}";

    /**
     * Builds a dimension row as JSON; the id is also used as dseq.
     */
    private static String dim(long id, String number, String shortNumber, String tree) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"shortnumber\":\"%s\",\"model\":1,\"membermodel\":\"%s\",\"issysdimension\":true,"
                + "\"dseq\":%d}", id, number, shortNumber, tree, id);
    }

    /**
     * Builds a member row as JSON; when a parent is given it is inserted with its trailing comma
     * before aggoprt, and it is left out for a root.
     */
    private static String member(long id, String number, long dim, Long parent, String aggoprt) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"model\":1,\"dimension\":%d,%s\"aggoprt\":\"%s\"}", id, number, dim,
                parent == null ? "" : "\"parent\":" + parent + ",", aggoprt);
    }

    /**
     * Entity G (21) sits over A (22) and B (23), and only A gets currency 61, added by replacing
     * its closing brace. Total's children carry aggoprt 1 (AR), 2 (AP) and 5 (MEMO). The cells are
     * A AR 100, A AP 30, A MEMO 5 and B AR 50. Control row 91 is entity A with calculatestatus C.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[" + dim(11, "Entity", "E", "bcm_entitymembertree") + "," + dim(12, "Account", "A", "bcm_accountmembertree")
            + "," + dim(13, "Year", "FY", "bcm_fymembertree") + "," + dim(14, "Period", "P", "bcm_periodmembertree")
            + "," + dim(15, "Scenario", "S", "bcm_scenemembertree") + "," + dim(16, "Currency", "C", "bcm_currencymembertree")
            + "," + dim(17, "Process", "BP", "bcm_processmembertree") + "],"
            + "\"bcm_entitymembertree\":[" + member(20, "Entity", 11, null, "1") + "," + member(21, "G", 11, 20L, "1") + ","
            + member(22, "A", 11, 21L, "1").replace("}", ",\"currency\":61}") + "," + member(23, "B", 11, 21L, "1") + "],"
            + "\"bcm_accountmembertree\":[" + member(30, "Total", 12, null, "1") + "," + member(31, "AR", 12, 30L, "1") + ","
            + member(32, "AP", 12, 30L, "2") + "," + member(33, "MEMO", 12, 30L, "5") + "],"
            + "\"bcm_fymembertree\":[{\"id\":41,\"number\":\"FY2024\",\"model\":1,\"dimension\":13}],"
            + "\"bcm_periodmembertree\":[{\"id\":42,\"number\":\"M_M01\",\"model\":1,\"dimension\":14}],"
            + "\"bcm_scenemembertree\":[{\"id\":43,\"number\":\"MRpt\",\"model\":1,\"dimension\":15}],"
            + "\"bcm_currencymembertree\":[{\"id\":61,\"number\":\"CNY\",\"model\":1,\"dimension\":16}],"
            + "\"bcm_processmembertree\":[{\"id\":71,\"number\":\"Rpt\",\"model\":1,\"dimension\":17},"
            + "{\"id\":72,\"number\":\"SRPT\",\"model\":1,\"dimension\":17}],"
            + "\"bcm_mergecontrol\":[{\"id\":91,\"model\":1,\"scenario\":43,\"year\":41,\"period\":42,\"entity\":22,\"currencynumber\":\"CNY\","
            + "\"calculatestatus\":\"C\",\"flowstatus\":\"B\"}]},"
            + "\"cubes\":{\"M1\":{\"dimensions\":{\"Entity\":\"E\",\"Account\":\"A\",\"Process\":\"BP\",\"Year\":\"FY\",\"Period\":\"P\","
            + "\"Scenario\":\"S\",\"Currency\":\"C\"},\"cells\":[" + String.format(CELL, "A", "AR", 100) + "," + String.format(CELL, "A", "AP", 30) + ","
            + String.format(CELL, "A", "MEMO", 5) + "," + String.format(CELL, "B", "AR", 50) + "]}}}";

    /**
     * Reads one FMONEY value filtered only by entity, account and process; leaving the other
     * dimensions unfiltered works because every cell shares them. It returns the first row's
     * value, or null when no row matches, and closes the reader.
     */
    private static Object cell(String entity, String account, String process) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addFilter("Entity", entity);
        select.addFilter("Account", account);
        select.addFilter("Process", process);
        select.addMeasures("FMONEY");
        try (OlapDataReader reader = new OlapCommand(new OlapConnection("M1"), select).executeReader()) {
            return reader.next() ? reader.getValue(0) : null;
        }
    }

    /**
     * Compares by compareTo, so scale is ignored, and prints the actual value on failure; value
     * must be a BigDecimal.
     */
    private static void assertAmount(String expected, Object value) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) value), String.valueOf(value));
    }

    @Test
    void aggregationsSumTheChildrenIntoTheParentWithinTheScope() {
        Start.boot(DATA);

        // the unit merge's sum: G's SRPT is the Rpt of its children, in the scope's year and period
        MultiDimAggCommandBuilder sum = new MultiDimAggCommandBuilder("M1", OlapSourceEnum.C1);
        // Entity axis: G is built from A and B with the default add operator; each builtAggAxis
        // chain is closed by endBuilt.
        sum.builtAggAxis().setMainDimensionName(PresetConstant.ENTITY_DIM).setLeftAggExpressionItem("G")
                .setRightAggExpressionItemsByDefaultAddOprt("A", "B").endBuilt();
        // Process axis: SRPT is filled from Rpt.
        sum.builtAggAxis().setMainDimensionName(PresetConstant.PROCESS_DIM).setLeftAggExpressionItem("SRPT")
                .setRightAggExpressionItemsByDefaultAddOprt("Rpt").endBuilt();
        // Limits the scope to FY2024 and M_M01, then postCommand runs the built command.
        sum.builtFilter().addDimensionFilter(PresetConstant.FY_DIM, "FY2024").addDimensionFilter(PresetConstant.PERIOD_DIM, "M_M01")
                .endBuilt().postCommand();
        // G, AR, SRPT = A AR Rpt 100 + B AR Rpt 50 = 150.
        assertAmount("150", cell("G", "AR", "SRPT"));

        // a member aggregated from its children by their operators: AR added, AP subtracted, MEMO
        // skipped; only within the scope (entity A), and the aggregated organization must be
        // calculated again
        AggScriptBuilder agg = new AggScriptBuilder("M1");
        // The scope pins every dimension except Account, and Entity to A only.
        agg.addDimensionScope(PresetConstant.FY_DIM, "FY2024");
        agg.addDimensionScope(PresetConstant.PERIOD_DIM, "M_M01");
        agg.addDimensionScope(PresetConstant.SCENE_DIM, "MRpt");
        agg.addDimensionScope(PresetConstant.CURRENCY_DIM, "CNY");
        agg.addDimensionScope(PresetConstant.ENTITY_DIM, "A");
        agg.addDimensionScope(PresetConstant.PROCESS_DIM, "Rpt");
        // Total is rebuilt from its Account children according to their aggoprt.
        agg.addAggMember(PresetConstant.ACCOUNT_DIM, "Total");
        agg.execute();
        // For A: AR 100 - AP 30 = 70, with MEMO 5 left out.
        assertAmount("70", cell("A", "Total", "Rpt"));
        // B is outside the entity scope, so no Total cell is written for it even though B has AR
        // 50.
        assertNull(cell("B", "Total", "Rpt"));
        // Row 91, entity A, goes from calculatestatus C to A after the aggregation.
        assertEquals("A", QueryServiceHelper.queryOne("bcm_mergecontrol", "calculatestatus",
                new QFilter[] {new QFilter("id", "=", 91L)}).getString("calculatestatus"));
    }
}
