package kd.fi.bcm.common.enums;

/**
 * Kinds of adjustment bill synchronised to the cube: report adjustments and eliminations.
 */
public enum AdjustTypeEnum {
    ELIM("1");

    /**
     * Stored as text, for comparison with a bill's kind code.
     */
    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }
}
