package kd.fi.bcm.business.integration.di;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Derive rules of a data-integration scheme (bcm_isderiverule: on a source item, data of one
 * member is also taken as data of another): after an import, the imported rows of each enabled
 * rule's member are copied into the import table under the rule's target member, marked as derived
 * (fdatafrom "1"). Rules run in their sequence, each over the rows imported (not over rows another
 * rule derived).
 */
public class DiDeriveRuleHelper {

    /**
     * Only rows marked as imported feed the rules; derived rows get the second mark, so a rule
     * never reads them.
     */
    private static final String DATA_FROM_IMPORT = "0";
    private static final String DATA_FROM_DERIVE = "1";

    private DiDeriveRuleHelper() {
    }

    /** Derives the rows of the execution; answers how many rows were derived. */
    public static int generateDeriveRuleData(long schemeId, Long executeId, String importTable) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId).and(new QFilter("enable", QCP.equals, true));
        List<Object[]> derived = new ArrayList<>();
        String[] columns = null;
        // Rules are read in sequence order. All derived rows are collected first and inserted at
        // the end, so no rule sees another rule's output.
        for (DynamicObject rule : QueryServiceHelper.query("bcm_isderiverule", "srcfield,srcmember,tarmember,sequence", filter.toArray(), "sequence")) {
            // The column of the source item is "f" plus its number in lower case; for example,
            // item ACCT gives column facct.
            String field = "f" + rule.getString("srcfield").toLowerCase();
            DataSet rows = DB.queryDataSet("deriveRule", BCMConstant.DBROUTE,
                    "select * from " + importTable + " where fexecuteid = ? and fdatafrom = ? and " + field + " = ?",
                    new Object[] {executeId, DATA_FROM_IMPORT, rule.getString("srcmember")});
            try {
                RowMeta meta = rows.getRowMeta();
                // The insert uses the column list of the last rule that ran. Every rule reads the
                // same table with select *, so the lists match.
                columns = meta.getFieldNames();
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        String column = columns[i];
                        // Each copy gets a new id, so it never clashes with its source row.
                        if ("fid".equals(column)) {
                            values[i] = GlobalIdUtil.genGlobalLongId();
                        } else if (column.equals(field)) {
                            values[i] = rule.getString("tarmember");
                        } else if ("fdatafrom".equals(column)) {
                            values[i] = DATA_FROM_DERIVE;
                        } else {
                            values[i] = row.get(i);
                        }
                    }
                    derived.add(values);
                }
            } finally {
                rows.close();
            }
        }
        // Without an enabled rule or a matching row nothing is inserted; columns is always set
        // when a row has been derived.
        if (derived.isEmpty()) {
            return 0;
        }
        String sql = "insert into " + importTable + " (" + String.join(",", columns) + ") values ("
                + String.join(",", java.util.Collections.nCopies(columns.length, "?")) + ")";
        DB.executeBatch(BCMConstant.DBROUTE, sql, derived);
        return derived.size();
    }
}
