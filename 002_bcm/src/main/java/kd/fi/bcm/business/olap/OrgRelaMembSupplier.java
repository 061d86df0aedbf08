/*
 * Maps an org member to the "parent_child" number under which data toward its parent is kept. The
 * supplier's own org is found by id, and any other member by number in the model's number. The
 * scenario, year and period are set only by the six-argument constructor and are null otherwise.
 */
package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Gives an org's member with its parent, "parent_org", under which its data toward its parent is
 * kept; an org without a parent gives its own number.
 */
public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String> {

    private final Long orgId;
    private final String orgNumber;
    private final Long modelId;
    private String scenario;
    private String year;
    private String period;

    public OrgRelaMembSupplier(Long orgId, String orgNumber, Long modelId) {
        this.orgId = orgId;
        this.orgNumber = orgNumber;
        this.modelId = modelId;
    }

    /**
     * The same at a point of scenario, year and period.
     */
    public OrgRelaMembSupplier(Long orgId, String orgNumber, Long modelId, String scenario, String year, String period) {
        this(orgId, orgNumber, modelId);
        this.scenario = scenario;
        this.year = year;
        this.period = period;
    }

    @Override
    public String access(String member) {
        // A null member, or one equal to orgNumber, takes the id lookup. Any other member is
        // looked up by number.
        IDNumberTreeNode node = member == null || member.equals(orgNumber) ? MemberReader.findEntityMemberById(modelId, orgId)
                : MemberReader.findEntityMemberByNum(getModelNumber(), member);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            // An unknown member comes back unchanged, and a null member stays null.
            return member;
        }
        IDNumberTreeNode parent = node.getParent();
        if (parent == null || parent == IDNumberTreeNode.NotFoundTreeNode) {
            return node.getNumber();
        }
        // For example, parent G and node O1 give "G_O1".
        return parent.getNumber() + "_" + node.getNumber();
    }

    @Override
    public String getModelNumber() {
        // The model number is looked up again on every call and is not stored.
        return MemberReader.findModelNumberById(modelId);
    }

    @Override
    public String getCurrentScenario() {
        return scenario;
    }

    @Override
    public String getCurrentYear() {
        return year;
    }

    @Override
    public String getCurrentPeriod() {
        return period;
    }
}
