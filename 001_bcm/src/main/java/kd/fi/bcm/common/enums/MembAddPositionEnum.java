package kd.fi.bcm.common.enums;

/**
 * Where members added to a floating line go relative to the base member of the line.
 */
public enum MembAddPositionEnum {
    /**
     * There is no code field, so only the constant name identifies a position.
     */
    BEFORE, AFTER
}
