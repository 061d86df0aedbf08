package kd.fi.bcm.common.enums;

/**
 * Business change types of an organisation in the ownership structure. The value is the index kept
 * on an org's change records (bizchangerds.changetype), the code the number of the preset change
 * type (bcm_invchangetype), the old code the number rules used before.
 */
public enum OrgBizChangeTypeEnum {
    initNewlyAdded("1", "InitNew", "1", 1, new MultiLangEnumBridge("初始新增", "OrgBizChangeTypeEnum_0", "fi-bcm-common")),
    mergerNewlyAdded("2", "MergerNew", "2", 2, new MultiLangEnumBridge("非同控新增", "OrgBizChangeTypeEnum_1", "fi-bcm-common")),
    sameControlNewlyAdded("3", "SameCtrlNew", "3", 3, new MultiLangEnumBridge("同控新增", "OrgBizChangeTypeEnum_2", "fi-bcm-common")),
    sameControlDisposal("4", "SameCtrlDisposal", "4", 4, new MultiLangEnumBridge("同控处置", "OrgBizChangeTypeEnum_3", "fi-bcm-common")),
    liquidationDisposal("5", "LiquidDisposal", "5", 5, new MultiLangEnumBridge("非同控处置", "OrgBizChangeTypeEnum_4", "fi-bcm-common")),
    sameControlParentNewlyAdded("6", "SameCtrlParentNew", "6", 6, new MultiLangEnumBridge("同控新增的共同父级", "OrgBizChangeTypeEnum_5", "fi-bcm-common")),
    sameControlParentDisposal("7", "SameCtrlParentDisposal", "7", 7, new MultiLangEnumBridge("同控处置的共同父级", "OrgBizChangeTypeEnum_6", "fi-bcm-common"));

    private final String value;
    private final String code;
    /**
     * For every preset type the old code equals the index.
     */
    private final String oldCode;
    /**
     * For every preset type the default order equals the numeric index, 1 to 7.
     */
    private final int defaultDseq;
    private final MultiLangEnumBridge bridge;

    OrgBizChangeTypeEnum(String value, String code, String oldCode, int defaultDseq, MultiLangEnumBridge bridge) {
        this.value = value;
        this.code = code;
        this.oldCode = oldCode;
        this.defaultDseq = defaultDseq;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getOldCode() {
        return oldCode;
    }

    /** The order of the preset change type among the model's change types. */
    public int getDefaultDseq() {
        return defaultDseq;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /** The type of a stored index; null for an unknown one. */
    public static OrgBizChangeTypeEnum getEnumByValue(String value) {
        for (OrgBizChangeTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** The type named by a change-type number, or else by a stored index; null if neither. */
    public static OrgBizChangeTypeEnum getEnumByValue4Rule(String codeOrValue) {
        // Numbers are matched before indexes. "MergerNew" gives mergerNewlyAdded. "2" matches no
        // number, so it falls through to the index lookup, which gives the same type.
        for (OrgBizChangeTypeEnum e : values()) {
            // An exact, case-sensitive match. Null matches no number and then no index, so it
            // yields null.
            if (e.code.equals(codeOrValue)) {
                return e;
            }
        }
        return getEnumByValue(codeOrValue);
    }
}
