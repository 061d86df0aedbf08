package kd.fi.bcm.common.enums;

/**
 * How a member is shown to a user: number, name, or both.
 */
public enum MenuShowTypeEnum {
    NUMBER,
    NAME,
    /**
     * There is no code field, so renaming a constant changes name() and valueOf.
     */
    NUMBERNDNAME;

}
