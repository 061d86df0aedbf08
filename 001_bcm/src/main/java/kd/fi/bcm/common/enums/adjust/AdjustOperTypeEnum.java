/*
 * Lists the adjustment operations, each with an int code, a localised display name and an
 * operation key. Static lookups turn a code or a key into a constant, isFlowControl picks out
 * seven of them, and getDataOperationLogEnums returns a fixed set of three. Codes run from 0 to 19
 * with no gaps or repeats, but they are declared out of order.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum AdjustOperTypeEnum {

    YEARCONTINUEOPERATION(0, new MultiLangEnumBridge("按年延续", "AdjustOperTypeEnum_1", "fi-bcm-common"), "adjustcontinue"),
    SHAREOPERATION(1, new MultiLangEnumBridge("共享", "AdjustOperTypeEnum_2", "fi-bcm-common"), "adjustshare"),
    COPYOPERATION(4, new MultiLangEnumBridge("复制", "AdjustOperTypeEnum_3", "fi-bcm-common"), "adjustcopy"),
    CHARGEOPERATION(5, new MultiLangEnumBridge("冲销", "AdjustOperTypeEnum_4", "fi-bcm-common"), "adjustcharge"),
    PERIODCONTINUEOPERATION(6, new MultiLangEnumBridge("按期延续", "AdjustOperTypeEnum_5", "fi-bcm-common"), "adjustcontinue"),
    BATCHCREATEINVESTOPERATION(8, new MultiLangEnumBridge("批量生成调整分录", "AdjustOperTypeEnum_6", "fi-bcm-common"), "batchinvest"),
    CHECKTARLINKREPEATOPERATION(9, new MultiLangEnumBridge("主附表联动检查", "AdjustOperTypeEnum_7","fi-bcm-common"), "checkTarLinkRepeat"),
    CHECK_BALANCE_OPERATION(17, new MultiLangEnumBridge("分录平衡性校验", "AdjustOperTypeEnum_8","fi-bcm-common"), "checkBalanceOperation"),
    BACKOPERATION(2, new MultiLangEnumBridge("打回", "AdjustOperTypeEnum_9", "fi-bcm-common"), "btn_back"),
    SAVEOPERATION(3, new MultiLangEnumBridge("保存", "AdjustOperTypeEnum_10", "fi-bcm-common"), "btn_save"),
    COMITOPERATION(10, new MultiLangEnumBridge("提交", "AdjustOperTypeEnum_11","fi-bcm-common"), "btn_submit"),
    CANCELCOMITOPERATION(11, new MultiLangEnumBridge("取消提交", "AdjustOperTypeEnum_12", "fi-bcm-common"), "btn_cancel_submit"),
    RATIFYOPERATION(12, new MultiLangEnumBridge("批准", "AdjustOperTypeEnum_13", "fi-bcm-common"), "btn_ratify"),
    CANCELRATIFYOPERATION(13, new MultiLangEnumBridge("取消批准", "AdjustOperTypeEnum_14", "fi-bcm-common"), "btn_cancel_ratify"),
    AUDITOPERATION(7, new MultiLangEnumBridge("审核", "AdjustOperTypeEnum_15", "fi-bcm-common"), "btn_audit"),
    AUTOAUDITOPERATION(18, new MultiLangEnumBridge("一键审核", "AdjustOperTypeEnum_16", "fi-bcm-common"), "btn_autoaudit"),
    CREATEAUTOOPERATION(14, new MultiLangEnumBridge("生成自动分录", "AdjustOperTypeEnum_17", "fi-bcm-common"), "btn_audit"),
    DELETEOPERATION(15, new MultiLangEnumBridge("删除分录", "AdjustOperTypeEnum_18", "fi-bcm-common"), "btn_audit"),
    CREATE_LINKAGE_OPERATION(16, new MultiLangEnumBridge("生成联动分录", "AdjustOperTypeEnum_19", "fi-bcm-common"), "btn_create_linkage"),
    MIX_OPERATION(19, new MultiLangEnumBridge("分录融合", "AdjustOperTypeEnum_20", "fi-bcm-common"), "btn_mix");

    private int value;
    private MultiLangEnumBridge name;
    private String operation;

    AdjustOperTypeEnum(int value, MultiLangEnumBridge name, String operation) {
        this.name = name;
        this.value = value;
        this.operation = operation;
    }

    /**
     * Codes 0 to 19 each match exactly one constant; any other code yields null rather than an
     * exception.
     */
    public static AdjustOperTypeEnum getEnumByValue(int value) {
        return Arrays.stream(values()).filter(c -> c.value == value).findFirst().orElse(null);
    }

    /**
     * Keys are not unique: adjustcontinue belongs to both YEARCONTINUEOPERATION and
     * PERIODCONTINUEOPERATION, and btn_audit belongs to AUDITOPERATION, CREATEAUTOOPERATION and
     * DELETEOPERATION. The first constant in declaration order wins, so btn_audit gives
     * AUDITOPERATION. An unknown or null key makes get() throw NoSuchElementException.
     */
    public static AdjustOperTypeEnum getEnumByOperation(String operation) {
        return Arrays.stream(values()).filter(c -> c.operation.equals(operation)).findFirst().get();
    }

    /**
     * The text is requested from the bridge on every call rather than kept in a field.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    public int getValue() {
        return this.value;
    }

    public String getOperation() {
        return this.operation;
    }

    /**
     * True for SAVEOPERATION, BACKOPERATION, RATIFYOPERATION, COMITOPERATION,
     * CANCELCOMITOPERATION, CANCELRATIFYOPERATION and AUDITOPERATION, but not for
     * AUTOAUDITOPERATION. Comparing codes gives the same result as comparing constants, because
     * the codes are unique.
     */
    public boolean isFlowControl() {
        return getValue() == SAVEOPERATION.getValue()
                || getValue() == BACKOPERATION.getValue()
                || getValue() == RATIFYOPERATION.getValue()
                || getValue() == COMITOPERATION.getValue()
                || getValue() == CANCELCOMITOPERATION.getValue()
                || getValue() == CANCELRATIFYOPERATION.getValue()
                || getValue() == AUDITOPERATION.getValue();
    }

    /**
     * Arrays.asList builds a new fixed-size list on each call, so callers cannot add or remove
     * entries.
     */
    public static List<AdjustOperTypeEnum> getDataOperationLogEnums() {
        return Arrays.asList(BACKOPERATION, AUDITOPERATION, DELETEOPERATION);
    }
}
