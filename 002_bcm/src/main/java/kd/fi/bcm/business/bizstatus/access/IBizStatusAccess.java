package kd.fi.bcm.business.bizstatus.access;

import java.util.List;
import java.util.Map;

/**
 * One rule of cell editability. A rule prepares what it needs once for the cells' common context
 * and then judges each combination of dimension members (dimension number to member number).
 */
public interface IBizStatusAccess {

    /** The code the cell gets when this rule locks it. */
    int getStatusCode();

    /**
     * Runs before beforeCheckSingle and checkSingle, so the per-combination calls can rely on what
     * it loaded for the common context.
     */
    void prePareData();

    /** Called with each combination before it is judged. */
    void beforeCheckSingle(Map<String, String> comb);

    /** True when the rule locks the combination. */
    boolean checkSingle(Map<String, String> comb);

    /** Gives the rule the other rules of the same judgement. */
    void addOtherAccess(List<IBizStatusAccess> accessList);
}
