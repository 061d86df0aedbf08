package kd.fi.bcm.common.enums;

/**
 * Type of a step of the merge-control flow (steptype).
 */
public enum FlowStepTypeEnum {
    /**
     * The steptype codes are the text "1", "2" and "3".
     */
    START("1"),
    NOMAL("2"),
    COMMIT("3");

    private final String value;

    FlowStepTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
