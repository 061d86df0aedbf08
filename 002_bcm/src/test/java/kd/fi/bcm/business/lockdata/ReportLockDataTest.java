/*
 * Saves three cells into model M1 for one year, period and scenario, then calls
 * ReportLockDataUtil.lockDimData and the script builder's lockDimData and reads the lock measure
 * back to see which cells changed. save() writes the cells, and scope() gives the fixed members.
 * locks() reads the lock field of every stored Entity/Account pair, and locked() turns one value
 * into a flag. Each test boots the shared data and saves before it locks, because locking acts on
 * stored cells.
 */
package kd.fi.bcm.business.lockdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.olap.OlapDataQueryTest;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * Report data locked and unlocked in the cube: the lock measure of the stored cells of a
 * scope and member combinations is set, then cleared.
 */
class ReportLockDataTest {

    /**
     * Writes E1/Cash 100, E1/Bank 25.5 and E2/Cash 7. E2/Bank is never stored, so no test expects
     * a lock for it.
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
     * Keys each row as Entity|Account, for example E1|Cash, with its raw lock value. A pair with
     * no stored cell gets no key, so get returns null for it.
     */
    private static Map<String, Object> locks() {
        SQLBuilder sql = new SQLBuilder("M1");
        sql.addMeasures(FacTabFieldDefEnum.FIELD_LOCK.getField());
        sql.addSelectField("Entity", "Account");
        sql.addFilter("Year", "FY2024");
        sql.addFilter("Period", "M_M01");
        sql.addFilter("Scenario", "MRpt");
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Object> map = new HashMap<>();
        // Places the cursor before the first row, so the loop's first next() lands on row one.
        rs.beforeFirst();
        while (rs.next()) {
            map.put(rs.getString("Entity") + "|" + rs.getString("Account"),
                    rs.getOriginalValue(FacTabFieldDefEnum.FIELD_LOCK.getField()));
        }
        return map;
    }

    /**
     * Returns a mutable HashMap so a test can add an Entity entry; the member sets themselves are
     * singletons and cannot be changed.
     */
    private static Map<String, Set<String>> scope() {
        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("Year", Collections.singleton("FY2024"));
        scope.put("Period", Collections.singleton("M_M01"));
        scope.put("Scenario", Collections.singleton("MRpt"));
        return scope;
    }

    /**
     * Compares numerically, so 1, 1.0 and "1" all count as locked, while null, 0 or any other
     * number counts as unlocked.
     */
    private static boolean locked(Object v) {
        return v != null && new BigDecimal(v.toString()).compareTo(BigDecimal.ONE) == 0;
    }

    @Test
    void lockingWritesTheLockMeasureOfTheCombinationsOnlyAndUnlockingClearsIt() {
        Start.boot(OlapDataQueryTest.DATA);
        save();

        Map<String, String> combo = new HashMap<>();
        combo.put("Entity", "E1");
        combo.put("Account", "Cash");
        // Uses flag 1 with the single combination E1/Cash, so only that cell's lock is set and
        // E1/Bank and E2/Cash stay unlocked.
        ReportLockDataUtil.lockDimData("M1", scope(), Arrays.asList(combo), 1);
        // the save went through whole: the source check it turned off is on again
        assertFalse(ThreadCache.exists(OlapCommandUtil.UNCHECKSOURCE));
        Map<String, Object> locks = locks();
        assertEquals(true, locked(locks.get("E1|Cash")), locks.toString());
        assertEquals(false, locked(locks.get("E1|Bank")), locks.toString());
        assertEquals(false, locked(locks.get("E2|Cash")), locks.toString());

        // Without combinations every stored cell of the scope is locked.
        Map<String, Set<String>> entities = scope();
        entities.put("Entity", new HashSet<>(Arrays.asList("E1", "E2")));
        // E1/Bank and E2/Cash become locked here and stay locked through the next step.
        ReportLockDataUtil.lockDimData("M1", entities, new ArrayList<>(), 1);
        locks = locks();
        assertEquals(true, locked(locks.get("E1|Bank")), locks.toString());
        assertEquals(true, locked(locks.get("E2|Cash")), locks.toString());

        // A null flag clears the lock of E1/Cash only; E1/Bank keeps the lock set by the previous
        // call.
        ReportLockDataUtil.lockDimData("M1", scope(), Arrays.asList(combo), null);
        locks = locks();
        assertEquals(false, locked(locks.get("E1|Cash")), locks.toString());
        assertEquals(true, locked(locks.get("E1|Bank")), locks.toString());
    }

    @Test
    void aScriptLockWithoutCombinationsOverScopesOfSeveralMembersLocksTheScope() {
        Start.boot(OlapDataQueryTest.DATA);
        save();

        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("Entity", new HashSet<>(Arrays.asList("E1", "E2")));
        scope.put("Account", new HashSet<>(Arrays.asList("Cash", "Bank")));
        // The scope gives Entity and Account as two-member sets, with no Year, Period or Scenario
        // and no combinations, yet all three stored cells end up locked.
        new RunScriptBuilder("M1").lockDimData(scope, new ArrayList<>());
        Map<String, Object> locks = locks();
        assertEquals(true, locked(locks.get("E1|Cash")), locks.toString());
        assertEquals(true, locked(locks.get("E1|Bank")), locks.toString());
        assertEquals(true, locked(locks.get("E2|Cash")), locks.toString());
    }
}
