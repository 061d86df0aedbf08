/*
 * Collects the string keys used for template properties and page cache entries. They cover area
 * positions, extended data models, workpaper column settings, ledger flags, read-only flags, tab
 * tree node fields, sequence numbering settings and permission data. Two integer limits close the
 * list. Several values repeat across constants, so a single map keyed by these strings cannot hold
 * both attributes of such a pair.
 */
package kd.fi.bcm.spread.common;

public class TemplateConstant {
	public static final String POSITIONINFO_FP = "ps";

	/**
	 * Has the same value as SEQ_AREA, so the two properties share one entry in any map keyed by
	 * these strings.
	 */
	public static final String AREA_FP = "area";

	// 附加参数属性
	public static final String EXTENDDATAMODEL_FP = "extenddatamodel";

	public static final String TN_FP = "templatenumber";

	public static final String FILTERDIMENSIONS_FP = "FilterDimensions";

	public static final String SELECT_FP = "select";

	public static final String HASSPLIT_FP = "hasSplit";

	public static final String EXIST_FP = "exist";

	public static final String WEAVE_FP = "weave";

	public static final String AREARANGE_FP = "areaRange";
	public static final String STARTPOSITION_FP = "startPosition";
	public static final String IFCA_FP = "isFromChangeArea";
	public static final String IDS_FP = "ids";
	public static final String MODELID_FP = "modelid";
	public static final String CELLDIFFERENCE_FP = "celldifference";
	public static final String ORGID_FP = "orgId";

	// 统筹作业表模板属性
	// 最大的列数
	public static final String EXT_COLS_FP = "cols";
	// 映射关系
	public static final String EXT_EXTFIELDMAP_FP = "extfieldmap";
	// 数字列名称
	public static final String EXT_COLNUMBERTONAME_FP = "colnumbertoname";
	// 自定义列（注入字段）
	public static final String EXT_CUSTOMCOLNAME_FP = "customcolname";
	// 必填列（注入字段）
	public static final String EXT_MUSTINPUTFIELDS_FP = "mustinputfields";
	public static final String EXT_TOPSETTING_FP = "exttopsetting";

	// 总账属性
	public static final String EXTENDSGROUPNUMBER = "ExtendsGroupNumber";
	public static final String MYCOMPANYISRC = "mycompanyisrc";
	// 添加属性,判断是否按科目期间上随主表变
	public static final String ALTERNATEFLOAT = "alternatefloat";
	// 是否为纺织模板属性
	public static final String WEAVE_REPORT_FP = "isWeaveReport";
	// 判断模板保存时是否为工作表中操作
	public static final String FROM_WORKPAPER = "fromworkpaper";
	// 模板只读
	public static final String TEMPLATEONLYREADER_FP = "templateonlyreader";
	public static final String READONLY_TEMPLATES = "readOnlytemplates";
	public static final String CATEGORYREADONLY = "categoryReadOnly";

	// 用于页签树
	public static String TREELIST = "treelist";
	public static String FOCUSNODEID = "focusnodeid";// 焦点节点
	public static String HEADNODEID = "headnodeid";

	public static String ID = "id";
	public static String NUMBER = "number";
	public static String NAME = "name";
	public static String PARENTID = "parentid";
	public static String PARENT = "parent";
	/**
	 * Unlike its neighbours this is a node id value, not a property key.
	 */
	public static String ROOT_ID = "0";
	/**
	 * Same string as SheetConstant.TEMPLATE_ISMODIFIED, so both constants refer to one cache
	 * entry.
	 */
	public static final String TEMPLATE_ISMODIFIED = "templateisModified";// 模板是否有修改
	public static final String PAGECACHE_ISFROMSAVE = "isFromSave";// 是否来自保存

	public static final String CLOSE_SAVE_COMFIRM = "close_save_comfirm";

	public static final String ORDERBY = "orderby";
	// 用于映射自定义维度排序
	public static final String SORTORDER = "sortorder";
	// 用于映射自定义维度前n名
	public static final String TOP = "top";

	public static final String MEMSHOWONE = "memshowone";

	// 浮动成员维度个数
	public static final String FLOATDIMNUMS_FP = "floatdimnums";

	// 序时簿相关
	public static final String SEQ_DATAAREA = "dataarea";
	public static final String SEQ_AREA = "area";
	public static final String SEQ_ISFIXEDVALUE = "isfixedvalue";
	public static final String SEQ_ISRECOUNT = "isrecount";
	public static final String SEQ_INITVALUE = "initvalue";
	public static final String SEQ_FROMAREA = "fromarea";
	public static final String SEQ_FIXEDVALUE = "fixvalue";
	public static final String SEQ_PREFIX = "prefix";
	public static final String SEQ_SUFFIX = "suffix";
	// 系统用户的默认维度隔离
	public static final String TEMPLATE_DIS_PERMCLASS = "template_dis_permclass";
	// 查看数据权限
	public static final String DIM_MEM_DP_FILTERMEM = "dim_mem_dp_filtermem";
	// 页面对象左下角 viewpoint page
	public static final String DIM_MEM_PAGEMEMBENTRY = "dim-mem";
	public static final String DIM_MEM_VIEWPOINT = "dim-mem-viewpoint";

	// 用于复制到本公司 存放数据权限信息
	public static final String TEMPLATE_DIM_MEM = "template_dim_mem";
	/**
	 * The unchecked-entity keys reuse the plain strings "entity" and "number", matching
	 * CellConstant.ENTITY and NUMBER above.
	 */
	public static final String UNCHECKENTITY_ENTITY = "entity";
	public static final String UNCHECKENTITY_RANGEVALUE = "rangevalue";
	public static final String UNCHECKENTITY_NUMBER = "number";
	public static final String UNCHECKENTITY_OID = "oid";
	public static final String UNCHECKENTITY_PID = "pid";

	public static final String EXT_ENUMITEMID = "extenumitemid";
	public static final String EXT_ENUMVALUE = "extenumvalue";

	/**
	 * Integer limits, unlike the string keys before them.
	 */
	public static final int MAX_NUMBER_COUNT = 50;
	public static final int MAX_NUMBER_SUFFIX = 999;
}
