package kd.fi.bcm.common.model;

/**
 * Kinds of a message of a result box.
 */
public enum MessageTypeEnum {
    /**
     * There is no code; constants are told apart by name or ordinal.
     */
    SUCCESS, TIP, ERROR
}
