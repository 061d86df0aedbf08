package kd.fi.bcm.common.enums;

/**
 * Status of an adjustment bill (bcm_rptadjust.status): temporarily saved, saved, submitted,
 * ratified, audited or sent back.
 */
public enum RptAdjustStatusEnum {
    TEMPSAVE("0", new MultiLangEnumBridge("暂存", "RptAdjustStatusEnum_0", "fi-bcm-common")),
    SAVE("1", new MultiLangEnumBridge("保存", "RptAdjustStatusEnum_1", "fi-bcm-common")),
    COMMIT("2", new MultiLangEnumBridge("提交", "RptAdjustStatusEnum_2", "fi-bcm-common")),
    AUDIT("3", new MultiLangEnumBridge("审核", "RptAdjustStatusEnum_3", "fi-bcm-common")),
    BACK("4", new MultiLangEnumBridge("打回", "RptAdjustStatusEnum_4", "fi-bcm-common")),
    RATIFY("5", new MultiLangEnumBridge("批准", "RptAdjustStatusEnum_5", "fi-bcm-common"));

    private final String status;
    private final MultiLangEnumBridge bridge;

    RptAdjustStatusEnum(String status, MultiLangEnumBridge bridge) {
        this.status = status;
        this.bridge = bridge;
    }

    /** The code kept in the status field. */
    public String status() {
        return status;
    }

    /**
     * Display text, loaded on each call in the current language.
     */
    public String text() {
        return bridge.loadKDString();
    }

    /** The status of a stored code; null for an unknown code. */
    public static RptAdjustStatusEnum getStatusEnumBy(String status) {
        for (RptAdjustStatusEnum e : values()) {
            // An exact match with no trimming, so null or an unknown code yields null.
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }

    /** The stored code, so that the constant itself can stand as a filter value. */
    @Override
    public String toString() {
        // String concatenation or String.valueOf of AUDIT yields "3", not "AUDIT". Use name() to
        // get the constant name.
        return status;
    }
}
