package kd.fi.bcm.common.enums;

/**
 * Where an adjustment bill came from (bcm_rptadjust.sourcetype).
 */
public enum ElimRptAdjSourceTypeEnum {
    MANUAL(1, new MultiLangEnumBridge("手工新增", "ElimRptAdjSourceTypeEnum_0", "fi-bcm-common")),
    AUTO(2, new MultiLangEnumBridge("自动生成", "ElimRptAdjSourceTypeEnum_1", "fi-bcm-common")),
    LINK(3, new MultiLangEnumBridge("联动生成", "ElimRptAdjSourceTypeEnum_2", "fi-bcm-common")),
    SHEETINV(4, new MultiLangEnumBridge("投资底稿生成", "ElimRptAdjSourceTypeEnum_3", "fi-bcm-common")),
    SHARE(5, new MultiLangEnumBridge("分摊生成", "ElimRptAdjSourceTypeEnum_4", "fi-bcm-common")),
    CONTINUE(6, new MultiLangEnumBridge("结转生成", "ElimRptAdjSourceTypeEnum_5", "fi-bcm-common")),
    COPY(7, new MultiLangEnumBridge("复制生成", "ElimRptAdjSourceTypeEnum_6", "fi-bcm-common")),
    COMMON_PAPER(8, new MultiLangEnumBridge("通用底稿生成", "ElimRptAdjSourceTypeEnum_7", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    ElimRptAdjSourceTypeEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
