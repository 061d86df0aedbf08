package kd.fi.bcm.business.formula.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An attribute of a dimension member; the member may be given by a cell of the sheet, whose row and
 * column dimensions the sheet sets.
 */
public class GetDimAttrFormula extends Formula {

    /**
     * Replaced as a whole by setDim2MemMap. There is no getter here.
     */
    private Map<String, String> dim2MemMap = new HashMap<>(16);
    private Map<String, String> colRowDim = new HashMap<>(16);

    public GetDimAttrFormula() {
        this("GetDimAttr");
    }

    public GetDimAttrFormula(String name) {
        super(name);
    }

    public void setDim2MemMap(Map<String, String> dim2MemMap) {
        this.dim2MemMap = dim2MemMap;
    }

    /**
     * The member of the sheet cell the first parameter references ("dimNum" its dimension's short
     * number, "dimMemNum", "dimMemName", "simplename"); empty when not set.
     */
    public Map<String, String> getColRowDim() {
        return colRowDim;
    }

    /**
     * Stores the given map itself. A null makes getColRowDim return null instead of the empty
     * default.
     */
    public void setColRowDim(Map<String, String> colRowDim) {
        this.colRowDim = colRowDim;
    }
}
