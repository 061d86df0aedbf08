package kd.fi.bcm.common.enums.chkcheck;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Status of a check formula (status).
 */
public enum CHKFormulaStatusEnum {
    disable("0", new MultiLangEnumBridge("禁用", "CHKFormulaStatusEnum_0", "fi-bcm-common")),
    enable("1", new MultiLangEnumBridge("启用", "CHKFormulaStatusEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    CHKFormulaStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getIndex() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
