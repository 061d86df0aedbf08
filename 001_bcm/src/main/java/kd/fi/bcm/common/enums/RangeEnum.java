package kd.fi.bcm.common.enums;

/**
 * The scope of a member selection: the member alone, its children, descendants, siblings, base
 * members... Codes of 10000 and more name a model's static member list, 20000 and more a dynamic one.
 */
public enum RangeEnum {
    VALUE_10(10, "", new MultiLangEnumBridge("本身", "RangeEnum_0", "fi-bcm-common")),
    VALUE_20(20, "Children", new MultiLangEnumBridge("直接下级不含自己", "RangeEnum_1", "fi-bcm-common")),
    VALUE_30(30, "IChildren", new MultiLangEnumBridge("直接下级含自己", "RangeEnum_2", "fi-bcm-common")),
    VALUE_40(40, "Descendants", new MultiLangEnumBridge("所有下级不含自己", "RangeEnum_3", "fi-bcm-common")),
    VALUE_50(50, "IDescendants", new MultiLangEnumBridge("所有下级含自己", "RangeEnum_4", "fi-bcm-common")),
    VALUE_60(60, "Siblings", new MultiLangEnumBridge("所有平级不含自己", "RangeEnum_5", "fi-bcm-common")),
    VALUE_70(70, "ISiblings", new MultiLangEnumBridge("所有平级含自己", "RangeEnum_6", "fi-bcm-common")),
    VALUE_90(90, "Base", new MultiLangEnumBridge("所有_仅明细成员", "RangeEnum_7", "fi-bcm-common")),
    VALUE_110(110, "NonBase", new MultiLangEnumBridge("所有_仅非明细成员", "RangeEnum_8", "fi-bcm-common")),
    VALUE_10000(10000, "StaticList", new MultiLangEnumBridge("静态成员列表", "RangeEnum_9", "fi-bcm-common")),
    VALUE_20000(20000, "DynamicList", new MultiLangEnumBridge("动态成员列表", "RangeEnum_10", "fi-bcm-common"));

    private final int value;
    private final String number;
    private final MultiLangEnumBridge bridge;

    RangeEnum(int value, String number, MultiLangEnumBridge bridge) {
        this.value = value;
        this.number = number;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The scope of a code: an exact code, else a member-list code (20000 and more a dynamic list,
     * 10000 and more a static one); null for any other code.
     */
    public static RangeEnum getRangeByVal(int value) {
        for (RangeEnum range : values()) {
            if (range.value == value) {
                return range;
            }
        }
        // The comparisons are strict, and exact codes matched above. So 20005 gives VALUE_20000,
        // 10003 gives VALUE_10000, and 500 yields null.
        if (value > VALUE_20000.value) {
            return VALUE_20000;
        }
        if (value > VALUE_10000.value) {
            return VALUE_10000;
        }
        // A code below 10000 that is no exact scope, including 0 and negatives, yields null.
        return null;
    }

    /** The scope whose number (the member function name, "Children") matches, ignoring case; null if none. */
    public static RangeEnum getRangeByNumber(String number) {
        if (number == null) {
            return null;
        }
        for (RangeEnum range : values()) {
            // Only the argument is trimmed. A blank argument matches the empty number of VALUE_10.
            if (range.number.equalsIgnoreCase(number.trim())) {
                return range;
            }
        }
        return null;
    }

    /**
     * Appends a member's display text with its scope and a closing comma: the name alone for the
     * member itself or a member list, else "name的scope".
     */
    public static void buildScopeShowName(StringBuilder sb, String name, int scope) {
        sb.append(name);
        RangeEnum range = getRangeByVal(scope);
        // Example: "Org1" with scope 40 appends "Org1", the linking word, VALUE_40's name and a
        // comma. Scope 10 or 10003 appends only "Org1,".
        if (range != null && range != VALUE_10 && scope < VALUE_10000.value) {
            sb.append(kd.bos.dataentity.resource.ResManager.loadKDString("的", "RangeEnum_11", "fi-bcm-common", new Object[0]))
                    .append(range.getName());
        }
        sb.append(',');
    }
}
