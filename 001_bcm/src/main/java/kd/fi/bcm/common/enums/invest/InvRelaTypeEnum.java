/*
 * Codes each ownership relation kind as a string from 1 to 5, with a description read through its
 * bridge. findEnumByType turns a stored code back into its constant.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Kinds of ownership relation (invrelatype).
 */
public enum InvRelaTypeEnum {
    DirectRelaType("1", new MultiLangEnumBridge("直接", "InvRelaTypeEnum_0", "fi-bcm-common")),
    INDirectRelaType("2", new MultiLangEnumBridge("间接", "InvRelaTypeEnum_1", "fi-bcm-common")),
    MultiRelaType("3", new MultiLangEnumBridge("多层", "InvRelaTypeEnum_2", "fi-bcm-common")),
    SameLevelRelaType("4", new MultiLangEnumBridge("同级", "InvRelaTypeEnum_3", "fi-bcm-common")),
    MinRelaType("5", new MultiLangEnumBridge("少数股东", "InvRelaTypeEnum_4", "fi-bcm-common"));

    private final String type;
    private final MultiLangEnumBridge desc;

    InvRelaTypeEnum(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static InvRelaTypeEnum findEnumByType(String value) {
        for (InvRelaTypeEnum e : values()) {
            // The match is exact and case-sensitive with no trimming. A null argument matches no
            // constant, because equals on a code returns false, so the method returns null.
            if (e.type.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
