/*
 * Builds five paper templates on top of InvTestData.model(), with their scenario and assignment
 * records. It then runs a PaperTmplChainFilter for entity 1001 in two periods and checks which
 * template ids it keeps. The chain applies version, assignment, scenario, year-period and status
 * filters. A last check calls PaperTemplateHelper.findTmplIdsByScene directly to show which
 * candidates the scene and type step alone keeps.
 */
package kd.fi.bcm.business.papertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import host.Start;
import kd.fi.bcm.business.invest.InvTestData;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * The intercompany templates a merge node uses in a period - the version of each template
 * in force, assigned to the node, applying to the scenario, effective in the period and enabled.
 */
class PaperTemplateSelectionTest {

    /**
     * Builds a template row as JSON. extra is pasted in raw before the closing brace, so a
     * non-empty value must start with a comma, as T3's effective list does.
     */
    private static String template(int id, String number, int group, int version, int catalog, String status, String effectiveDate, String extra) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"model\":1,\"group\":" + group + ",\"versionnumber\":"
                + version + ",\"templatecatalog\":" + catalog + ",\"status\":\"" + status + "\",\"effectivedate\":\"" + effectiveDate + "\"" + extra + "}";
    }

    /**
     * T1 has version 1 (id 101, effective 2023-01-01) and version 2 (id 102, effective
     * 2024-02-01), both in group 1. T2 (103) has status 0 while the others have 1. T3 (104) has
     * one effective entry for year 5001 and period 6003. T4 (105) is the only template in catalog
     * 11. Scenario records exist for groups 1 to 3 only, and assignment records to entity 1001
     * name 101, 103 and 104 but not 102.
     */
    static final String DATA = InvTestData.model()
            .add("bcm_papertemplatecatalog", "{\"id\":10,\"number\":\"InnerTrade\",\"model\":1,\"longnumber\":\"Root!InnerTrade\"}")
            .add("bcm_papertemplatecatalog", "{\"id\":11,\"number\":\"PrtAdjust\",\"model\":1,\"longnumber\":\"Root!PrtAdjust\"}")
            .add("bcm_papertemplate", template(101, "T1", 1, 1, 10, "1", "2023-01-01", ""))
            .add("bcm_papertemplate", template(102, "T1", 1, 2, 10, "1", "2024-02-01", ""))
            .add("bcm_papertemplate", template(103, "T2", 2, 1, 10, "0", "2023-01-01", ""))
            .add("bcm_papertemplate", template(104, "T3", 3, 1, 10, "1", "2023-01-01",
                    ",\"effective\":[{\"effectiveyear\":5001,\"effectiveperiod\":6003}]"))
            .add("bcm_papertemplate", template(105, "T4", 4, 1, 11, "1", "2023-01-01", ""))
            .add("bcm_tmplscenario", "{\"id\":21,\"model\":1,\"scenario\":7001,\"isexcept\":\"0\",\"groupid\":1,\"type\":\"2\"}")
            .add("bcm_tmplscenario", "{\"id\":22,\"model\":1,\"scenario\":7001,\"isexcept\":\"0\",\"groupid\":2,\"type\":\"2\"}")
            .add("bcm_tmplscenario", "{\"id\":23,\"model\":1,\"scenario\":7001,\"isexcept\":\"0\",\"groupid\":3,\"type\":\"2\"}")
            .add("bcm_templateassignrecord", "{\"id\":31,\"model\":1,\"template\":101,\"entity\":1001,\"range\":\"1\",\"isexcept\":\"0\"}")
            .add("bcm_templateassignrecord", "{\"id\":32,\"model\":1,\"template\":103,\"entity\":1001,\"range\":\"1\",\"isexcept\":\"0\"}")
            .add("bcm_templateassignrecord", "{\"id\":33,\"model\":1,\"template\":104,\"entity\":1001,\"range\":\"1\",\"isexcept\":\"0\"}")
            .json();

    /**
     * Runs the chain for model 1 and type INNERTRADE with year 5001, the given period, entity 1001
     * and scenario 7001. enabled is passed to StatusFilter, and doFilter returns the ids of the
     * templates that pass every filter added.
     */
    private static Set<Long> select(long periodId, Boolean enabled) {
        PaperTmplChainFilter filter = new PaperTmplChainFilter(1L, PaperTemplateTypeEnum.INNERTRADE, true);
        filter.addFilter(new VersionFilter(5001L, periodId))
                .addFilter(new OrgAssignFilter(Collections.singleton(1001L)))
                .addFilter(new SceneFilter(7001L))
                .addFilter(new YearPeriodFilter(5001L, periodId))
                .addFilter(new StatusFilter(enabled));
        return filter.doFilter(null);
    }

    @Test
    void selectsTheTemplatesInForce() {
        Start.boot(DATA);
        // M01: T1's second version is not in force yet, T3 is only effective in M03, T2 is disabled
        assertEquals(Sets.newHashSet(101L), select(6001L, true));
        // Passing false to StatusFilter keeps only the disabled 103.
        assertEquals(Sets.newHashSet(103L), select(6001L, false));
        // M03: the second version of T1 replaces the first, T3 is effective
        assertEquals(Sets.newHashSet(102L, 104L), select(6003L, true));
        // the adjustment template of catalog PrtAdjust is never an intercompany template
        assertEquals(Sets.newHashSet(101L, 102L, 103L, 104L),
                PaperTemplateHelper.findTmplIdsByScene(1L, PaperTemplateTypeEnum.INNERTRADE, 7001L, Sets.newHashSet(101L, 102L, 103L, 104L, 105L)));
    }
}
