/*
 * Boots the investment model with merge-structure rows for A and B under Group in scenario MRpt,
 * year FY2024 and period M01. It also has a period setting for Group in M02 and three change
 * cases. The first test copies Group's merge structure from M01 to M02, then tries M03, which has
 * no period setting. The second loads cases 901 and 903 and checks which of them the enable check
 * reports, with case 902 already enabled.
 */
package kd.fi.bcm.business.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeCaseService;
import kd.fi.bcm.common.Tuple;

/**
 * The merge structure copied from another period to the merge node's children, and the
 * check that a change case to enable does not overlap an enabled one.
 */
class InvestStructureCopyTest {

    /**
     * Each change case covers scenario MRpt (7001) and one Account member (dimension 101) with
     * scope 10. The status is written unquoted, as a JSON boolean.
     */
    private static String changeCase(int id, boolean status, int account) {
        return "{\"id\":" + id + ",\"number\":\"CASE" + id + "\",\"model\":1,\"changetype\":\"1\",\"chargeagainst\":false,\"status\":" + status
                + ",\"scenarios\":[{\"scenariomeb\":7001,\"scenarioscope\":\"10\",\"isexcept\":\"0\"}]"
                + ",\"dimscope\":[{\"dimension\":101,\"memberid\":" + account + ",\"scope\":10}]}";
    }

    /**
     * Cases 901 and 902 both cover account LTEI (2001), while 903 covers Equity (2002); only 902
     * is enabled.
     */
    static final String DATA = InvTestData.model()
            .add("bcm_mergestructinfo", "{\"id\":71,\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"orgpnumber\":\"Group\","
                    + "\"orgnumber\":\"A\",\"ismerge\":true,\"mergemethod\":\"1\"}")
            .add("bcm_mergestructinfo", "{\"id\":72,\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"orgpnumber\":\"Group\","
                    + "\"orgnumber\":\"B\",\"ismerge\":false,\"mergemethod\":\"1\"}")
            .add("bcm_periodsetting", "{\"id\":81,\"model\":1,\"entity\":1001,\"scenario\":7001,\"year\":5001,\"period\":6002,\"datastatus\":true}")
            .add("bcm_invchangecaseentity", changeCase(901, false, 2001))
            .add("bcm_invchangecaseentity", changeCase(902, true, 2001))
            .add("bcm_invchangecaseentity", changeCase(903, false, 2002))
            .json();

    @Test
    void copiesTheMergeStructure() {
        Start.boot(DATA);
        // Only the merge structure is chosen for copying, and the source is scenario 7001, year
        // 5001, period 6001.
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("copyway", "1");
        returnData.put("mergenode", false);
        returnData.put("mergestruct", true);
        returnData.put("investref", false);
        returnData.put("dynamictype", false);
        returnData.put("copyallstruct", false);
        returnData.put("sceneId", 7001L);
        returnData.put("yearId", 5001L);
        returnData.put("periodId", 6001L);
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(1001L, "bcm_entitymembertree");
        // The target is period M02 (6002). An empty first element of the result means no error.
        Tuple<String, String, String> result = InvestServiceHelper.periodCopy(returnData, group, 1L, 7001L, 5001L, 6002L);
        assertEquals("", result.p1);
        Map<String, Boolean> copied = new HashMap<>();
        QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,ismerge", new QFilter[]{new QFilter("period", "=", 6002L)})
                .forEach(d -> copied.put(d.getString("orgnumber"), d.getBoolean("ismerge")));
        assertEquals(Boolean.TRUE, copied.get("A"));
        assertEquals(Boolean.FALSE, copied.get("B"));
        // Exactly the two M01 rows arrive in M02, each keeping its ismerge flag.
        assertEquals(2, copied.size());

        // a period that is not open is reported, and nothing is copied there
        Tuple<String, String, String> closed = InvestServiceHelper.periodCopy(returnData, group, 1L, 7001L, 5001L, 6003L);
        // The report for the unopened period is the third element of the tuple, and it names
        // Group.
        assertTrue(closed.p3.contains("Group"), closed.p3);
        assertEquals(0, QueryServiceHelper.query("bcm_mergestructinfo", "id", new QFilter[]{new QFilter("period", "=", 6003L)}).size());
    }

    @Test
    void refusesOverlappingChangeCases() {
        Start.boot(DATA);
        InvChangeCaseService service = new InvChangeCaseService(1L);
        // Only 901 and 903 are checked; 902 is not in the list and stays enabled in storage, so
        // the overlap is detected against stored data.
        DynamicObject[] toEnable = BusinessDataServiceHelper.load(new Object[]{901L, 903L},
                kd.bos.entity.EntityMetadataCache.getDataEntityType(InvChangeCaseService.ENTITY_NAME));
        StringJoiner msg = service.enableCheck(Arrays.asList(toEnable));
        // case 901 covers the account enabled case 902 covers; case 903 another account
        assertTrue(msg.toString().contains("901"), msg.toString());
        assertFalse(msg.toString().contains("903"), msg.toString());
    }
}
