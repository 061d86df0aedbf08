package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.List;

/**
 * A filter of a cube query: the members (numbers) of a dimension and the range taken from them.
 */
public class QueryOlapScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dim;
    /**
     * Member numbers of dim, held as the list given. The setter stores the caller's list without
     * copying it.
     */
    private List<String> val;
    private String scope;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public List<String> getVal() {
        return val;
    }

    public void setVal(List<String> val) {
        this.val = val;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
