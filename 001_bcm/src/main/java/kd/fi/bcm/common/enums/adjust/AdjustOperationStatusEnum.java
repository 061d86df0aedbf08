/*
 * Lists the states of an adjustment operation, each an int code with localised text, and maps a
 * stored code back to its constant.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum AdjustOperationStatusEnum {

    STARTSTATUS(1, new MultiLangEnumBridge("进行中", "AdjustOperationStatusEnum_0", "fi-bcm-common")),
    INTEGRATESTATUS(2,new MultiLangEnumBridge( "数据整合中", "AdjustOperationStatusEnum_1", "fi-bcm-common")),
    ERRORSTATUS(3, new MultiLangEnumBridge("失败", "AdjustOperationStatusEnum_2", "fi-bcm-common")),
    COMPLETEDSTATUS(8, new MultiLangEnumBridge("执行完成", "AdjustOperationStatusEnum_4", "fi-bcm-common")),
    SUCCESSSTATUS(5, new MultiLangEnumBridge("成功", "AdjustOperationStatusEnum_3", "fi-bcm-common")),
    RECOMPUTEOLAPORGSTATUS(6, new MultiLangEnumBridge("OlapOrgNum更新中", "AdjustOperationStatusEnum_5", "fi-bcm-common")),
    RECOMPUTEDATASTATUS(7, new MultiLangEnumBridge("数据重算中", "AdjustOperationStatusEnum_8", "fi-bcm-common"));

    private int status;

    private String text;

    private MultiLangEnumBridge bridge;


    AdjustOperationStatusEnum(int status, MultiLangEnumBridge bridge) {
        this.status = status;
        this.bridge = bridge;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The text is requested from the bridge on each call.
     */
    public String getText() {
        return bridge.loadKDString();
    }

    /**
     * Codes are 1, 2, 3, 5, 6, 7 and 8. Any other code, such as 4, makes get() throw
     * NoSuchElementException instead of returning null.
     */
    public static AdjustOperationStatusEnum getStatusByIndex(int status) {
        return Arrays.stream(values()).filter(c -> c.status == status).findFirst().get();
    }
}
