/*
 * Defines the string keys for worksheet-level attributes and cache entries: floating behaviour,
 * the largest cell id, change tracking for calculation, period and unit settings, lock syncing and
 * the data model id.
 */
package kd.fi.bcm.spread.common;

public class SheetConstant {
	/**
	 * 是否随主表变
	 */
	public static final String ALTERNATEFLOAT = "alternatefloat";
	public final static String MAX_CELL_ID = "mcid";
	// 工作表没有改动（算子没有执行过计算，值没有改变），用于控制拖动公段不会计算
	public static final String CALISCHANGE = "cic";
	/**
	 * 工作表所在的那个主子模板的ID,用于纺织取数
	 */
	public static final String CALREPORTID = "cri";

	// 区间期间
	public static final String PARAMS_PERIODSUPPLIER = "periodSupplier";

	// 取数单位
	public static final String DATAUNIT = "dataunit";
	// 是否是修改reportlist模型
	public static final String TEMPLATE_ISMODIFIED = "templateisModified";
	/**
	 * 缓存sheet对应的列集合
	 */
	public static final String COLUMN_LIST = "column_list";

	public static final String TYPE_WP = "type";

	public static final String WB_SHOWTYPE_WP = "wb_showType"; // 用于判断单据页签：总账传凭据策略规则

	/**
	 * Unlike the neighbouring keys this field is not final, so any assignment to it changes the
	 * key seen by every reader.
	 */
	public static String ISONLYSHOWBEFCURPERIOD = "isonlyshowbefcurperiod";

	public static final String IS_SYNC_LOCK_STATUS = "isSyncLockStatus";

	public static final String ISSOURCE = "issource";

	public static final String PAGEDIM2MEM = "dim2mem";// 用于页维度保存缓存

	// 数据模型
	public static final String MODELID = "modelId";

}
