/*
 * Names each operation item written to the operation log. getName reads the text through the
 * constant's bridge each time it is called.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Operation items written to the operation log; the name is the text logged.
 */
public enum OpItemEnum {
    /**
     * Codes run from 1 to 8 in declaration order.
     */
    COPY("1", new MultiLangEnumBridge("复制", "OpItemEnum_0", "fi-bcm-common")),
    DELETE("2", new MultiLangEnumBridge("删除", "OpItemEnum_1", "fi-bcm-common")),
    ENABLE("3", new MultiLangEnumBridge("启用", "OpItemEnum_2", "fi-bcm-common")),
    DISABLE("4", new MultiLangEnumBridge("禁用", "OpItemEnum_3", "fi-bcm-common")),
    ISOPEN("5", new MultiLangEnumBridge("是否开放", "OpItemEnum_4", "fi-bcm-common")),
    ISSHOW("6", new MultiLangEnumBridge("是否显示", "OpItemEnum_5", "fi-bcm-common")),
    EXEC_CONVERT("7", new MultiLangEnumBridge("执行折算", "OpItemEnum_6", "fi-bcm-common")),
    EXEC_CALCULATE("8", new MultiLangEnumBridge("执行计算", "OpItemEnum_7", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    OpItemEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * Each call goes back to the bridge, so the logged text is whatever the bridge returns at that
     * moment.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
