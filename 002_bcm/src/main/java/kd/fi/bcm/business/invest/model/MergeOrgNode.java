package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

/**
 * A merge node of the entity tree (a member that has subordinates), by id and number.
 */
public class MergeOrgNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;

    public MergeOrgNode(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Number only, so a CtrlOrgPeekPool prints as "holding->[n1, n2]".
        return number;
    }
}
