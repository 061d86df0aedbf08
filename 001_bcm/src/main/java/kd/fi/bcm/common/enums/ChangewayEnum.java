package kd.fi.bcm.common.enums;

/**
 * How the data of a change-type member arises (changetype member property changeway); it picks
 * the rate a conversion uses.
 */
public enum ChangewayEnum {
    NONE("0", new MultiLangEnumBridge("无", "ChangewayEnum_0", "fi-bcm-common")),
    End("1", new MultiLangEnumBridge("期末", "ChangewayEnum_1", "fi-bcm-common")),
    THIS("2", new MultiLangEnumBridge("本期发生", "ChangewayEnum_2", "fi-bcm-common")),
    CREATE("3", new MultiLangEnumBridge("折算生成", "ChangewayEnum_3", "fi-bcm-common")),
    EARLYYEARTURN("4", new MultiLangEnumBridge("年初结转", "ChangewayEnum_4", "fi-bcm-common")),
    EARLYYEARADJUST("5", new MultiLangEnumBridge("年初调整", "ChangewayEnum_5", "fi-bcm-common")),
    ACCOUNT("6", new MultiLangEnumBridge("科目计算", "ChangewayEnum_6", "fi-bcm-common"));

    public final String index;
    private final MultiLangEnumBridge bridge;

    ChangewayEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The way of a stored code; null for an unknown code. */
    public static ChangewayEnum getChangewayEnumByIndex(String index) {
        for (ChangewayEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The way of a member property value of any type (its text is the code); null for null or unknown. */
    public static ChangewayEnum getChangewayEnumByIndexkdec(Object index) {
        return index == null ? null : getChangewayEnumByIndex(String.valueOf(index).trim());
    }
}
