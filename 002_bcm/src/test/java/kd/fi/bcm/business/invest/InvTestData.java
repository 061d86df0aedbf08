/*
 * Builds the JSON boot text of the investment tests as an ordered map from entity name to raw row
 * strings. model() fills in model 1, its manager, eight dimensions and their member trees. Tests
 * then chain member or add to append rows and call json() last to produce the text. Rows are kept
 * as text, so each must already be a valid JSON object. In the output, entities appear in the
 * order of their first insertion.
 */
package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data files of the investment tests: a model M1 with a merge node Group (currency CNY) over the
 * companies A, B and C, their intercompany members, year FY2024 with periods M01 to M03 and the
 * scenario MRpt; each test adds its rows.
 */
public final class InvTestData {

    /**
     * LinkedHashMap keeps entities in first-insertion order; each list keeps its rows in the order
     * they were added.
     */
    private final Map<String, List<String>> entities = new LinkedHashMap<>();

    /**
     * Instances are made only through model(), so every data set starts from the base model.
     */
    private InvTestData() {
    }

    /**
     * User 1001 is made manager of model 1, matching the userId that json() writes into the
     * context. Member ids are grouped by dimension, with each root at the round thousand: 1000
     * Entity, 2000 Account, 3000 Process, 4000 Currency, 5000 Year, 6000 Period, 7000 Scenario,
     * 8000 InternalCompany.
     */
    public static InvTestData model() {
        InvTestData d = new InvTestData();
        d.add("bcm_model", "{\"id\":1,\"number\":\"M1\",\"shownumber\":\"M1\"}");
        d.add("bcm_modelmanager", "{\"id\":9,\"model\":1,\"user\":1001}");
        // The dimensions get dseq 1 to 8; the ids 100 to 107 are the ones member rows refer to.
        d.dim(100, "Entity", "E", "bcm_entitymembertree", 1).dim(101, "Account", "A", "bcm_accountmembertree", 2)
                .dim(102, "Process", "BP", "bcm_processmembertree", 3).dim(103, "Currency", "C", "bcm_currencymembertree", 4)
                .dim(104, "Year", "FY", "bcm_fymembertree", 5).dim(105, "Period", "P", "bcm_periodmembertree", 6)
                .dim(106, "Scenario", "S", "bcm_scenemembertree", 7).dim(107, "InternalCompany", "I", "bcm_icmembertree", 8);
        d.member("bcm_entitymembertree", 1000, "Entity", 100, null, "Entity", false, "");
        // Group carries currency CNY (4001) and isindependentorg false, while A, B and C are
        // leaves with isindependentorg and isinnerorg true.
        d.member("bcm_entitymembertree", 1001, "Group", 100, 1000, "Entity!Group", false, ",\"currency\":4001,\"isindependentorg\":false");
        d.member("bcm_entitymembertree", 1002, "A", 100, 1001, "Entity!Group!A", true, ",\"currency\":4001,\"isindependentorg\":true,\"isinnerorg\":true");
        d.member("bcm_entitymembertree", 1003, "B", 100, 1001, "Entity!Group!B", true, ",\"currency\":4001,\"isindependentorg\":true,\"isinnerorg\":true");
        d.member("bcm_entitymembertree", 1004, "C", 100, 1001, "Entity!Group!C", true, ",\"currency\":4001,\"isindependentorg\":true,\"isinnerorg\":true");
        d.member("bcm_icmembertree", 8000, "InternalCompany", 107, null, "InternalCompany", false, "");
        d.member("bcm_icmembertree", 8001, "Group", 107, 8000, "InternalCompany!Group", true, "");
        d.member("bcm_icmembertree", 8002, "A", 107, 8000, "InternalCompany!A", true, "");
        d.member("bcm_icmembertree", 8003, "B", 107, 8000, "InternalCompany!B", true, "");
        d.member("bcm_icmembertree", 8004, "C", 107, 8000, "InternalCompany!C", true, "");
        d.member("bcm_icmembertree", 8009, "ICNone", 107, 8000, "InternalCompany!ICNone", true, "");
        d.member("bcm_currencymembertree", 4000, "Currency", 103, null, "Currency", false, "");
        d.member("bcm_currencymembertree", 4001, "CNY", 103, 4000, "Currency!CNY", true, "");
        d.member("bcm_fymembertree", 5000, "Year", 104, null, "Year", false, "");
        d.member("bcm_fymembertree", 5001, "FY2024", 104, 5000, "Year!FY2024", true, "");
        d.member("bcm_periodmembertree", 6000, "Period", 105, null, "Period", false, "");
        // Each period's span is set by effmonth/effday and expmonth/expday; M02 ends on day 29.
        d.member("bcm_periodmembertree", 6001, "M01", 105, 6000, "Period!M01", true, ",\"effmonth\":1,\"effday\":1,\"expmonth\":1,\"expday\":31");
        d.member("bcm_periodmembertree", 6002, "M02", 105, 6000, "Period!M02", true, ",\"effmonth\":2,\"effday\":1,\"expmonth\":2,\"expday\":29");
        d.member("bcm_periodmembertree", 6003, "M03", 105, 6000, "Period!M03", true, ",\"effmonth\":3,\"effday\":1,\"expmonth\":3,\"expday\":31");
        d.member("bcm_scenemembertree", 7000, "Scenario", 106, null, "Scenario", false, "");
        // MRpt lists all three periods, 6001 to 6003, through sceneperiod.
        d.member("bcm_scenemembertree", 7001, "MRpt", 106, 7000, "Scenario!MRpt", true,
                ",\"sceneperiod\":[{\"fbasedataid\":6001},{\"fbasedataid\":6002},{\"fbasedataid\":6003}]");
        d.member("bcm_processmembertree", 3000, "Process", 102, null, "Process", false, "");
        d.member("bcm_processmembertree", 3001, "EJE", 102, 3000, "Process!EJE", true, "");
        d.member("bcm_accountmembertree", 2000, "Account", 101, null, "Account", false, "");
        d.member("bcm_accountmembertree", 2001, "LTEI", 101, 2000, "Account!LTEI", true, "");
        d.member("bcm_accountmembertree", 2002, "Equity", 101, 2000, "Account!Equity", true, "");
        return d;
    }

