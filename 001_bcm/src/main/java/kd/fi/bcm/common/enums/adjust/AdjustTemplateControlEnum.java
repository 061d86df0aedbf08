package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Properties of an adjustment template that control its entries; the number is the property key.
 */
public enum AdjustTemplateControlEnum {
    JOURNAL_TYPE("journaltype", new MultiLangEnumBridge("分录类型", "AdjustTemplateControlEnum_0", "fi-bcm-common")),
    BUSSINESS_TYPE("bussnesstype", new MultiLangEnumBridge("业务类型", "AdjustTemplateControlEnum_1", "fi-bcm-common")),
    BALANCE_TYPE("balancetype", new MultiLangEnumBridge("平衡类型", "AdjustTemplateControlEnum_2", "fi-bcm-common")),
    LINK_CREATE_TYPE("linkcreatetype", new MultiLangEnumBridge("联动分录生成方式", "AdjustTemplateControlEnum_3", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    AdjustTemplateControlEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
