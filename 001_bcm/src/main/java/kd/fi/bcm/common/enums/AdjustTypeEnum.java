package kd.fi.bcm.common.enums;

/**
 * Kinds of adjustment bill synchronised to the cube: report adjustments and eliminations.
 */
public enum AdjustTypeEnum {
    ELIM("1", new MultiLangEnumBridge("抵销", "AdjustTypeEnum_0", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    AdjustTypeEnum(String value, MultiLangEnumBridge bridge) {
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
