/*
 * Defines the notification and calculation states used in data collection. Each state pairs a
 * lowercase number, a string value from "0" to "6" and a multilingual label. The enum offers only
 * getters and has no lookup method.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 数据收集通知状态
 */
public enum NoticeStatusEnum {

    NOTIFIED("notified", "1", new MultiLangEnumBridge("已通知", "CollectStatusEnum_9", "fi-bcm-common")), // 已通知
    NOT_NOTIFIED("not_notified", "0", new MultiLangEnumBridge("未通知", "CollectStatusEnum_10", "fi-bcm-common")), // 未通知

    NOT_CALCULATED("not_calculated", "2", new MultiLangEnumBridge("未计算", "CollectStatusEnum_11", "fi-bcm-common")), // 未计算
    CALCULATED("calculated", "3", new MultiLangEnumBridge("已计算", "CollectStatusEnum_12", "fi-bcm-common")), // 已计算
    NOT_NEED_CALCULATE("not_need_calculate", "4", new MultiLangEnumBridge("不需要计算", "CollectStatusEnum_15", "fi-bcm-common")), // 不需要计算

    /**
     * Declaration order does not follow value order: this constant has "6" yet comes before
     * NOT_NEED_NOTIFY with "5", so ordinal() cannot stand in for getValue().
     */
    FAIL_NOT_NEED_CALCULATE("fail_not_need_calculate", "6", new MultiLangEnumBridge("执行失败不需要计算", "CollectStatusEnum_17", "fi-bcm-common")), // 执行失败不需要计算
    NOT_NEED_NOTIFY("not_need_notify", "5", new MultiLangEnumBridge("不需要通知", "CollectStatusEnum_16", "fi-bcm-common")); // 不需要通知

    private String number;
    /**
     * The value is stored as a string, so comparisons with persisted values must use string
     * equality, for example "1" for NOTIFIED.
     */
    private String value;
    private MultiLangEnumBridge bridge;

    NoticeStatusEnum(String number, String value, MultiLangEnumBridge bridge) {
        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getValue() {
        return value;
    }

    public String getName(){
        return bridge.loadKDString();
    }
}
