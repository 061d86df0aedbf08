package kd.fi.bcm.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.log.api.LogServiceImpl;
import kd.bos.olap.server.OlapServer;
import kd.fi.bcm.business.invest.InvTestData;

/**
 * The data files of the adjustment tests: the investment tests' model M1 (merge node Group over
 * the companies A, B and C, year FY2024, periods M01 to M03, scenario MRpt) with a change type
 * dimension (EOP), the report adjustment process RAdj, a debit account Cash, a credit account
 * Loan and the code rule of adjustment numbers (AJ0001...); adjustments are added with their rows.
 */
public final class AdjTestData {

    /**
     * Change type dimension 108: root 9100 with EOP 9101 below it. RAdj is 3003 under process
     * 3000. Extra member fields start with a comma because they are appended inside the json
     * object.
     */
    private final InvTestData data = InvTestData.model()
            .dim(108, "ChangeType", "CT", "bcm_changetypemembertree", 9)
            .member("bcm_changetypemembertree", 9100, "ChangeType", 108, null, "ChangeType", false, "")
            .member("bcm_changetypemembertree", 9101, "EOP", 108, 9100, "ChangeType!EOP", true, ",\"changeway\":\"1\"")
            .member("bcm_processmembertree", 3003, "RAdj", 102, 3000, "Process!RAdj", true, "")
            .add("bos_coderule", "{\"id\":37,\"billentity\":\"bcm_rptadjust\",\"prefix\":\"AJ\",\"serial\":0,\"seriallength\":4}")
            .member("bcm_accountmembertree", 2101, "Cash", 101, 2000, "Account!Cash", true, ",\"drcrdirect\":\"1\",\"accounttype\":\"1\"")
            .member("bcm_accountmembertree", 2102, "Loan", 101, 2000, "Account!Loan", true, ",\"drcrdirect\":\"2\",\"accounttype\":\"2\"");

    /**
     * Cube cells are kept apart and spliced into the json by json().
     */
    private final List<String> cells = new ArrayList<>();

    public static AdjTestData model() {
        return new AdjTestData();
    }

    /** A normal adjustment of A in M01, process RAdj, with the given status; rows follow with row(). */
    public AdjTestData adjust(int id, String number, String status, String extra) {
        // Model 1, scenario 7001, year 5001, period 6001 and entity 1002 are fixed. extra must
        // start with a comma.
        data.add("bcm_rptadjust", "{\"id\":" + id + ",\"number\":\"" + number + "\",\"model\":1,\"scenario\":7001,\"year\":5001,"
                + "\"period\":6001,\"entity\":1002,\"process\":\"RAdj\",\"status\":\"" + status + "\",\"entrysource\":\"0\","
                + "\"sourcetype\":1,\"balancetype\":1,\"journaltype\":0" + extra + "}");
        return this;
    }

    /** A default-currency (CNY) row of an adjustment: entity, account, debit and credit. */
    public AdjTestData row(int id, int adjust, int entity, int account, String group, int debit, int credit, String extra) {
        // summoney is debit minus credit, e.g. debit 0 and credit 100 give -100. dseq is the row
        // id. Process 3003 is RAdj and change type 9101 is EOP.
        data.add("bcm_rptadjustdata", "{\"id\":" + id + ",\"adjust\":" + adjust + ",\"model\":1,\"scenario\":7001,\"year\":5001,"
                + "\"period\":6001,\"process\":3003,\"entity\":" + entity + ",\"currency\":4001,\"account\":" + account
                + ",\"internalcompany\":8009,\"changetype\":9101,\"debit\":" + debit + ",\"credit\":" + credit + ",\"summoney\":" + (debit - credit)
                + ",\"isdefaultcurrency\":true,\"groupnum\":\"" + group + "\",\"dseq\":\"" + id + "\",\"entrysource\":\"3\","
                + "\"entryrowtype\":\"0\"" + extra + "}");
        return this;
    }

    /** A model parameter switched on (CM046, CM017...). */
    public AdjTestData on(String parameter) {
        data.add("bcm_configsetting", "{\"number\":\"" + parameter + "\",\"model\":1,\"config\":\"1\"}");
        return this;
    }

    public AdjTestData add(String entity, String row) {
        data.add(entity, row);
        return this;
    }

    /** A cube cell of M1 in RAdj, CNY, FY2024, M01, MRpt, ICNone. */
    public AdjTestData cell(String entity, String account, int value) {
        // Every cell is also in change type EOP.
        cells.add("{\"Entity\":\"" + entity + "\",\"Account\":\"" + account + "\",\"Process\":\"RAdj\",\"Currency\":\"CNY\","
                + "\"Year\":\"FY2024\",\"Period\":\"M01\",\"Scenario\":\"MRpt\",\"InternalCompany\":\"ICNone\",\"ChangeType\":\"EOP\",\"value\":" + value + "}");
        return this;
    }

    /** The value of a cube cell of M1 in RAdj, CNY, FY2024, M01, MRpt, ICNone; null when empty. */
    public static BigDecimal cellValue(String entity, String account) {
        return cellValue(entity, account, "RAdj");
    }

    /** The value of a cube cell of M1 in the process, CNY, FY2024, M01, MRpt, ICNone; null when empty. */
    public static BigDecimal cellValue(String entity, String account, String process) {
        Map<String, String> point = new HashMap<>();
        point.put("Entity", entity);
        point.put("Account", account);
        point.put("Process", process);
        point.put("Currency", "CNY");
        point.put("Year", "FY2024");
        point.put("Period", "M01");
        point.put("Scenario", "MRpt");
        point.put("InternalCompany", "ICNone");
        point.put("ChangeType", "EOP");
        Object v = OlapServer.cube("M1").read(point, "FMONEY");
        // Callers compare with compareTo, so the scale of the value read does not matter.
        return v == null ? null : new BigDecimal(v.toString());
    }

    /** The descriptions of the operation logs written since the last call, which clears them. */
    public static List<String> takeLogs() {
        List<String> logs = new ArrayList<>();
        LogServiceImpl.getLogs().forEach(log -> logs.add(log.getOpDescription()));
        // Clearing means the next call returns only logs written after this one.
        LogServiceImpl.clear();
        return logs;
    }

    public String json() {
        String json = data.json();
        // Drops the closing brace of the data json and appends a "cubes" key, so data.json() must
        // end with "}".
        return cells.isEmpty() ? json : json.substring(0, json.length() - 1) + ",\"cubes\":{\"M1\":[" + String.join(",", cells) + "]}}";
    }
}
