/*
 * Builds a minimal model in JSON: eight dimensions, org E1 in USD under parent P1 in CNY, a Cash
 * account, and one cube cell holding 100. It boots that model, imports a USD-to-CNY rate of 7.2
 * for scheme RS01, and runs the two-currency conversion path for E1. The cell helper reads the
 * Cash amount back per currency to show the converted and source values and the finished mark. The
 * source cell is then rewritten to 200 and the path is run twice more, to show which run picks the
 * new amount up.
 */
package kd.fi.bcm.business.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.server.OlapServer;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * A report conversion run - the cube cells an org stored in its own currency (USD) are
 * converted into its parent's currency (CNY) at the org's rate scheme's closing rate and saved.
 */
public class ConvertRunTest {

    /**
     * Builds one bcm_dimension JSON object with model 1 and issysdimension true. Each call gives
     * the dimension's id, number, short number, the entity holding its members, and its order. For
     * example, dim(103, "Currency", "C", "bcm_currencymembertree", 4) declares the Currency
     * dimension whose members are read from bcm_currencymembertree.
     */
    private static String dim(int id, String number, String shortNumber, String tree, int seq) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"shortnumber\":\"" + shortNumber + "\",\"model\":1,"
                + "\"membermodel\":\"" + tree + "\",\"issysdimension\":true,\"dseq\":" + seq + "}";
    }

    /**
     * Builds one member JSON object whose dseq equals its id. A null parent gives a root with no
     * parent key and level 1; any other parent gives level 2. Deeper members, such as RS01 and E1
     * at level 3, are therefore written out by hand in DATA. The extra string is appended raw, so
     * it must be empty or start with a comma, as in ",\"currency\":4001".
     */
    private static String member(int id, String number, int dimension, Integer parent, boolean leaf, String extra) {
        // The level comes only from whether a parent is given, not from the parent's own level.
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"model\":1,\"dimension\":" + dimension
                + (parent == null ? "" : ",\"parent\":" + parent) + ",\"level\":" + (parent == null ? 1 : 2) + ",\"isleaf\":" + leaf
                + ",\"dseq\":" + id + ",\"storagetype\":\"1\"" + extra + "}";
    }

    /** Org E1 (USD, converted by rate scheme RS01) under P1 (CNY); the cash account converts at the closing rate. */
    public static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\",\"shownumber\":\"M1\"}],"
            + "\"bcm_modelmanager\":[{\"id\":9,\"model\":1,\"user\":1001}],"
            + "\"bcm_dimension\":[" + dim(100, "Entity", "E", "bcm_entitymembertree", 1) + ","
            + dim(101, "Account", "A", "bcm_accountmembertree", 2) + "," + dim(102, "Process", "BP", "bcm_processmembertree", 3) + ","
            + dim(103, "Currency", "C", "bcm_currencymembertree", 4) + "," + dim(104, "Year", "FY", "bcm_fymembertree", 5) + ","
            + dim(105, "Period", "P", "bcm_periodmembertree", 6) + "," + dim(106, "Scenario", "S", "bcm_scenemembertree", 7) + ","
            + dim(108, "ChangeType", "CT", "bcm_changetypemembertree", 8) + "],"
            + "\"bcm_entitymembertree\":[" + member(1000, "Entity", 100, null, false, ",\"longnumber\":\"Entity\"") + ","
            + member(1010, "RateEntity", 100, 1000, false, ",\"longnumber\":\"Entity!RateEntity\"") + ","
            + "{\"id\":1011,\"number\":\"RS01\",\"model\":1,\"dimension\":100,\"parent\":1010,\"level\":3,\"isleaf\":true,\"dseq\":1011,"
            + "\"storagetype\":\"1\",\"longnumber\":\"Entity!RateEntity!RS01\",\"isexchangerate\":true},"
            + member(1030, "P1", 100, 1000, false, ",\"longnumber\":\"Entity!P1\",\"currency\":4001") + ","
            + "{\"id\":1020,\"number\":\"E1\",\"model\":1,\"dimension\":100,\"parent\":1030,\"level\":3,\"isleaf\":true,\"dseq\":1020,"
            + "\"storagetype\":\"1\",\"longnumber\":\"Entity!P1!E1\",\"currency\":4003,\"isautoconvert\":true,\"ratescheme\":1011}],"
            + "\"bcm_accountmembertree\":[" + member(2000, "Account", 101, null, false, "") + ","
            + member(2001, "ExchangeRate", 101, 2000, false, "") + "," + member(2002, "ClosingRate", 101, 2001, true, "") + ","
            + member(2003, "AverageRate", 101, 2001, true, "") + ","
            + member(2010, "Cash", 101, 2000, true, ",\"accounttype\":\"1\",\"exchange\":\"2\",\"drcrdirect\":\"1\"") + "],"
            + "\"bcm_processmembertree\":[" + member(3000, "Process", 102, null, false, "") + ","
            + member(3001, "USD", 102, 3000, true, "") + "," + member(3010, "Rpt", 102, 3000, false, "") + ","
            + member(3011, "IRpt", 102, 3010, true, "") + "],"
            + "\"bcm_currencymembertree\":[" + member(4000, "Currency", 103, null, false, "") + ","
            + member(4001, "CNY", 103, 4000, true, "") + "," + member(4003, "USD", 103, 4000, true, "") + "],"
            + "\"bcm_fymembertree\":[" + member(5000, "Year", 104, null, false, "") + "," + member(5001, "FY2024", 104, 5000, true, "") + "],"
            + "\"bcm_periodmembertree\":[" + member(6000, "Period", 105, null, false, "") + ","
            + member(6004, "M_M04", 105, 6000, true, ",\"effmonth\":4") + "," + member(6005, "M_M05", 105, 6000, true, ",\"effmonth\":5") + "],"
            + "\"bcm_scenemembertree\":[" + member(7000, "Scenario", 106, null, false, "") + ","
            + member(7001, "MRpt", 106, 7000, true, ",\"dchangetype\":\"2\"") + "],"
            + "\"bcm_changetypemembertree\":[" + member(8000, "ChangeType", 108, null, false, "") + ","
            + member(8001, "EOP", 108, 8000, true, ",\"changeway\":\"1\"") + "],"
            + "\"bcm_periodsetting\":[{\"model\":1,\"entity\":1020,\"scenario\":7001,\"year\":5001,\"period\":6005,\"datastatus\":true}]"
            + "},\"cubes\":{\"M1\":{\"aggregation\":{\"Process\":{\"Rpt\":{\"IRpt\":1}}},\"cells\":["
            + "{\"Entity\":\"E1\",\"Account\":\"Cash\",\"Process\":\"IRpt\",\"Currency\":\"USD\",\"Year\":\"FY2024\","
            + "\"Period\":\"M_M05\",\"Scenario\":\"MRpt\",\"ChangeType\":\"EOP\",\"value\":100}]}}}";

    /**
     * Reads FMONEY for Cash at one entity and currency, with every other dimension pinned to the
     * single stored cell's members. The query result is keyed by the selected Account member, so
     * get("Cash") picks that cell's value. It is returned untyped, and callers turn it into a
     * BigDecimal through String.valueOf.
     */
    static Object cell(String entity, String currency) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.setMeasures(Arrays.asList("FMONEY"));
        info.setDimensions(new ArrayList<>(Arrays.asList("Account")));
        info.addFilter("Entity", entity);
        info.addFilter("Currency", currency);
        // The cell is stored at leaf IRpt, which the cube's aggregation places under Rpt.
        info.addFilter("Process", "IRpt");
        info.addFilter("Year", "FY2024");
        info.addFilter("Period", "M_M05");
        info.addFilter("Scenario", "MRpt");
        info.addFilter("ChangeType", "EOP");
        info.addFilter("Account", "Cash");
        // Account is the only selected dimension, so the returned map has one entry per account
        // member.
        return OlapServiceHelper.queryData(info, "M1").get("Cash");
    }

    /**
     * The second half depends on the first: it needs the converted CNY cell of 720 to already
     * exist.
     */
    @Test
    void orgCellsAreConvertedIntoTheParentCurrencyAtTheClosingRate() {
        Start.boot(DATA);
        // Same model, scenario, year, period and scheme ids as in DATA, with 1011 being E1's
        // ratescheme.
        FixedItem may = FixedItem.newOne(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(7001L, "MRpt"),
                SimpleItem.newOne(5001L, "FY2024"), SimpleItem.newOne(6005L, "M_M05"), SimpleItem.newOne(1011L, "RS01"));
        Table<String, String, BigDecimal> rates = HashBasedTable.create();
        // One stored rate, USD to CNY at 7.2, which the run below uses as the closing rate.
        rates.put("USD", "CNY", new BigDecimal("7.2"));
        // Conversion reads this rate, so a failed import would make every amount below wrong.
        assertFalse(ExchageRateServiceHelper.sysImportRate(may, rates).isError());

        // The path lists the source currency first (4003 USD, E1's own) and then the target (4001
        // CNY, P1's). The call returns a set of error messages.
        Set<String> errors = ConvertServiceHelper.convertByPath(Arrays.asList(Pair.onePair(4003L, "USD"), Pair.onePair(4001L, "CNY")),
                Pair.onePair(1L, "M1"), Pair.onePair(1020L, "E1"), Pair.onePair(5001L, "FY2024"), Pair.onePair(6005L, "M_M05"),
                Pair.onePair(7001L, "MRpt"));
        // Passing the set as the failure message shows why a failed run failed.
        assertTrue(errors.isEmpty(), errors.toString());
        // Traced: 100 USD × 7.2 = 720 written to E1's CNY cell.
        assertEquals(0, new BigDecimal("720").compareTo(new BigDecimal(String.valueOf(cell("E1", "CNY")))));
        // Conversion writes only the target currency; the USD source cell keeps its 100.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(String.valueOf(cell("E1", "USD")))));
        // Arguments are model, scenario, year, period, entity, source currency, process Rpt (the
        // parent of IRpt) and target currency. A true result means the run recorded this
        // conversion as done.
        assertTrue(ConvertUtil.isConvertFinish("M1", "MRpt", "FY2024", "M_M05", "E1", "USD", "Rpt", "CNY"));

        // once converted, a run that is not forced leaves the converted cells; a forced run converts again
        Map<String, String> point = new HashMap<>();
        // The point names one member for each of the eight dimensions, which is exactly the stored
        // USD cell.
        point.put("Entity", "E1");
        point.put("Account", "Cash");
        point.put("Process", "IRpt");
        point.put("Currency", "USD");
        point.put("Year", "FY2024");
        point.put("Period", "M_M05");
        point.put("Scenario", "MRpt");
        point.put("ChangeType", "EOP");
        // Writing straight to the cube changes the source to 200 without converting, so the CNY
        // cell still holds the old 720.
        OlapServer.cube("M1").write(point, Collections.singletonMap("FMONEY", new BigDecimal("200")));
        // The same two-step path is reused for both reruns below.
        List<Pair<Long, String>> path = Arrays.asList(Pair.onePair(4003L, "USD"), Pair.onePair(4001L, "CNY"));
        // The two reruns differ only in their last flag; here it is false.
        ConvertServiceHelper.convertByPath(path, Pair.onePair(1L, "M1"), Pair.onePair(1020L, "E1"), Pair.onePair(5001L, "FY2024"),
                Pair.onePair(6005L, "M_M05"), Pair.onePair(7001L, "MRpt"), true, false);
        // The cell still holds 720 rather than 200 × 7.2, so this run left the earlier result in
        // place.
        assertEquals(0, new BigDecimal("720").compareTo(new BigDecimal(String.valueOf(cell("E1", "CNY")))));
        // The same call with the last flag set to true.
        ConvertServiceHelper.convertByPath(path, Pair.onePair(1L, "M1"), Pair.onePair(1020L, "E1"), Pair.onePair(5001L, "FY2024"),
                Pair.onePair(6005L, "M_M05"), Pair.onePair(7001L, "MRpt"), true, true);
        // Traced: 200 × 7.2 = 1440, so this run re-read the source and overwrote the CNY cell.
        assertEquals(0, new BigDecimal("1440").compareTo(new BigDecimal(String.valueOf(cell("E1", "CNY")))));
    }
}
