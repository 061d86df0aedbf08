/*
 * Loads a five-dimension model, writes three money cells through OlapSaveBuilder, and reads them
 * back by several routes that must agree. Through SQLBuilder and OlapServiceHelper.queryData the
 * result is read as a map, as a row array and by cursor, then again after one filter is replaced.
 * The same cells are also read through the streaming MDResultSetReader and through
 * OlapDataQueryHelper.queryData driven by a QueryOlapDataDTO. Each test boots and saves afresh.
 * The API test also covers parameter checks: a missing fixDim and an unknown dimension each fail.
 * Amounts are compared with compareTo, so scale differences such as 7 against 7.00 do not matter.
 */
package kd.fi.bcm.business.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.fi.bcm.business.dimension.api.ApiResultDTO;
import kd.fi.bcm.business.dimension.api.QueryOlapDataDTO;
import kd.fi.bcm.business.dimension.api.QueryOlapScope;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Cube data written through the save builder and read back through the select builder,
 * the result set (rows, maps), the streaming reader and the data query API.
 */
public class OlapDataQueryTest {

    /**
     * Builds a dimension row as JSON, flagged issysdimension, naming its member tree entity and
     * storing seq as dseq.
     */
    private static String dim(int id, String number, String shortNumber, String tree, int seq) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"shortnumber\":\"" + shortNumber
                + "\",\"model\":1,\"membermodel\":\"" + tree + "\",\"issysdimension\":true,\"dseq\":" + seq + "}";
    }

    /**
     * Builds a member row as JSON. The parent key is left out when parent is null (a root), dseq
     * repeats the id, and name is the number plus " name", which is why the API returns values
     * such as E1|E1 name.
     */
    private static String member(int id, String number, int dimension, Integer parent, int level, boolean leaf) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + " name\",\"model\":1,\"dimension\":" + dimension
                + (parent == null ? "" : ",\"parent\":" + parent) + ",\"level\":" + level + ",\"isleaf\":" + leaf
                + ",\"dseq\":" + id + ",\"storagetype\":\"1\",\"status\":\"C\"}";
    }

    /**
     * Every dimension has a root and leaf members. Only Entity and Account have two leaves each,
     * giving the E1/E2 by Cash/Bank grid the tests read. The bcm_modelmanager row ties the context
     * user 1001 to model 1.
     */
    public static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\",\"shownumber\":\"M1\"}],"
            + "\"bcm_modelmanager\":[{\"id\":9,\"model\":1,\"user\":1001}],"
            + "\"bcm_dimension\":[" + dim(100, "Entity", "E", "bcm_entitymembertree", 1) + ","
            + dim(101, "Account", "A", "bcm_accountmembertree", 2) + "," + dim(104, "Year", "FY", "bcm_fymembertree", 3) + ","
            + dim(105, "Period", "P", "bcm_periodmembertree", 4) + "," + dim(106, "Scenario", "S", "bcm_scenemembertree", 5) + "],"
            + "\"bcm_entitymembertree\":[" + member(1000, "Entity", 100, null, 1, false) + ","
            + member(1001, "E1", 100, 1000, 2, true) + "," + member(1002, "E2", 100, 1000, 2, true) + "],"
            + "\"bcm_accountmembertree\":[" + member(2000, "Account", 101, null, 1, false) + ","
            + member(2001, "Cash", 101, 2000, 2, true) + "," + member(2002, "Bank", 101, 2000, 2, true) + "],"
            + "\"bcm_fymembertree\":[" + member(5000, "Year", 104, null, 1, false) + "," + member(5001, "FY2024", 104, 5000, 2, true) + "],"
            + "\"bcm_periodmembertree\":[" + member(6000, "Period", 105, null, 1, false) + "," + member(6001, "M_M01", 105, 6000, 2, true) + "],"
            + "\"bcm_scenemembertree\":[" + member(7000, "Scenario", 106, null, 1, false) + "," + member(7001, "MRpt", 106, 7000, 2, true) + "]"
            + "}}";

    /**
     * Writes three cells at FY2024, M_M01 and MRpt; each String[] follows the cross dimension
     * order, Entity then Account. E2|Bank is never written, so every full read expects three cells
     * summing to 100 + 25.5 + 7 = 132.5.
     */
    private static void save() {
        OlapSaveBuilder save = new OlapSaveBuilder("M1");
        save.addFixedDimension("Year", "FY2024");
        save.addFixedDimension("Period", "M_M01");
        save.addFixedDimension("Scenario", "MRpt");
        save.setCrossDimensions("Entity", "Account");
        List<Pair<String[], Object>> cells = new ArrayList<>();
        cells.add(Pair.onePair(new String[]{"E1", "Cash"}, new BigDecimal("100")));
        cells.add(Pair.onePair(new String[]{"E1", "Bank"}, new BigDecimal("25.5")));
        cells.add(Pair.onePair(new String[]{"E2", "Cash"}, new BigDecimal("7")));
        save.setCellSet(cells);
        save.doSave();
    }

    /**
     * Base query: the money measure, with Entity and Account as output columns and the three fixed
     * dimensions as filters. Entity and Account are not filtered, so the query covers all saved
     * cells.
     */
    private static SQLBuilder select() {
        SQLBuilder sql = new SQLBuilder("M1");
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField("Entity", "Account");
        sql.addFilter("Year", "FY2024");
        sql.addFilter("Period", "M_M01");
        sql.addFilter("Scenario", "MRpt");
        return sql;
    }

    @Test
    void selectBuilderResultSetAndReaderReadTheSavedCells() throws Exception {
        Start.boot(DATA);
        save();

        SQLBuilder sql = select();
        // These filters name every saved entity and account, so the result still holds all three
        // cells.
        sql.addFilter("Entity", "E1", "E2");
        sql.addFilter("Account", "Cash", "Bank");
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        // asMap joins each row's Entity and Account values with the given separator to form the
        // key, so E1 and Bank give E1|Bank, mapped to the measure value.
        Map<String, Object> map = rs.asMap("|", Arrays.asList("Entity", "Account"));
        // Three keys, not four, because the unsaved E2|Bank cell produces no row.
        assertEquals(3, map.size(), map.toString());
        assertEquals(0, new BigDecimal("25.5").compareTo((BigDecimal) map.get("E1|Bank")));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) map.get("E2|Cash")));
        assertEquals(3, rs.getRows().length);
        Map<String, BigDecimal> byRow = new HashMap<>();
        // Moves the cursor before the first row so next() walks the whole set from the start.
        rs.beforeFirst();
        while (rs.next()) {
            Row row = rs.getRow();
            assertTrue(row != null);
            // Builds the same Entity|Account key by hand from the cursor's column values, so it
            // can be checked against the asMap keys.
            byRow.put(rs.getString("Entity") + "|" + rs.getString("Account"), rs.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
        }
        assertEquals(0, new BigDecimal("100").compareTo(byRow.get("E1|Cash")));

        // A filter replaced narrows the rows; the filter members are those last set.
        sql.replaceOrAddFilter("Entity", "E2");
        assertEquals(new java.util.HashSet<>(Arrays.asList("E2")), sql.getFilterMembers("Entity"));
        MDResultSet onlyE2 = OlapServiceHelper.queryData(sql);
        // E2 has only the Cash cell, so the narrowed query returns one row.
        assertEquals(1, onlyE2.getRows().length);

        // The streaming reader gives the same cells.
        int count = 0;
        BigDecimal sum = BigDecimal.ZERO;
        // A fresh select() without Entity or Account filters; try-with-resources closes the reader
        // after the loop.
        try (MDResultSetReader reader = OlapServiceHelper.queryDataReader(select())) {
            while (reader.next()) {
                count++;
                sum = sum.add((BigDecimal) reader.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            }
        }
        assertEquals(3, count);
        // 100 + 25.5 + 7 = 132.5, compared with compareTo.
        assertEquals(0, new BigDecimal("132.5").compareTo(sum));
    }

    @Test
    void dataQueryApiChecksItsParametersAndReturnsRowsWithNames() {
        Start.boot(DATA);
        save();

        QueryOlapDataDTO dto = new QueryOlapDataDTO();
        // An empty DTO comes back with success false; the message argument records that fixDim is
        // the missing parameter.
        assertFalse(OlapDataQueryHelper.queryData("M1", dto).isSuccess(), "fixDim is required");

        Map<String, String> fix = new HashMap<>();
        fix.put("Year", "FY2024");
        fix.put("Period", "M_M01");
        fix.put("Scenario", "MRpt");
        dto.setFixDim(fix);
        // A LinkedHashSet keeps Entity before Account, and each returned row follows that order:
        // column 0 is the entity, column 1 the account, column 2 the value.
        dto.setShowDims(new LinkedHashSet<>(Arrays.asList("Entity", "Account")));
        QueryOlapScope entity = new QueryOlapScope();
        entity.setDim("Entity");
        entity.setVal(new ArrayList<>(Arrays.asList("E1")));
        dto.setFilters(new ArrayList<>(Arrays.asList(entity)));
        dto.setIgnorePermission(true);
        // includeName makes each dimension column number|name instead of the bare number.
        dto.setIncludeName(true);

        ApiResultDTO result = OlapDataQueryHelper.queryData("M1", dto);
        assertTrue(result.isSuccess(), result.getErrorMsg());
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) result.getData();
        @SuppressWarnings("unchecked")
        List<List<Object>> rows = (List<List<Object>>) data.get("datas");
        // E1 has two saved cells, Cash and Bank, so two rows come back.
        assertEquals(2, rows.size(), rows.toString());
        Map<String, Object> byAccount = new HashMap<>();
        rows.forEach(r -> {
            assertEquals("E1|E1 name", r.get(0));
            byAccount.put((String) r.get(1), r.get(2));
        });
        // The value goes through String to BigDecimal before the compare, so the check does not
        // depend on its runtime type; Cash for E1 is 100.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(String.valueOf(byAccount.get("Cash|Cash name")))));

        QueryOlapScope unknown = new QueryOlapScope();
        // A filter on Nope, a dimension the model does not have, makes the whole query fail.
        unknown.setDim("Nope");
        unknown.setVal(Arrays.asList("x"));
        dto.setFilters(new ArrayList<>(Arrays.asList(unknown)));
        assertFalse(OlapDataQueryHelper.queryData("M1", dto).isSuccess());
    }
}
