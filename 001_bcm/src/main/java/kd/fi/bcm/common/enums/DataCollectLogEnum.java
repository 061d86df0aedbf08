package kd.fi.bcm.common.enums;

/**
 * Kind of a data-collection log line (type).
 */
public enum DataCollectLogEnum {
    TIP('1', new MultiLangEnumBridge("提示", "DataCollectLogEnum_0", "fi-bcm-common")),
    ERROR('2', new MultiLangEnumBridge("错误", "DataCollectLogEnum_1", "fi-bcm-common"));

    public final char index;
    private final MultiLangEnumBridge bridge;

    DataCollectLogEnum(char index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return String.valueOf(index);
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
