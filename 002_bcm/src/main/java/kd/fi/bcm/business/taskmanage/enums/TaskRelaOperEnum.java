package kd.fi.bcm.business.taskmanage.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The operation a task activity is tied to: completing the task performs it, cancelling undoes
 * it. NULL ties the activity to no operation.
 */
public enum TaskRelaOperEnum {
    NULL("0", new MultiLangEnumBridge("无", "TaskRelaOperEnum_0", "fi-bcm-business")),
    MergeEcSubmit("1", new MultiLangEnumBridge("默认币提交", "TaskRelaOperEnum_1", "fi-bcm-business")),
    MergePcSubmit("2", new MultiLangEnumBridge("折算币提交", "TaskRelaOperEnum_2", "fi-bcm-business")),
    MergeArchive("3", new MultiLangEnumBridge("归档", "TaskRelaOperEnum_3", "fi-bcm-business")),
    ReportSubmit("4", new MultiLangEnumBridge("报表上报", "TaskRelaOperEnum_4", "fi-bcm-business"));

    private final String code;
    private final MultiLangEnumBridge bridge;

    TaskRelaOperEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of a code; NULL for an unknown or empty code. */
    public static TaskRelaOperEnum getEnumByCode(String code) {
        for (TaskRelaOperEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return NULL;
    }
}
