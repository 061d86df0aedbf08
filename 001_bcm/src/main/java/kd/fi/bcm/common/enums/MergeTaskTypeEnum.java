package kd.fi.bcm.common.enums;

/**
 * Kind of a merge progress task (tasktype).
 */
public enum MergeTaskTypeEnum {
    /**
     * The tasktype codes "1" and "2" are text, read through getCode.
     */
    OneKeyMerge("1"),
    CheckUp("2");

    private final String value;

    MergeTaskTypeEnum(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
