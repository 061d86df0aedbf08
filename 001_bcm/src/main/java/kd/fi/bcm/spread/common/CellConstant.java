/*
 * Holds the string keys under which cell-level attributes are stored and looked up, such as the
 * constant-data flag, floating-area members and positions, sequence references, lock state and the
 * staged calculated value.
 */
package kd.fi.bcm.spread.common;

public class CellConstant {

	public final static String NOTUPDATA = "notupdata";// 是否都是常量数据，都是常量为true.
														// 用于过滤取数
	public final static String ENTITY = "entity";// 主实体+子实体区域[被合并的区域]的key
	public final static String FLOATMEMBER = "floatmember";// 浮动区成员
	public final static String FLOATMD = "floatmd";// 浮动区数据定位
	public final static String NEEDSEQ = "needseq";// 公式引用序时簿
	public final static String SEQOBJECT = "seqobject";// 序时簿的选择对象
	public final static String P = "p";
	public final static String R = "r";

	public static final String ANALY_DIMMEMBER = "dimMenber";
	public static final String ANALY_NotComb = "notcomb";

	/**
	 * These two keys differ only in an extra S and letter case, so they address separate
	 * attributes and must not be swapped.
	 */
	public static final String EXTROWPKID = "extrowpkid";
	public static final String EXTROWSPKID = "extrowSpkid";
	/**
	 * 计算后的calstagingvalue 四舍五入后存到当前cell，然后复制到cur_calstagingvalue，在保存到数据库
	 */
	public static final String CALSTAGINGVALUE = "csv";

	/**
	 * 设置坐标
	 */
	public static final String SETCORNERMARK = "setCornerMark";

	/**
	 * 扩展列
	 */
	public static final String EXT_COL = "ext_col";

	public static final String COLDIMMEMLIST = "colDimMemListforolap";
	// 单元存储锁定
	public static final String LOCKED = "locked";
	// 当前cell的锁标识是否改变, 专属属性
	public static final String IS_CHANGE_LOCKED = "c_l";

	public static final String CANTABLEADJUST = "canTableAdjust";

	public static final String NUMBERFROM = "numberfrom";// 用于 关系表区域 获取成员时 从那个工作表获取

}
