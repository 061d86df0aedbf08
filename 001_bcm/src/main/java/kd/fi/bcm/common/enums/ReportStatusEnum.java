/*
 * Models the report workflow states, each with a one-letter status code (A to F), a multilingual
 * label and a lowercase English number. Two lookups resolve a constant from either code and throw
 * KDBizException on an unknown value, and getOperateMessage turns a target state into the
 * operation name plus success and failure messages.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.Tuple;

public enum ReportStatusEnum {

    UNWEAVE("A", new MultiLangEnumBridge( "未编制","ReportStatusEnum_0","fi-bcm-common"), "unweave"),
    WEAVING("B", new MultiLangEnumBridge( "编制中","ReportStatusEnum_1","fi-bcm-common"), "weaving"),
    COMPLETE("C", new MultiLangEnumBridge(  "编制完成","ReportStatusEnum_2","fi-bcm-common"), "complete"),
    COMMIT("D", new MultiLangEnumBridge( "已上报","ReportStatusEnum_5","fi-bcm-common"), "commit"),
    BACK("E", new MultiLangEnumBridge( "被打回","ReportStatusEnum_4","fi-bcm-common"),"back"),
    BACKAPPLY("F", new MultiLangEnumBridge( "申请打回","ReportStatusEnum_6","fi-bcm-common"),"backapply");


    private String status;

    private String text;

    private String number;
    
    private MultiLangEnumBridge bridge;

    ReportStatusEnum(String status, MultiLangEnumBridge bridge, String number) {
        this.status = status;
        this.bridge = bridge;
        this.number = number;
    }

    public String status() {
        return this.status;
    }   

    public String text() {
    	return bridge.loadKDString();
    }

    public String number() {
        return this.number;
    }

    /**
     * Matches the letter code exactly; a null argument throws NullPointerException from s.equals
     * before any status is checked.
     */
    public static ReportStatusEnum getStatusEnumBy(String s) {
        for (ReportStatusEnum status : ReportStatusEnum.values()) {
            if (s.equals(status.status())) {
                return status;
            }
        }
        throw new KDBizException("error report status: " + s);
    }

    /**
     * Same as getStatusEnumBy but keyed on the number, so "commit" gives COMMIT.
     */
    public static ReportStatusEnum getStatusEnumByNumber(String s) {
        for (ReportStatusEnum status : ReportStatusEnum.values()) {
            if (s.equals(status.number())) {
                return status;
            }
        }
        throw new KDBizException("error report status: " + s);
    }

    /**
     * The argument is the state being reached: COMPLETE gives the finish-compiling operation,
     * UNWEAVE and WEAVING both give the cancel-completion operation, and BACKAPPLY reuses its own
     * label. A null argument throws NullPointerException at the switch.
     */
    public static Tuple<String, String, String> getOperateMessage(ReportStatusEnum statusEnum) {
        String opName = "";
        switch (statusEnum) {
            case COMPLETE:
                opName = ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin");
                break;
            case UNWEAVE:
            case WEAVING:
                opName = ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin");
                break;
            case COMMIT:
                opName =  ResManager.loadKDString("上报","ReportRecordUtil_7","fi-bcm-formplugin");
                break;
            case BACK:
                opName = ResManager.loadKDString("打回","ReportListPlugin_44","fi-bcm-formplugin");
                break;
            case BACKAPPLY:
                opName = statusEnum.text();
                break;
        }

        // The operation name fills the %s of each template, so COMMIT yields the report-up name
        // followed by the success or failure suffix; the tuple holds name, success message and
        // failure message in that order.
        String successMessage = String.format(ResManager.loadKDString("%s成功。","ReportListPlugin_37","fi-bcm-formplugin"),opName);
        String failMessage = String.format(ResManager.loadKDString("%s失败。","ReportListPlugin_59","fi-bcm-formplugin"),opName);

        return Tuple.create(opName, successMessage, failMessage);

    }
}
