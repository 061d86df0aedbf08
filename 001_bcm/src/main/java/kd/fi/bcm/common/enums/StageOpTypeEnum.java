package kd.fi.bcm.common.enums;

/**
 * Operations on a stage of the merge-control flow (action). Approving and committing write their
 * code as the flow status of the merge-control row, so the codes are also flow statuses: "B" in
 * process (approved at a step, or sent back to the start), "C" committed.
 */
public enum StageOpTypeEnum {
    /**
     * COMMIT and APPR codes are also flow statuses held on merge-control rows. Changing one would
     * stop existing rows from matching.
     */
    COMMIT("C", new MultiLangEnumBridge("提交", "StageOpTypeEnum_0", "fi-bcm-common")),
    APPR("B", new MultiLangEnumBridge("审批", "StageOpTypeEnum_1", "fi-bcm-common")),
    BACK("D", new MultiLangEnumBridge("打回", "StageOpTypeEnum_2", "fi-bcm-common"));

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
            // A flow status read from a row resolves too: "B" gives APPR and "C" gives COMMIT.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
