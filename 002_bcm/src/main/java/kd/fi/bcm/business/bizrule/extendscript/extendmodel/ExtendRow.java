package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * A row of extension data handed to a business rule; it knows the result set it belongs to, which
 * stages the rule's changes.
 */
public class ExtendRow extends EDRow {

    private static final long serialVersionUID = 1L;

    /**
     * This field is transient: a serialized row comes back without its result set.
     */
    private transient ExtendResultSet extendResultSet;

    public ExtendRow(EDResultSetMetaData metaData) {
        super(metaData);
    }

    public void setExtendResultSet(ExtendResultSet extendResultSet) {
        this.extendResultSet = extendResultSet;
    }

    /**
     * The row shown by its dimension members and the one summed field, e.g. "[E1, CNY]Amount=120".
     */
    public String toOnlyColSumSetNumber(String colSumSetNumber, String modelNumber) {
        StringBuilder dims = new StringBuilder("[");
        // If the summed field is not among the columns, the index is -1, every value is listed and
        // the sum is shown empty, e.g. "[E1, CNY, 120]Amount=".
        int sumIndex = getMetaData().getColIndex(colSumSetNumber);
        for (int i = 0; i < getValues().size(); i++) {
            if (i == sumIndex) {
                continue;
            }
            // The separator goes only between members, never before the first.
            if (dims.length() > 1) {
                dims.append(", ");
            }
            dims.append(getValues().get(i));
        }
        dims.append(']');
        Object sum = sumIndex < 0 ? null : getValue(sumIndex);
        return dims + colSumSetNumber + "=" + (sum == null ? "" : sum);
    }
}
