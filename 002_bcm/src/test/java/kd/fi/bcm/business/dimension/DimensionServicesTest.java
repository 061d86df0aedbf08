/*
 * Boots a model with org E1, which has two currency-change records (USD from 2023-01-01 to
 * 2023-06-30, then CNY from 2023-07-01 with no end), and org E2, which has only its member
 * currency USD. It checks which currency the helper returns for a period and that an unknown org
 * throws. A rename writes a member's new name. The dimension lock is run three times to show it
 * returns the action's result, turns a failure into a business error, and is free again
 * afterwards.
 */
package kd.fi.bcm.business.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.helper.DimensionEditHelper;
import kd.fi.bcm.business.dimension.helper.DimensionLockHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;

/** Dimension services - an organisation's currency in force, renaming, the dimension lock. */
class DimensionServicesTest {

    /**
     * Period members carry effective and expiry month and day, so M_M03 ends on March 31 and M_M09
     * on September 30. E1's own currency is 4001 CNY, but its change records take precedence.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":100,\"number\":\"Entity\",\"model\":1,\"membermodel\":\"bcm_entitymembertree\",\"dseq\":1}],"
            + "\"bcm_fymembertree\":[{\"id\":3001,\"number\":\"FY2023\",\"model\":1,\"level\":1}],"
            + "\"bcm_periodmembertree\":["
            + "{\"id\":2003,\"number\":\"M_M03\",\"model\":1,\"level\":1,\"dseq\":3,\"effmonth\":3,\"effday\":1,\"expmonth\":3,\"expday\":31},"
            + "{\"id\":2009,\"number\":\"M_M09\",\"model\":1,\"level\":1,\"dseq\":9,\"effmonth\":9,\"effday\":1,\"expmonth\":9,\"expday\":30}],"
            + "\"bcm_currencymembertree\":[{\"id\":4001,\"number\":\"CNY\",\"model\":1,\"level\":1},"
            + "{\"id\":4002,\"number\":\"USD\",\"model\":1,\"level\":1}],"
            + "\"bcm_entitymembertree\":["
            + "{\"id\":1003,\"number\":\"E1\",\"name\":\"Org one\",\"model\":1,\"dimension\":100,\"level\":2,\"currency\":4001,"
            + "\"currencychangerds\":[{\"currencyrds\":4002,\"currencyeffdate\":\"2023-01-01\",\"currencyexpdate\":\"2023-06-30\"},"
            + "{\"currencyrds\":4001,\"currencyeffdate\":\"2023-07-01\"}]},"
            + "{\"id\":1004,\"number\":\"E2\",\"model\":1,\"dimension\":100,\"level\":2,\"currency\":4002}]}}";

    /**
     * The checks run in sequence on one booted dataset, and the rename and lock steps reuse it.
     */
    @Test
    void orgCurrencyInForceRenameAndLock() {
        // The dataset defines FY2023 as year 3001 and periods 2003 and 2009, which the lookups
        // below use.
        Start.boot(DATA);
        // the currency record in force at the end of the period; the member's own without records
        assertEquals("USD", OrgCurrencyServiceHelper.getCurrencyDynById(1003L, 3001L, 2003L).getString("number"));
        // Traced: M_M03 ends 2023-03-31, inside the USD record, so USD is returned above despite
        // E1's own CNY. M_M09 ends 2023-09-30, after 2023-07-01, so the open-ended CNY record
        // applies here.
        assertEquals("CNY", OrgCurrencyServiceHelper.getCurrencyDynById(1003L, 3001L, 2009L).getString("number"));
        // E2 has no change records, so its member currency 4002 USD is returned.
        assertEquals("USD", OrgCurrencyServiceHelper.getCurrencyDynById(1004L, 3001L, 2003L).getString("number"));
        // When a record is found, the throwing variant returns the same currency row, here id
        // 4002.
        assertEquals(4002L, OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(1003L, 3001L, 2003L).getLong("id"));
        // Empties the thread cache filled by the lookups above before the next call.
        ThreadCache.clear();
        // This overload takes the year by number ("FY2023"). Org 9999 does not exist, so a
        // KDBizException is thrown instead of null being returned.
        assertThrows(KDBizException.class, () -> OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(9999L, "FY2023", 2003L));

        // renaming a member of the model
        DimensionEditHelper.updateDimensionName("bcm_entitymembertree", 1L, "E2", "Org two", "O2");
        // Member E2 (id 1004) now reads "Org two"; the short name "O2" is not checked.
        assertEquals("Org two", QueryServiceHelper.queryOne("bcm_entitymembertree", "name",
                new QFilter("id", "=", 1004L).toArray()).getString("name"));

        // the dimension lock runs the action and hands back its result; a failure comes back as a business error
        assertEquals("done", DimensionLockHelper.executeWithDimensionLock(100L, 1, TimeUnit.SECONDS, "import", () -> "done"));
        // The action throws an IllegalStateException; the helper rethrows it as a KDBizException.
        KDBizException e = assertThrows(KDBizException.class, () -> DimensionLockHelper.executeWithDimensionLock(100L, 1,
                TimeUnit.SECONDS, "import", () -> {
                    throw new IllegalStateException("broken");
                }));
        // The business error keeps the cause's message text.
        assertTrue(e.getMessage().contains("broken"));
        // the lock is free again after a failure
        assertEquals(Integer.valueOf(1), DimensionLockHelper.executeWithDimensionLock(100L, 1, TimeUnit.SECONDS, "import", () -> 1));
    }
}
