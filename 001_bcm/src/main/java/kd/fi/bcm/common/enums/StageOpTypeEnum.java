package kd.fi.bcm.common.enums;

/**
 * Operations on a stage of the merge-control flow (action).
 */
public enum StageOpTypeEnum {
    COMMIT("1", new MultiLangEnumBridge("提交", "StageOpTypeEnum_0", "fi-bcm-common")),
    APPR("2", new MultiLangEnumBridge("审批", "StageOpTypeEnum_1", "fi-bcm-common")),
    BACK("3", new MultiLangEnumBridge("打回", "StageOpTypeEnum_2", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    StageOpTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getCode() {
        return value;
    }

    public String getText() {
        return bridge.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static StageOpTypeEnum getEnumByCode(String value) {
        for (StageOpTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
