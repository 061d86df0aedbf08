package kd.fi.bcm.common.enums.invest;

/**
 * Ways of copying ownership: the merge node only, the node and its sub-nodes, the org and its subs.
 */
public enum InvCopyWayEnum {
    /**
     * The accessor is type(), not getType; codes are the text "1" to "3".
     */
    NODE_ONLY("1"),
    NODE_AND_SUB("2"),
    ENTITY_AND_SUB("3");

    private final String type;

    InvCopyWayEnum(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }
}
