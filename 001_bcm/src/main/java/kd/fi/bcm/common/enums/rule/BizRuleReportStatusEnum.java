/*
 * Maps the one-letter weaving statuses used in batch rule processing (U, I, C, S) to and from the
 * ReportStatusEnum values shown on the report tabs.
 */
package kd.fi.bcm.common.enums.rule;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 编织状态
 * U 未编织 I 编织中 C 编织完成 S 报送
 */
public enum BizRuleReportStatusEnum {
    U("U"),
    I("I"),
    C("C"),
    S("S");

    private String status;

    BizRuleReportStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns a new set of the four status letters, collected from values().
     */
    public static Set<String> getAllStatus() {
        return Arrays.stream(values()).map(BizRuleReportStatusEnum::getStatus).collect(Collectors.toSet());
    }

    /**
     * Unrecognized codes, including "U", fall back to UNWEAVE. A null code throws
     * NullPointerException from the string switch.
     */
    public static ReportStatusEnum getReportStatus(String code) {
        switch (code) {
            case "I":
                return ReportStatusEnum.WEAVING;
            case "C":
                return ReportStatusEnum.COMPLETE;
            case "S":
                return ReportStatusEnum.COMMIT;
            default:
                return ReportStatusEnum.UNWEAVE;
        }
    }

    /**
     * 批量处理的状态和页签的状态，需要做一个状态转换
     */
    public static String transReportStatus(ReportStatusEnum reportStatus) {
        switch (reportStatus) {
            case WEAVING:
                return BizRuleReportStatusEnum.I.getStatus();
            case COMPLETE:
                return BizRuleReportStatusEnum.C.getStatus();
            case COMMIT:
                return BizRuleReportStatusEnum.S.getStatus();
            // BACK has no letter of its own, so a returned report is treated as weaving again and
            // maps to "I".
            case BACK:
                return BizRuleReportStatusEnum.I.getStatus();
            default:
                return BizRuleReportStatusEnum.U.getStatus();
        }
    }
}
