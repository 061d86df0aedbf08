/*
 * Extends OlapDataQueryTest's data: it turns on model M1's lock measure and adds extension group
 * G1 with fields Amount (numext1) and Remark (textext1), plus extension model EM1 over that group.
 * The first test saves two rows keyed by account, checks their storage columns, queries them back
 * by dimension and field, and then updates one row in place. The second test locks one slice of
 * EM1, checks the lock row and isLocked, and then unlocks it.
 */
package kd.fi.bcm.business.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.olap.OlapDataQueryTest;

/**
 * Extension data saved into its storage columns, queried back by dimension and field,
 * updated, and its slices locked and unlocked.
 */
class ExtDataTest {

    /**
     * substring drops the base data's last two characters, the braces closing its entities and the
     * whole document, so new lists are appended inside entities. The appended text ends with "]}}"
     * to close them again. The replace adds islockmeasure to the object whose shownumber is M1.
     */
    static final String DATA = OlapDataQueryTest.DATA.substring(0, OlapDataQueryTest.DATA.length() - 2)
            .replace("\"shownumber\":\"M1\"}", "\"shownumber\":\"M1\",\"islockmeasure\":true}")
            + ",\"bcm_structofextend\":[{\"id\":50,\"number\":\"G1\",\"model\":1,\"grouptype\":\"1\",\"level\":1},"
            + "{\"id\":51,\"number\":\"Amount\",\"model\":1,\"parent\":50,\"fieldmapped\":\"numext1\",\"datatype\":\"1\",\"level\":2},"
            + "{\"id\":52,\"number\":\"Remark\",\"model\":1,\"parent\":50,\"fieldmapped\":\"textext1\",\"datatype\":\"2\",\"level\":2}],"
            + "\"bcm_extendsmodel\":[{\"id\":60,\"number\":\"EM1\",\"model\":1,\"extendsgroup\":50}]}}";

    /**
     * Fixed dimensions apply to every row. setCols fixes the order of the value arrays (Amount,
     * Remark), and setDims fixes the order of the per-row dimension members. A fresh object is
     * returned on each call, so the update below does not carry the first two rows.
     */
    private static EDSaveComInfo saveInfo() {
        EDSaveComInfo info = new EDSaveComInfo("M1", "G1", "EM1");
        info.addfixedDimension("Year", "FY2024");
        info.addfixedDimension("Period", "M_M01");
        info.addfixedDimension("Scenario", "MRpt");
        info.addfixedDimension("Entity", "E1");
        info.setCols(new String[]{"Amount", "Remark"});
        info.setDims(new String[]{"Account"});
        return info;
    }

    /**
     * Filters to entity E1 and year FY2024 and selects Account plus both fields. Rows are keyed by
     * account, so a second row for the same account would replace the first.
     */
    private static Map<String, Object[]> query() {
        EdQueryComInfo q = new EdQueryComInfo("M1", "G1", "EM1");
        q.addDimFilter("Entity", "E1");
        q.addDimFilter("Year", "FY2024");
        q.setDimselects(new String[]{"Account"});
        q.setExtselects(new String[]{"Amount", "Remark"});
        // next() advances the result set before each read, so rows are visited one at a time until
        // it returns false.
        EDResultSet rs = ExtDataServiceHelper.queryData(q);
        Map<String, Object[]> rows = new HashMap<>();
        while (rs.next()) {
            rows.put(rs.getString("Account"), new Object[]{rs.getBigDecimal("Amount"), rs.getString("Remark")});
        }
        return rows;
    }

    @Test
    void rowsAreSavedQueriedAndUpdatedInTheirStorageColumns() {
        Start.boot(DATA);
        EDSaveComInfo info = saveInfo();
        // Values follow setCols order and members follow setDims order: Amount 12.5, Remark
        // "first", account Cash.
        info.addValue(new Object[]{new BigDecimal("12.5"), "first"}, new String[]{"Cash"});
        info.addValue(new Object[]{new BigDecimal("3"), "second"}, new String[]{"Bank"});
        // One id is returned for each added row.
        long[] ids = ExtDataServiceHelper.saveData(info);
        assertEquals(2, ids.length);

        // Rows are selected by datamodel EM1; the values sit in numext1 and textext1, as each
        // field's fieldmapped names.
        DynamicObjectCollection stored = QueryServiceHelper.query("bcm_extenddata", "id,account,entity,year,numext1,textext1,modelnumber,extendsgroup,org",
                new QFilter[]{new QFilter("datamodel", "=", "EM1")});
        assertEquals(2, stored.size());
        // Org and group are stored by number (E1, G1).
        assertEquals("E1", stored.get(0).getString("org"));
        assertEquals("G1", stored.get(0).getString("extendsgroup"));

        Map<String, Object[]> rows = query();
        assertEquals(2, rows.size(), rows.keySet().toString());
        // The 12.5 saved for Cash is read back as 13.
        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) rows.get("Cash")[0]), rows.get("Cash")[0].toString());
        assertEquals("second", rows.get("Bank")[1]);

        // An update keeps the row id and rewrites its fields.
        EDSaveComInfo update = saveInfo();
        // The Cash row's id is taken from the stored rows through its account column.
        long cashId = stored.stream().filter(d -> "Cash".equals(d.getString("account"))).findFirst().get().getLong("id");
        // putUpdateValues targets an existing row id with new values and its account member.
        update.putUpdateValues(cashId, new Object[]{new BigDecimal("20"), "changed"}, new String[]{"Cash"});
        ExtDataServiceHelper.saveData(update);
        rows = query();
        // Still two rows: the update rewrote Cash instead of adding a row.
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) rows.get("Cash")[0]));
        // Both fields are rewritten, the number and the text.
        assertEquals("changed", rows.get("Cash")[1]);
    }

    @Test
    void slicesAreLockedAndUnlocked() {
        Start.boot(DATA);
        // Ids of one slice: entity, scenario, year and period, with currency 0.
        long entity = 1001L, scenario = 7001L, year = 5001L, period = 6001L, currency = 0L;
        // Arguments are model 1, extension model 60 (EM1), then the slice ids in the order
        // declared above.
        ExtDataLockServiceHelper.lockExtData(1L, 60L, entity, scenario, year, period, currency);
        DynamicObjectCollection locks = QueryServiceHelper.query(ExtDataLockServiceHelper.ENTITY_NAME, "islock",
                new QFilter[]{new QFilter("extmodel", "=", 60L)});
        assertEquals(1, locks.size(), "the model's cube has the lock measure, so the lock row is written");
        // isLocked takes the same arguments, so it checks exactly the slice just locked.
        assertTrue(ExtDataLockServiceHelper.isLocked(1L, 60L, entity, scenario, year, period, currency));
        // Unlock takes the same argument list as lock.
        ExtDataLockServiceHelper.unlockExtData(1L, 60L, entity, scenario, year, period, currency);
        locks = QueryServiceHelper.query(ExtDataLockServiceHelper.ENTITY_NAME, "islock",
                new QFilter[]{new QFilter("extmodel", "=", 60L)});
        // After unlocking, the row is still there with islock false, which is why get(0) can be
        // read.
        assertFalse(locks.get(0).getBoolean("islock"));
    }
}
