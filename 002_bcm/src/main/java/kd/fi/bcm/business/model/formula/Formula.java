package kd.fi.bcm.business.model.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A formula function as the formula configuration describes it: its parameters (each a map with
 * number, name, type...).
 */
public class Formula implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list. setParam keeps the caller's list itself, null included.
     */
    private List<Map<String, Object>> param = new ArrayList<>();

    public List<Map<String, Object>> getParam() {
        return param;
    }

    public void setParam(List<Map<String, Object>> param) {
        this.param = param;
    }
}
