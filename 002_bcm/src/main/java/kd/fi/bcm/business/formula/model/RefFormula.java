package kd.fi.bcm.business.formula.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A value of another report, by positional parameters (entity first, currency fifth); the
 * dimension members of the sheet's point fill the ones not given.
 */
public class RefFormula extends Formula {

    /**
     * Dimension to member of the sheet's point, used for parameters not given. The setter stores
     * the given map itself.
     */
    private Map<String, String> dim2MemMap = new HashMap<>(16);

    public RefFormula() {
        this("Ref");
    }

    public RefFormula(String name) {
        super(name);
    }

    public Map<String, String> getDim2MemMap() {
        return dim2MemMap;
    }

    public void setDim2MemMap(Map<String, String> dim2MemMap) {
        this.dim2MemMap = dim2MemMap;
    }
}
