package kd.fi.bcm.common.enums;

/**
 * Which year a beginning-of-year value is taken from.
 */
public enum FyEnum {
    CURRENT("0", new MultiLangEnumBridge("本年", "FyEnum_0", "fi-bcm-common")),
    PRE("1", new MultiLangEnumBridge("上年", "FyEnum_1", "fi-bcm-common"));

    public final String index;
    private final MultiLangEnumBridge bridge;

    FyEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
