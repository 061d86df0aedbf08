package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 控股归集: a controlling holding company and the merge nodes of the entity tree it heads (the
 * places where it sums up the companies it controls).
 */
public class CtrlOrgPeekPool implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String ctrlOrgNumber;
    /**
     * Filled only from this package through addMergeOrgNode. The getter returns this same list,
     * not a copy.
     */
    private final List<MergeOrgNode> mergeOrgNodeList = new ArrayList<>(2);

    public CtrlOrgPeekPool(String ctrlOrgNumber) {
        this.ctrlOrgNumber = ctrlOrgNumber;
    }

    @Override
    public String toString() {
        return ctrlOrgNumber + "->" + mergeOrgNodeList;
    }

    public List<MergeOrgNode> getMergeOrgNodeList() {
        return mergeOrgNodeList;
    }

    void addMergeOrgNode(MergeOrgNode node) {
        mergeOrgNodeList.add(node);
    }
}
