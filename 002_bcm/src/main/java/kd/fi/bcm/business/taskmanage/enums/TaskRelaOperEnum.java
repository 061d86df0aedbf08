package kd.fi.bcm.business.taskmanage.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The operation a task activity is tied to: completing the task performs it, cancelling undoes
 * it. NULL ties the activity to no operation.
 */
public enum TaskRelaOperEnum {
    /**
     * The first argument is the default text and the second the resource key that getName loads
     * by.
     */
    NULL(new MultiLangEnumBridge("无", "TaskRelaOperEnum_0", "fi-bcm-business")),
    MergeEcSubmit(new MultiLangEnumBridge("默认币提交", "TaskRelaOperEnum_1", "fi-bcm-business")),
    MergePcSubmit(new MultiLangEnumBridge("折算币提交", "TaskRelaOperEnum_2", "fi-bcm-business")),
    MergeArchive(new MultiLangEnumBridge("归档", "TaskRelaOperEnum_3", "fi-bcm-business")),
    ReportSubmit(new MultiLangEnumBridge("报表上报", "TaskRelaOperEnum_4", "fi-bcm-business"));

    private final MultiLangEnumBridge bridge;

    TaskRelaOperEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * The name in the current user's language. AbstractStatus.showPrefix puts it before the state.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
