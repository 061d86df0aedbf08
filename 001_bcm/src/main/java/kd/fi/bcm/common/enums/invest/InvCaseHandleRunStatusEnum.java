/*
 * Holds the stored run-status codes, "0" to "5", for rows that describe the processing of
 * investment drafts.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 
* @description:投资经营草稿处理运行状态-投资经营草稿处理描述单据体的运行状态字段使用
 */
public enum InvCaseHandleRunStatusEnum {
	/**
	 * 处理失败
	 */
	FAIL("0"),
	
	/**
	 * 处理成功
	 */
	SUCCESS("1"),

	/**
	 * 撤回成功
	 */
	RECALL("2"),

	/**
	 * 未处理
	 */
	NOHANDLE("3"),

	/**
	 * 处置时换算失败
	 */
	RUN_CONVERTED_FAIL("4"),
	
	/**
	 * 撤回时换算失败
	 */
	RECALL_CONVERTED_FAIL("5");
	
	/**
	 * This string is what the status field stores, so changing it breaks existing data.
	 */
	private String index;
	
	private InvCaseHandleRunStatusEnum(String index) {
		this.index = index;
	}

	public String getIndex() {
		return index;
	}

}
