/*
 * Adds shareholdings through InvShareRelaHelper, checks the refusals, then recalculates static and
 * dynamic ratios for org 1001 and checks the stored rows. A holds B at 60% from 2024-01-10 and at
 * 80% from 2024-02-10, and holds C at 30% without control. A second controller of B and any
 * holding that pushes B past 100% are refused and leave no row. The recalculation must give A 80%
 * of B with a 20% minority, A 30% of C with 70% minority, and one dynamic increase row for A's
 * change in B from 60 to 80. An unknown period is refused.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvTestData;
import kd.fi.bcm.business.invest.api.dto.InvMsResult;
import kd.fi.bcm.business.invest.api.dto.InvRecalculateRatioRelationDTO;
import kd.fi.bcm.business.invest.api.dto.InvResultDTO;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.api.helper.InvShareRelaHelper;

/**
 * Shareholdings added through the investment service (InvestMsService) and checked (one controlling
 * shareholder, at most 100% at each investment date), and the ratios recalculated from them.
 */
class InvestApiTest {

    /**
     * Adds a share case, the change types BD001 and BD010, the relation types 1 (direct) and 5
     * (minority), and a relation setting with accuracy "2" to the shared investment model.
     */
    static final String DATA = InvTestData.model()
            .add("bcm_invsharecase", "{\"id\":301,\"number\":\"defaultInvest\",\"name\":\"default\",\"model\":1,\"scope\":\"1\"}")
            .add("bcm_invchangetype", "{\"id\":401,\"number\":\"BD001\",\"name\":\"init\",\"model\":1,\"isdefault\":true,\"enable\":\"1\",\"dseq\":1}")
            .add("bcm_invchangetype", "{\"id\":402,\"number\":\"BD010\",\"name\":\"increase\",\"model\":1,\"isdefault\":true,\"enable\":\"1\",\"dseq\":2}")
            .add("bcm_invrelatype", "{\"id\":501,\"number\":\"1\",\"name\":\"direct\",\"model\":1,\"categorized\":\"1\"}")
            .add("bcm_invrelatype", "{\"id\":505,\"number\":\"5\",\"name\":\"minority\",\"model\":1,\"categorized\":\"1\"}")
            .add("bcm_invrelationset", "{\"id\":601,\"model\":1,\"accuracy\":\"2\",\"supportruleexc\":false}")
            .json();

