/*
 * Tests InvestUtils.deleteInvChangeStatus, called through Start.run with model, scenario, fiscal
 * year and period ids, against two change-status rows that differ only in scenario. The row for
 * scenario 31 is expected to be replaced by a new row with status true whose start and end times
 * span period M_M05, while the row for scenario 32 keeps its id and its false status.
 */
package kd.fi.bcm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InvestUtilsTest {

    private static final String DATA = "{\"entities\":{"
            + "\"bcm_fymembertree\":[{\"id\":11,\"number\":\"FY2024\"}],"
            + "\"bcm_periodmembertree\":[{\"id\":21,\"number\":\"M_M05\",\"effmonth\":5,\"effday\":1,\"expmonth\":5,\"expday\":31}],"
            + "\"bcm_invchangestatus\":[{\"id\":501,\"modelid\":1,\"scenarioid\":31,\"fyid\":11,\"periodid\":21,\"status\":false},"
            + "{\"id\":502,\"modelid\":1,\"scenarioid\":32,\"fyid\":11,\"periodid\":21,\"status\":false}]}}";

    @Test
    void deleteInvChangeStatusReplacesTheRowOfThatScenarioOnly() throws Exception {
        Start.boot(DATA);
        Start.run("call", "kd.fi.bcm.common.util.InvestUtils.deleteInvChangeStatus", "[1,31,11,21]");
        // Sorting by scenarioid puts the replaced scenario 31 row first and the untouched 32 row
        // second.
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_invchangestatus", "id,scenarioid,starttime,endtime,status",
                new QFilter[]{new QFilter("modelid", "=", 1L)}, "scenarioid");
        assertEquals(2, rows.size());
        assertNotEquals(501L, rows.get(0).getLong("id"));
        assertTrue(rows.get(0).getBoolean("status"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The expected start and end days follow effmonth/effday and expmonth/expday of period
        // M_M05.
        assertEquals("2024-05-01", day.format(rows.get(0).getDate("starttime")));
        assertEquals("2024-05-31", day.format(rows.get(0).getDate("endtime")));
        assertEquals(502L, rows.get(1).getLong("id"));
        assertFalse(rows.get(1).getBoolean("status"));
    }
}
