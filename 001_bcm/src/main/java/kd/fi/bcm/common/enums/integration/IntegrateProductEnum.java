/*
 * Lists the products that data integration works with. Each constant carries a number code, a
 * multilingual name bridge and an index. getEnumByNumber maps a stored number back to its
 * constant, while getName and getIndex expose the label and the index.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum IntegrateProductEnum {

	NGProduct("NG",new MultiLangEnumBridge("金蝶星瀚报表","IntegrateProductEnum_0","fi-bcm-common"),1),
	NGACCProduct("NGACC",new MultiLangEnumBridge("金蝶星瀚核算","IntegrateProductEnum_1","fi-bcm-common"),2),
	EASACCProduct("EASACC",new MultiLangEnumBridge("金蝶EAS核算","IntegrateProductEnum_2","fi-bcm-common"),3),
	EASREPProduct("EASREP",new MultiLangEnumBridge("金蝶EAS报表","IntegrateProductEnum_3","fi-bcm-common"),4),
	MIDLIBProduct("MIDLIB",new MultiLangEnumBridge("数据表","IntegrateProductEnum_4","fi-bcm-common"),5),
	JQProduct("JQ",new MultiLangEnumBridge("久其单机版","IntegrateProductEnum_5","fi-bcm-common"),6),
	EXCELIMPORTProduct("EXCEL",new MultiLangEnumBridge("EXCEL文件","IntegrateProductEnum_7","fi-bcm-common"),7),
	NGBGMODELProduct("NGBGMODEL",new MultiLangEnumBridge("金蝶星瀚全面预算","IntegrateProductEnum_8","fi-bcm-common"),8),
	NGCMMODELProduct("NGCMMODEL",new MultiLangEnumBridge("金蝶星瀚合并报表","IntegrateProductEnum_9","fi-bcm-common"),9),
	NGFRMODELProduct("NGFRMODEL",new MultiLangEnumBridge("金蝶星瀚财务报表","IntegrateProductEnum_10","fi-bcm-common"),10),
	JQONLINEProduct("JQONLINE",new MultiLangEnumBridge("久其网络版","IntegrateProductEnum_11","fi-bcm-common"),11),
	XExtendProduct("XEXTEND",new MultiLangEnumBridge("拓展数据表","IntegrateProductEnum_12","fi-bcm-common"),12),

	/**
	 * From here on the number codes share the DI prefix. The indexes keep counting from 13, so
	 * every constant has a distinct index from 1 to 20.
	 */
	DIProduct("DI",new MultiLangEnumBridge("集成优化","IntegrateProductEnum_13","fi-bcm-common"),13),
	DIMIDProduct("DI_MID",new MultiLangEnumBridge("集成优化中间表","IntegrateProductEnum_14","fi-bcm-common"),14),
	DIMIDEXProduct("DI_MID_EX",new MultiLangEnumBridge("集成优化拓展中间表","IntegrateProductEnum_15","fi-bcm-common"),15),
	DIISCEXProduct("DI_ISC_EX",new MultiLangEnumBridge("集成优化拓展","IntegrateProductEnum_16","fi-bcm-common"),16),
	DICMProduct("DI_CM",new MultiLangEnumBridge("集成优化合并报表","IntegrateProductEnum_17","fi-bcm-common"),17),
	DIPUSH2EASREPProduct("DI_PUSH2EASREP",new MultiLangEnumBridge("集成优化推数给EAS报表","IntegrateProductEnum_18","fi-bcm-common"),18),
	/**
	 * This number uses a hyphen, unlike the underscores in the DI codes, so the exact match in
	 * getEnumByNumber needs "NGACC-C".
	 */
	NGACC_CProduct("NGACC-C",new MultiLangEnumBridge("金蝶星瀚核算-虚体","IntegrateProductEnum_19","fi-bcm-common"),19),
	DICMEXTProduct("DI_CMEXT",new MultiLangEnumBridge("集成优化合并报表拓展数据表","IntegrateProductEnum_20","fi-bcm-common"),20);

	private String number;
	/**
	 * Holds the label bridge rather than a string; getName resolves it on every call.
	 */
	private MultiLangEnumBridge name;
	private int index;

	private IntegrateProductEnum(String number,MultiLangEnumBridge name,int index){
		this.number = number;
		this.name = name;
		this.index = index;
	}
	public String getNumber(){
		return number;
	}
	public String getName(){
		return name.loadKDString();
	}
	public int getIndex(){
		return index;
	}

	/**
	 * Scans in declaration order with an exact, case-sensitive match. A null or unknown number
	 * returns null, because equals on a non-null code never matches null.
	 */
	public static IntegrateProductEnum getEnumByNumber(String number){
		for(IntegrateProductEnum dt : IntegrateProductEnum.values()){
			if(dt.getNumber().equals(number)){
				return dt;
			}
		}
		return null;
	}
}
