package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A column sum of extension data: data model, field, then scenario, year, period, entity,
 * currency, process and audit trail, and optional scope lists. Dimensions left empty take the
 * sheet's members (lower-case dimension number to member).
 */
public class XGetColSum extends Formula {

    /**
     * Keys are lower-case dimension numbers.
     */
    private Map<String, String> dimNumMap = new HashMap<>(16);

    public XGetColSum() {
        this("XGetColSum");
    }

    public XGetColSum(String name) {
        super(name);
    }

    public Map<String, String> getDimNumMap() {
        return dimNumMap;
    }

    /**
     * The given map is kept, not copied, so the caller's later changes show here.
     */
    public void setDimNumMap(Map<String, String> dimNumMap) {
        this.dimNumMap = dimNumMap;
    }
}
