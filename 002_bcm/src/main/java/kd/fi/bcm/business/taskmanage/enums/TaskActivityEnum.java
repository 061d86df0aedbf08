/*
 * Enumerates the concrete task activities, each pairing a TaskActivityTypeEnum with a
 * TaskRelaOperEnum operation, a merge flag, a detail flag and an optional display-name bridge.
 * Several constants share the Merge type and differ only by operation. The display name falls back
 * to the type's bridge when no bridge is set on the activity. The fields are not final and setters
 * exist, so a change made through a setter alters the single constant seen by every caller in the
 * process.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.Objects;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum TaskActivityEnum {
    PeriodManage(TaskActivityTypeEnum.PeriodManage,TaskRelaOperEnum.NULL,false,true,null),
    YearCarry(TaskActivityTypeEnum.YearCarry,TaskRelaOperEnum.NULL,true,true,null),
    ExchangeRate(TaskActivityTypeEnum.ExchangeRate,TaskRelaOperEnum.NULL,false,false,null),
    Invest(TaskActivityTypeEnum.Invest,TaskRelaOperEnum.NULL,false,false,null),
    InvestRelation(TaskActivityTypeEnum.InvestRelation,TaskRelaOperEnum.NULL,false,false,null),
    Formula(TaskActivityTypeEnum.Formula,TaskRelaOperEnum.NULL,false ,true,null),
    Integration(TaskActivityTypeEnum.Integration,TaskRelaOperEnum.NULL,false,true,null),
    Report(TaskActivityTypeEnum.Report,TaskRelaOperEnum.NULL,true,true,null),
    Adjust(TaskActivityTypeEnum.Adjust,TaskRelaOperEnum.NULL,true,true,null),
    Merge(TaskActivityTypeEnum.Merge,TaskRelaOperEnum.NULL,true,true,null),
    /**
     * These three constants share the Merge type and are told apart by oper; each carries its own
     * bridge, so getNameLocaleString returns its own name rather than the generic Merge type name.
     */
    MergeEcSubmit(TaskActivityTypeEnum.Merge,TaskRelaOperEnum.MergeEcSubmit,true,true,new MultiLangEnumBridge("智能合并-默认币提交","TaskActivityEnum_0","fi-bcm-business")),
    MergePcSubmit(TaskActivityTypeEnum.Merge,TaskRelaOperEnum.MergePcSubmit,true,true,new MultiLangEnumBridge("智能合并-折算币提交","TaskActivityEnum_1","fi-bcm-business")),
    MergeArchive(TaskActivityTypeEnum.Merge,TaskRelaOperEnum.MergeArchive,true,true,new MultiLangEnumBridge("智能合并-归档","TaskActivityEnum_2","fi-bcm-business")),
    InveReport(TaskActivityTypeEnum.InveReport,TaskRelaOperEnum.NULL,false,false,null),
    InvlimSheet(TaskActivityTypeEnum.InvlimSheet,TaskRelaOperEnum.NULL,false,false,null),
    Check(TaskActivityTypeEnum.Check,TaskRelaOperEnum.NULL,true,true,null);

    private TaskActivityTypeEnum type;
    private TaskRelaOperEnum oper;
    /**
     * The constructor arguments come in order isapplymerge then isapplydetail, so PeriodManage
     * (false, true) applies to detail but not to merge.
     */
    private boolean isapplymerge;
    private boolean isapplydetail;
    private MultiLangEnumBridge bridge;

    TaskActivityEnum(TaskActivityTypeEnum type, TaskRelaOperEnum oper,
                     boolean isapplymerge, boolean isapplydetail, MultiLangEnumBridge bridge) {

        this.type = type;
        this.oper = oper;
        this.isapplymerge = isapplymerge;
        this.isapplydetail = isapplydetail;
        this.bridge = bridge;
    }


    public TaskActivityTypeEnum getType() {
        return type;
    }

    /**
     * Replacing the type also changes which bridge getNameLocaleString falls back to for constants
     * whose own bridge is null.
     */
    public void setType(TaskActivityTypeEnum type) {
        this.type = type;
    }


    public TaskRelaOperEnum getOper() {
        return oper;
    }


    public Object getNameLocaleString() {
        // Activities declared with a null bridge, such as Report, resolve to their type's bridge,
        // here TaskActivityTypeEnum.Report, while MergeArchive uses its own bridge.
        MultiLangEnumBridge b=  (Objects.nonNull(bridge))?bridge:type.getBridge();
        return b.loadKDString();
    }

    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isIsapplymerge() {
        return isapplymerge;
    }

    public boolean isIsapplydetail() {
        return isapplydetail;
    }
}