    /**
     * Parses in the default time zone; the same helper builds both the stored dates and the query
     * filters, so they match.
     */
    private static Date day(String d) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(d);
    }

    /**
     * Every holding is for model 1, with an amount of 1000 CNY and the two trailing options left
     * null.
     */
    private static InvResultDTO add(String holder, String investee, String changeType, boolean control, String scale, String date) throws Exception {
        return InvShareRelaHelper.testInvRelaMsService(1L, holder, investee, changeType, control, new BigDecimal(scale), day(date),
                new BigDecimal("1000"), "CNY", null, null);
    }

    private static Map<String, DynamicObject> rows(String entity, String fields, QFilter... filters) {
        Map<String, DynamicObject> map = new HashMap<>();
        // Keys each row as "holder>invest", plus ":type" when a type column was selected; a later
        // row with the same key overwrites an earlier one.
        QueryServiceHelper.query(entity, fields, filters).forEach(d -> map.put(d.getString("holder") + ">" + d.getString("invest")
                + (d.containsProperty("type") ? ":" + d.getString("type") : ""), d));
        return map;
    }

    @Test
    void addsShareholdingsAndRecalculatesRatios() throws Exception {
        Start.boot(DATA);
        assertTrue(add("A", "B", "BD001", true, "60", "2024-01-10").isSuccess());
        assertTrue(add("A", "C", "BD001", false, "30", "2024-01-15").isSuccess());
        // a later holding of the same shareholder records its change against the last one
        assertTrue(add("A", "B", "BD010", true, "80", "2024-02-10").isSuccess());
        // Only the holding dated 2024-02-10 is fetched, so the key A>B means the 80% row.
        Map<String, DynamicObject> relas = rows("bcm_invsharerela", "shareholder.number holder,investeecompany.number invest,sharescale,changescale,investdate",
                new QFilter("model", "=", 1L), new QFilter("investdate", "=", day("2024-02-10")));
        // The change is measured against A's previous 60% in B: 80 − 60 = 20.
        assertEquals(0, new BigDecimal("20").compareTo(relas.get("A>B").getBigDecimal("changescale")));

        // a second controlling shareholder of B, and more than 100% of B, are refused
        InvResultDTO twoControllers = add("C", "B", "BD001", true, "10", "2024-02-20");
        // A already controls B, so a second controlling holder is refused, and the message names
        // B.
        assertFalse(twoControllers.isSuccess());
        assertTrue(twoControllers.getMessage().contains("B"), twoControllers.getMessage());
        // Without control the holding is still refused, since 80 + 30 = 110% of B.
        assertFalse(add("C", "B", "BD001", false, "30", "2024-02-20").isSuccess());
        assertFalse(add("B", "B", "BD001", false, "30", "2024-02-20").isSuccess());
        // Only the three accepted holdings exist; the refused calls stored nothing.
        assertEquals(3, QueryServiceHelper.query("bcm_invsharerela", "id", new QFilter[]{new QFilter("model", "=", 1L)}).size());

        InvRecalculateRatioRelationDTO dto = new InvRecalculateRatioRelationDTO();
        dto.setModelId(1L);
        dto.setOrgId(1001L);
        dto.setScenarioId(7001L);
        dto.setYearId(5001L);
        dto.setPeriodId(6002L);
        dto.setCalcStaticStock(true);
        dto.setCalcDynamicStock(true);
        dto.setCalcType(1);
        dto.setCalcRange(1);
        // Logs are cleared first so the check below sees only this recalculation's entries.
        LogServiceImpl.clear();
        // The recalculation is for org 1001, scenario 7001, year 5001 and period 6002, with both
        // static and dynamic ratios turned on.
        InvMsResult result = InvRelationSearchHelper.recalculateRatioRelation(dto);
        assertTrue(result.isSuccess(), String.valueOf(result.getData()));
        // Group is the number of org 1001, the org being recalculated.
        assertTrue(LogServiceImpl.getLogs().stream().anyMatch(l -> l.getOpDescription().contains("Group")), "the recalculation is logged");

        Map<String, DynamicObject> statics = rows("bcm_invrelation",
                "shareholder.number holder,investeecompany.number invest,invrelatype type,equvscale,confirmscale,minconfirmscale",
                new QFilter("orgunit", "=", 1001L), new QFilter("period", "=", 6002L));
        // The direct ratio takes A's latest holding in B, 80, not the earlier 60.
        assertEquals(0, new BigDecimal("80").compareTo(statics.get("A>B:1").getBigDecimal("equvscale")));
        assertEquals(0, new BigDecimal("30").compareTo(statics.get("A>C:1").getBigDecimal("confirmscale")));
        // Type 5 rows hold the remainder, with investee as their own holder: B's minority is 100 −
        // 80 = 20.
        assertEquals(0, new BigDecimal("20").compareTo(statics.get("B>B:5").getBigDecimal("equvscale")));
        // C's minority confirm ratio is 100 − 30 = 70.
        assertEquals(0, new BigDecimal("70").compareTo(statics.get("C>C:5").getBigDecimal("minconfirmscale")));

        Map<String, DynamicObject> dynamics = rows("bcm_dynamicstockratio",
                "shareholder.number holder,investeecompany.number invest,invchangetype.number type,openscale,changescale,sharescale",
                new QFilter("merge", "=", 1001L), new QFilter("period", "=", 6002L), new QFilter("level", "=", 2));
        // The level-2 dynamic row for B records the BD010 increase.
        DynamicObject increase = dynamics.get("A>B:BD010");
        assertNotNull(increase, dynamics.keySet().toString());
        // Opening 60 + change 20 = closing 80.
        assertEquals(0, new BigDecimal("60").compareTo(increase.getBigDecimal("openscale")));
        assertEquals(0, new BigDecimal("20").compareTo(increase.getBigDecimal("changescale")));
        assertEquals(0, new BigDecimal("80").compareTo(increase.getBigDecimal("sharescale")));
        // That increase is the only dynamic row at level 2.
        assertEquals(1, dynamics.size());

        // a period that is no period of the scenario is refused before anything runs
        dto.setPeriodId(6999L);
        // The refusal comes back as an unsuccessful result, not an exception.
        assertFalse(InvRelationSearchHelper.recalculateRatioRelation(dto).isSuccess());
    }
}
