package kd.fi.bcm.common.enums;

/**
 * Status of a model (bcm_model.status).
 */
public enum ModelStatusEnum {
    SAVE("A", new MultiLangEnumBridge("保存", "ModelStatusEnum_0", "fi-bcm-common")),
    AUDIT("C", new MultiLangEnumBridge("已审核", "ModelStatusEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ModelStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
