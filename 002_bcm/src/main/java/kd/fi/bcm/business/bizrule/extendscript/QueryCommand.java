package kd.fi.bcm.business.bizrule.extendscript;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * A query of extension data made by a business rule: besides the query itself it keeps the
 * dimensions the rule fixed (written back with the rows the rule changes) and the outline of the
 * running rule, whose context the rows are compared with.
 */
public class QueryCommand extends EdQueryComInfo {

    /**
     * This is never null: the setter turns null into an empty map.
     */
    private Map<String, String> fixDims = new HashMap<>(8);
    private IOutline outline;

    public QueryCommand(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public Map<String, String> getFixDims() {
        return fixDims;
    }

    public void setFixDims(Map<String, String> fixDims) {
        // The map given is kept, not copied, so later changes by the caller show here.
        this.fixDims = fixDims == null ? new HashMap<>(8) : fixDims;
    }

    public IOutline getOutline() {
        return outline;
    }

    public void setOutline(IOutline outline) {
        this.outline = outline;
    }
}
