/*
 * Enumerates activity types, each with a string code, a multilingual name bridge, a status class
 * and the form id of the page that handles it. getEnumByType maps a stored code back to its
 * constant, getRptEnum returns a fixed subset of types, and getRelaOper lists the TaskRelaOperEnum
 * operations available for a type. TaskActivityEnum reads getBridge from these constants for its
 * own fallback names. Codes run from "1" to "13", but declaration order does not follow the codes.
 */
package kd.fi.bcm.business.taskmanage.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.ReportStatus;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum TaskActivityTypeEnum {
    PeriodManage("1",new MultiLangEnumBridge("期间管理","TaskActivityTypeEnum_0","fi-bcm-business"),AbstractStatus.class,"bcm_periodsetting"),
    YearCarry("2",new MultiLangEnumBridge("年初结转","TaskActivityTypeEnum_1","fi-bcm-business"),AbstractStatus.class,"bcm_carrylist"),
    ExchangeRate("3",new MultiLangEnumBridge("汇率管理","TaskActivityTypeEnum_2","fi-bcm-business"),AbstractStatus.class,"bcm_exchangerate_maintain"),
    Invest("4",new MultiLangEnumBridge("股权及权益信息维护","TaskActivityTypeEnum_3","fi-bcm-business"),AbstractStatus.class,"bcm_invsharerelalist"),
    InvestRelation("5",new MultiLangEnumBridge("合并所有权设置","TaskActivityTypeEnum_4","fi-bcm-business"),AbstractStatus.class,"bcm_invrelation_search"),
    Formula("6",new MultiLangEnumBridge("公式取数","TaskActivityTypeEnum_5","fi-bcm-business"),AbstractStatus.class,"bcm_datacollection"),
    Integration("7",new MultiLangEnumBridge("集成取数","TaskActivityTypeEnum_6","fi-bcm-business"),AbstractStatus.class,"bcm_isschemecollectlist2"),
    Report("8",new MultiLangEnumBridge("编制报表","TaskActivityTypeEnum_7","fi-bcm-business"),ReportStatus.class,"bcm_report_list"),
    /**
     * Check has code "13" but is declared before Adjust ("9"), so values() and the lookup scan
     * follow declaration order, not numeric code order.
     */
    Check("13",new MultiLangEnumBridge("对账管理","TaskActivityTypeEnum_12","fi-bcm-business"),ReportStatus.class,"bcm_checkmainpage"),
    Adjust("9",new MultiLangEnumBridge("调整抵销分录","TaskActivityTypeEnum_8","fi-bcm-business"),AbstractStatus.class,"bcm_rptadjust_list"),
    Merge("10",new MultiLangEnumBridge("智能合并","TaskActivityTypeEnum_9","fi-bcm-business"),AbstractStatus.class,"bcm_mergecontrollist"),
    InveReport("11",new MultiLangEnumBridge("股权报告","TaskActivityTypeEnum_10","fi-bcm-business"),AbstractStatus.class,"bcm_invsharereport"),

    InvlimSheet("12",new MultiLangEnumBridge("调整抵销底稿","TaskActivityTypeEnum_11","fi-bcm-business"),AbstractStatus.class,"bcm_invlimsheetlist");


    private String type;
    private MultiLangEnumBridge bridge;

    /**
     * 状态更新
     */
    private Class<AbstractStatus> statusClass;

    /**
     * 处理界面
     */
    private String menuFormId;

    /**
     * statusClass is a raw Class, so whatever class a constant passes is stored in the
     * Class<AbstractStatus> field without a compile-time type check; Report and Check pass
     * ReportStatus.class, all others AbstractStatus.class.
     */
    TaskActivityTypeEnum(String type, MultiLangEnumBridge bridge, Class statusClass,String menuFormId) {
        this.type = type;
        this.bridge = bridge;
        this.statusClass = statusClass;
        this.menuFormId =menuFormId;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }


    /**
     * Scans values() in declaration order and returns the first constant whose current code equals
     * the argument, e.g. "13" gives Check. A null or unknown code, such as "14", matches nothing
     * and raises KDBizException instead of returning null. If setType gave two constants the same
     * code, the one declared first would win.
     */
    public static TaskActivityTypeEnum getEnumByType(String type){
        for (TaskActivityTypeEnum e: TaskActivityTypeEnum.values() ) {
            if(e.getType().equals(type)) return e;
        }
        throw new KDBizException("not found TaskActivityTypeEnum type : " + type);
    }

    public static List<TaskActivityTypeEnum> getRptEnum(){
        // Builds a new list on each call, so callers may modify it without affecting later calls.
        return Lists.newArrayList(PeriodManage,YearCarry,ExchangeRate,Formula,Report);
    }

    /**
     * The result always begins with TaskRelaOperEnum.NULL, and a null type returns only that
     * entry. Merge yields NULL, MergeEcSubmit and MergeArchive; Report yields NULL and
     * ReportSubmit; every other type yields only NULL. The initial capacity of 4 covers the
     * longest case of three entries.
     */
    public static List<TaskRelaOperEnum> getRelaOper(TaskActivityTypeEnum type){
        final List<TaskRelaOperEnum> list = new ArrayList<>(4);
        list.add(TaskRelaOperEnum.NULL);
        if (null == type) return  list;
        switch (type){
            case Merge:
                list.add(TaskRelaOperEnum.MergeEcSubmit);
                list.add(TaskRelaOperEnum.MergeArchive);
                break;
            case Report:
                list.add(TaskRelaOperEnum.ReportSubmit);
                break;
            default:
                break;
        }
        return list;
    }

    public Class<AbstractStatus> getStatusClass() {
        return statusClass;
    }

    public String getMenuFormId() {
        return menuFormId;
    }
}
