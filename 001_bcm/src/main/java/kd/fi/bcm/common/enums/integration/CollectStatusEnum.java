/*
 * Codes an integration run's collection state as an int from 0 to 6 in declaration order, so each
 * constant's value equals its ordinal.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * Collection state of an integration run (collectstatus).
 */
public enum CollectStatusEnum {
    READY(0),
    LINEUP(1),
    RUNNING(2),
    SUCCESS(3),
    FAIL(4),
    ISCPROCESS(5),
    COMPLETE(6);

    private final int value;

    CollectStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
