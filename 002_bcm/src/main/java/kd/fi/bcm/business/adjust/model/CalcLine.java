package kd.fi.bcm.business.adjust.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * One detail line of an adjustment whose formulas are being resolved: the organisation of the
 * line, the organisation unit the adjustment is entered for, the adjustment template the line
 * belongs to and the line's own dimension members.
 */
public class CalcLine {

    private final Long orgId;
    private final IDNumberTreeNode unitOrgTreeNode;
    private final AdjustModel tmp;
    private final Entry entry;

    public CalcLine(Long orgId, IDNumberTreeNode unitOrgTreeNode, AdjustModel tmp, Map<String, Object> rowData) {
        this.orgId = orgId;
        this.unitOrgTreeNode = unitOrgTreeNode;
        this.tmp = tmp;
        // The row data is wrapped, not copied: changes to the caller's map show through getEntry.
        this.entry = new Entry(rowData);
    }

    /**
     * The organisation of the line.
     */
    public Long getOrgId() {
        return orgId;
    }

    /**
     * The organisation unit the adjustment is entered for (the merge node for relation processes).
     */
    public IDNumberTreeNode getUnitOrgTreeNode() {
        return unitOrgTreeNode;
    }

    /**
     * The adjustment template (or adjustment) of the line.
     */
    public AdjustModel getTmp() {
        return tmp;
    }

    public Entry getEntry() {
        return entry;
    }

    /**
     * The dimension members of the line, keyed by dimension number.
     */
    public static class Entry {
        private final Map<String, Object> rowData;

        public Entry(Map<String, Object> rowData) {
            // A null row map becomes an empty one, so getRowData never returns null.
            this.rowData = rowData == null ? new HashMap<>(16) : rowData;
        }

        public Map<String, Object> getRowData() {
            return rowData;
        }
    }
}
