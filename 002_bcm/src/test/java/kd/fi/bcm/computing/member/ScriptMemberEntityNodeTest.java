/*
 * Runs an entity script through ComputingEngine for organisation G in M_M01 of FY2024 and checks
 * which members validDescendant returns. DATA builds the tree with org, giving B and C a disposal
 * date. The second test adds merge-structure rows for the same scenario, year and period as the
 * context. Both tests share validDescendantsOfG and differ only in the booted data.
 */
package kd.fi.bcm.computing.member;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * A script's effective members of an organisation leave out those disposed of by the end of
 * the period in the context.
 */
class ScriptMemberEntityNodeTest {

    /** Entity > G > A, B (disposed of on 2024-01-15), C (disposed of on 2024-03-01). */
    private static final String DATA = "{\"entities\":{"
            + "\"bcm_model\":[{\"id\":10,\"number\":\"M1\",\"shownumber\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":20,\"number\":\"Entity\",\"shortnumber\":\"E\",\"model\":10,\"dseq\":1},"
            + "{\"id\":21,\"number\":\"Year\",\"shortnumber\":\"FY\",\"model\":10,\"dseq\":2},"
            + "{\"id\":22,\"number\":\"Period\",\"shortnumber\":\"P\",\"model\":10,\"dseq\":3}],"
            + "\"bcm_fymembertree\":[{\"id\":31,\"number\":\"FY2024\",\"model\":10,\"dimension\":21}],"
            + "\"bcm_periodmembertree\":[{\"id\":41,\"number\":\"M_M01\",\"model\":10,\"dimension\":22,\"expmonth\":1,\"expday\":31}],"
            + "\"bcm_entitymembertree\":["
            + org(101, "Entity", 0, "Entity", false, "") + "," + org(102, "G", 101, "Entity!G", false, "") + ","
            + org(103, "A", 102, "Entity!G!A", true, "") + "," + org(104, "B", 102, "Entity!G!B", true, "2024-01-15") + ","
            + org(105, "C", 102, "Entity!G!C", true, "2024-03-01") + "]}}";

    /**
     * Builds one entity member as JSON. The name repeats the number, the level counts the parts of
     * the long number (Entity!G!A gives 3), and dseq reuses the id. A non-empty disposal date adds
     * one change record of type 4 effective on that date; an empty one leaves the change list
     * empty.
     */
    private static String org(long id, String number, long parent, String longNumber, boolean leaf, String disposal) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"name\":\"%s\",\"model\":10,\"dimension\":20,\"parent\":%d,\"level\":%d,"
                + "\"longnumber\":\"%s\",\"isleaf\":%s,\"storagetype\":\"1\",\"dseq\":%d,\"bizchangerds\":[%s]}",
                id, number, number, parent, longNumber.split("!").length, longNumber, leaf, id,
                disposal.isEmpty() ? "" : "{\"changetype\":\"4\",\"bizeffdate\":\"" + disposal + "\"}");
    }

    /**
     * Connects to M1 and builds the context with G, FY2024, M_M01 and scenario 51. It then runs a
     * script that collects the numbers of G's valid descendants and returns them sorted and
     * comma-joined, such as "A,C".
     */
    private static String validDescendantsOfG() {
        OlapConnection conn = new OlapConnection("M1");
        IOutline outline = Outline.create(conn);
        Map<String, Object> args = new HashMap<>();
        // Scenario 51 here is the scenario named by the merge-structure rows in the second test.
        args.put("ctx", ComputingContext.create(conn, outline, new BizRuleExecParam.CommonParam().addCommonParamPair("Entity", 102L, "G")
                .addCommonParamPair("Year", 31L, "FY2024").addCommonParamPair("Period", 41L, "M_M01").addCommonParamPair("Scenario", 51L, "Actual")));
        return String.valueOf(new ComputingEngine(conn, outline).execute(
                "var out = []; Entity.G.validDescendant().forEach(function (m) { out.push(m.number); }); out.sort().join();", args));
    }

    @Test
    void effectiveDescendantsLeaveOutOrganisationsDisposedOfByThePeriodEnd() {
        Start.boot(DATA);
        // M_M01 ends on day 31 of month 1, so B, disposed of on 2024-01-15, falls within the
        // period and is left out, while C, disposed of on 2024-03-01, stays.
        assertEquals("A,C", validDescendantsOfG());
    }

    /** A saved cancel-merge (取消合并) of A under G in the merge structure of the period leaves A out; C, merged, stays. */
    @Test
    void effectiveDescendantsLeaveOutOrganisationsCancelledFromTheMerge() {
        // Drops the closing "}}" of DATA so bcm_mergestructinfo is appended inside the entities
        // object; both rows name parent G and the context's scenario 51, year 31 and period 41.
        Start.boot(DATA.substring(0, DATA.length() - 2) + ",\"bcm_mergestructinfo\":["
                + "{\"id\":61,\"model\":10,\"scenario\":51,\"year\":31,\"period\":41,\"orgpnumber\":\"G\",\"orgnumber\":\"A\",\"ismerge\":false},"
                + "{\"id\":62,\"model\":10,\"scenario\":51,\"year\":31,\"period\":41,\"orgpnumber\":\"G\",\"orgnumber\":\"C\",\"ismerge\":true}]}}");
        // A is left out by its merge row and B still by its disposal date, so only C remains.
        assertEquals("C", validDescendantsOfG());
    }
}