    /**
     * Adds one bcm_dimension row of model 1 whose fieldmapped is the lowercased number, e.g.
     * InternalCompany gives internalcompany.
     */
    public InvTestData dim(int id, String number, String shortNumber, String tree, int seq) {
        return add("bcm_dimension", "{\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"shortnumber\":\""
                + shortNumber + "\",\"model\":1,\"membermodel\":\"" + tree + "\",\"fieldmapped\":\"" + number.toLowerCase()
                + "\",\"issysdimension\":true,\"dseq\":" + seq + "}");
    }

    /**
     * Level is the count of "!"-separated parts of the long number, e.g. Entity!Group!A gives 3.
     * dseq reuses the id, and parent is left out when it is null. extra is pasted raw before the
     * closing brace, so it must be empty or begin with a comma.
     */
    public InvTestData member(String tree, int id, String number, int dimension, Integer parent, String longNumber, boolean leaf, String extra) {
        return add(tree, "{\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"model\":1,\"dimension\":" + dimension
                + (parent == null ? "" : ",\"parent\":" + parent) + ",\"longnumber\":\"" + longNumber + "\",\"level\":"
                + longNumber.split("!").length + ",\"isleaf\":" + leaf + ",\"dseq\":" + id + ",\"storagetype\":\"1\"" + extra + "}");
    }

    /**
     * The entity's list is created on first use, and repeated rows are kept as separate entries.
     */
    public InvTestData add(String entity, String row) {
        entities.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
        return this;
    }

    /**
     * The counter i puts a comma before every entity except the first, so each entity is written
     * as "name":[rows].
     */
    public String json() {
        StringBuilder sb = new StringBuilder("{\"context\":{\"userId\":\"1001\"},\"entities\":{");
        int i = 0;
        for (Map.Entry<String, List<String>> e : entities.entrySet()) {
            if (i++ > 0) {
                sb.append(',');
            }
            sb.append('"').append(e.getKey()).append("\":[").append(String.join(",", e.getValue())).append(']');
        }
        return sb.append("}}").toString();
    }
}
