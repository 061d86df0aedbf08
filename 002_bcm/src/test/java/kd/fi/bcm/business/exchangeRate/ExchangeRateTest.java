/*
 * Drives the exchange-rate services end to end over one booted model. Rates are imported for May,
 * a rate formula derives the average rates and a triangle rate, May is copied to June, a copy onto
 * itself is refused and May is cleared from the cube. The helpers build the boot JSON (dim,
 * member) and the period context passed to every service (ctx). Two read-backs check each step in
 * both stores: rates reads the rate table and cube reads the cube. A second test checks which root
 * is picked when an entity tree is built from query rows.
 */
package kd.fi.bcm.business.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Exchange rates imported, calculated by rate formulas (with triangle rates), copied and
 * cleared from the cube.
 */
public class ExchangeRateTest {

    /**
     * Builds one system dimension row for the boot JSON; tree names the entity that holds its
     * members and seq sets its order among the dimensions.
     */
    private static String dim(int id, String number, String shortNumber, String tree, int seq) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"shortnumber\":\"" + shortNumber + "\",\"model\":1,"
                + "\"membermodel\":\"" + tree + "\",\"issysdimension\":true,\"dseq\":" + seq + "}";
    }

    /**
     * Builds one member row whose dseq is taken from the id; parent is left out for a root, and
     * extra is pasted raw before the closing brace, so it must be empty or begin with a comma.
     */
    private static String member(int id, String number, int dimension, Integer parent, int level, boolean leaf, String extra) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"model\":1,\"dimension\":" + dimension
                + (parent == null ? "" : ",\"parent\":" + parent) + ",\"level\":" + level + ",\"isleaf\":" + leaf
                + ",\"dseq\":" + id + ",\"storagetype\":\"1\"" + extra + "}";
    }

    /**
     * Model M1 has one rate entity, RS01 (flagged isexchangerate), under RateEntity, and two rate
     * accounts under ExchangeRate. Process holds USD and EUR, Currency holds CNY and EUR, and the
     * periods are M_M05 and M_M06. One active formula sets RS01's AverageRate to half its
     * ClosingRate.
     */
    public static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\",\"shownumber\":\"M1\"}],"
            + "\"bcm_modelmanager\":[{\"id\":9,\"model\":1,\"user\":1001}],"
            + "\"bcm_dimension\":[" + dim(100, "Entity", "E", "bcm_entitymembertree", 1) + ","
            + dim(101, "Account", "A", "bcm_accountmembertree", 2) + "," + dim(102, "Process", "BP", "bcm_processmembertree", 3) + ","
            + dim(103, "Currency", "C", "bcm_currencymembertree", 4) + "," + dim(104, "Year", "FY", "bcm_fymembertree", 5) + ","
            + dim(105, "Period", "P", "bcm_periodmembertree", 6) + "," + dim(106, "Scenario", "S", "bcm_scenemembertree", 7) + "],"
            + "\"bcm_entitymembertree\":[" + member(1000, "Entity", 100, null, 1, false, ",\"longnumber\":\"Entity\"") + ","
            + member(1010, "RateEntity", 100, 1000, 2, false, ",\"longnumber\":\"Entity!RateEntity\"") + ","
            + member(1011, "RS01", 100, 1010, 3, true, ",\"longnumber\":\"Entity!RateEntity!RS01\",\"isexchangerate\":true") + "],"
            + "\"bcm_accountmembertree\":[" + member(2000, "Account", 101, null, 1, false, "") + ","
            + member(2001, "ExchangeRate", 101, 2000, 2, false, "") + "," + member(2002, "ClosingRate", 101, 2001, 3, true, "") + ","
            + member(2003, "AverageRate", 101, 2001, 3, true, "") + "],"
            + "\"bcm_processmembertree\":[" + member(3000, "Process", 102, null, 1, false, "") + ","
            + member(3001, "USD", 102, 3000, 2, true, "") + "," + member(3002, "EUR", 102, 3000, 2, true, "") + "],"
            + "\"bcm_currencymembertree\":[" + member(4000, "Currency", 103, null, 1, false, "") + ","
            + member(4001, "CNY", 103, 4000, 2, true, "") + "," + member(4002, "EUR", 103, 4000, 2, true, "") + "],"
            + "\"bcm_fymembertree\":[" + member(5000, "Year", 104, null, 1, false, "") + "," + member(5001, "FY2024", 104, 5000, 2, true, "") + "],"
            + "\"bcm_periodmembertree\":[" + member(6000, "Period", 105, null, 1, false, "") + ","
            + member(6005, "M_M05", 105, 6000, 2, true, ",\"effmonth\":5") + "," + member(6006, "M_M06", 105, 6000, 2, true, ",\"effmonth\":6") + "],"
            + "\"bcm_scenemembertree\":[" + member(7000, "Scenario", 106, null, 1, false, "") + "," + member(7001, "MRpt", 106, 7000, 2, true, "") + "],"
            + "\"bcm_rateformula\":[{\"id\":801,\"number\":\"F1\",\"model\":1,\"entity\":1011,\"account\":2003,"
            + "\"formula\":\"ClosingRate*0.5\",\"status\":\"1\",\"executionorder\":1}]}}";

    /**
     * Service context for RS01 in FY2024 and scenario MRpt at the given period; only the period
     * differs between the May and June contexts.
     */
    private static FixedItem ctx(long periodId, String period) {
        return FixedItem.newOne(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(7001L, "MRpt"), SimpleItem.newOne(5001L, "FY2024"),
                SimpleItem.newOne(periodId, period), SimpleItem.newOne(1011L, "RS01"));
    }

    /**
     * Reads the model's rate rows for one period, keyed "source>target" such as "USD>CNY"; a
     * second row with the same pair would replace the first in the map.
     */
    private static Map<String, DynamicObject> rates(long periodId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_exchagerate",
                "id,source.number src,target.number tgt,periodend,average,triangle",
                new QFilter[]{new QFilter("model", "=", 1L), new QFilter("period", "=", periodId)});
        Map<String, DynamicObject> map = new HashMap<>();
        rows.forEach(r -> map.put(r.getString("src") + ">" + r.getString("tgt"), r));
        return map;
    }

    /**
     * Reads RS01's May money cells on one rate account, keyed "Process|Currency", so the USD to
     * CNY rate sits at "USD|CNY"; a cell that is absent gives null from the map.
     */
    private static Map<String, Object> cube(String account) {
        SQLBuilder sql = new SQLBuilder("M1");
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField("Process", "Currency");
        sql.addFilter("Account", account);
        sql.addFilter("Entity", "RS01");
        sql.addFilter("Year", "FY2024");
        sql.addFilter("Period", "M_M05");
        sql.addFilter("Scenario", "MRpt");
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        return rs.asMap("|", java.util.Arrays.asList("Process", "Currency"));
    }

    @Test
    void ratesAreImportedCalculatedWithTrianglesCopiedAndCleared() {
        Start.boot(DATA);
        // Cleared right after boot so that the later log check sees only entries written by this
        // test's services.
        LogServiceImpl.clear();
        FixedItem may = ctx(6005L, "M_M05");
        // Rows are source currencies and columns are target currencies: USD to CNY is 7.2 and USD
        // to EUR is 0.9.
        Table<String, String, BigDecimal> imported = HashBasedTable.create();
        imported.put("USD", "CNY", new BigDecimal("7.2"));
        imported.put("USD", "EUR", new BigDecimal("0.9"));
        ResultBox box = ExchageRateServiceHelper.sysImportRate(may, imported);
        assertTrue(!box.isError(), box.getMessageText());
        Map<String, DynamicObject> rows = rates(6005L);
        // compareTo is used instead of equals so that 7.2 and 7.20 match; the imported rate must
        // land both as the table's period-end value and in the cube's ClosingRate.
        assertEquals(0, new BigDecimal("7.2").compareTo(rows.get("USD>CNY").getBigDecimal("periodend")));
        assertEquals(0, new BigDecimal("7.2").compareTo((BigDecimal) cube("ClosingRate").get("USD|CNY")));

        // The formula ClosingRate*0.5 on AverageRate gives 7.2 * 0.5 = 3.6 for CNY and 0.9 * 0.5 =
        // 0.45 for EUR; the box carries the number of the rate entity that was calculated.
        ResultBox calc = ExchageRateServiceHelper.calcaluateRateFormula(may);
        assertEquals("RS01", calc.getData());
        rows = rates(6005L);
        assertEquals(0, new BigDecimal("3.6").compareTo(rows.get("USD>CNY").getBigDecimal("average")));
        assertEquals(0, new BigDecimal("0.45").compareTo(rows.get("USD>EUR").getBigDecimal("average")));
        // EUR to CNY is derived through USD as 7.2 / 0.9 = 8, and the row records USD as its
        // triangle currency.
        DynamicObject triangle = rows.get("EUR>CNY");
        assertEquals("USD", triangle.getString("triangle"));
        assertEquals(0, new BigDecimal("8").compareTo(triangle.getBigDecimal("periodend")));
        assertEquals(0, new BigDecimal("3.6").compareTo((BigDecimal) cube("AverageRate").get("USD|CNY")));

        // Copies May's rates into M_M06; June must keep the 7.2 rate and a non-blank triangle
        // currency on the derived EUR>CNY row.
        ResultBox copied = ExchangeRateCopyServiceHelper.copyData(may, ctx(6006L, "M_M06"));
        assertTrue(!copied.isError(), copied.getMessageText());
        Map<String, DynamicObject> june = rates(6006L);
        assertEquals(0, new BigDecimal("7.2").compareTo(june.get("USD>CNY").getBigDecimal("periodend")));
        assertFalse(june.get("EUR>CNY").getString("triangle").trim().isEmpty());
        assertFalse(LogServiceImpl.getLogs().isEmpty(), "the copy writes an operation log");

        // Source and target contexts are equal here, so the copy must come back as an error box.
        assertTrue(ExchangeRateCopyServiceHelper.copyData(may, ctx(6005L, "M_M05")).isError(), "a copy onto its own source is refused");

        // Clearing empties the cube cells, while the table keeps its three May rows: USD>CNY,
        // USD>EUR and EUR>CNY.
        ExchangeRateCopyServiceHelper.deleteExchangeRate(may);
        assertNull(cube("ClosingRate").get("USD|CNY"));
        assertEquals(3, rates(6005L).size());
    }

    @Test
    void rateEntityIsTheTreeRootAfterASiblingRow() {
        // Inserts a leaf E1 under the root Entity ahead of the other entity rows. Sorted by id
        // descending, the query yields E1, RS01 and then RateEntity, and E1's parent is not among
        // the rows.
        Start.boot(DATA.replace("\"bcm_entitymembertree\":[", "\"bcm_entitymembertree\":[" + member(1020, "E1", 100, 1000, 2, true, "") + ","));
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,parent.id as parent_id,issharescene",
                new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(1010L, 1011L, 1020L))}, "id desc");
        // Even though E1 comes first, the tree must be rooted at RateEntity with RS01 as its first
        // child.
        OrgTreeNode root = RateSchemeServiceHelper.getOrgTree(rows, "1");
        assertEquals("RateEntity", root == null ? null : root.getNumber());
        assertEquals("RS01", ((OrgTreeNode) root.getChildren().get(0)).getNumber());
    }
}
