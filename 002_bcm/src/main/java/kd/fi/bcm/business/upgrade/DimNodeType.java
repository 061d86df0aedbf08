package kd.fi.bcm.business.upgrade;

/**
 * Kind of a node of a dimension tree: a stored member, a shared member as it is entered, or a
 * virtual copy of a stored member's child under a shared member.
 */
public enum DimNodeType {
    /** A stored member. */
    STORE,
    /** A shared member as entered in the dimension. */
    SHARE_E,
    /** A copy of a stored member's descendant under a shared member. */
    SHARE_V
}
