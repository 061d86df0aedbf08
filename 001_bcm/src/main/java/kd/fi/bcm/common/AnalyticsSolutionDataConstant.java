/*
 * Defines, as constants, the limits, marker strings and key names shared by the analysis solution
 * code. One method loads the localized label for "更多" from the fi-bcm-common resources through
 * ResManager. Apart from that lookup, nothing here holds state or runs logic. Each string value is
 * the actual key, so code that reads or writes data under it must use the same spelling.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

public class AnalyticsSolutionDataConstant {

    /**
     * THRESHOLDCELLS and MAXCELL both hold 1000000 but are independent. As static final
     * compile-time constants, their values are copied into the classes that use them, so changing
     * either one needs those classes recompiled.
     */
    public static final int THRESHOLDCELLS = 1000000;

    public static final int MAXCELL = 1000000;

    /**
     * 区分是单击还是双击，true: 双击 false: 单击
     */
    public final static String DOUBLECLICK = "isDoubleClick";

    /**
     * 弹出消息提示选择框，true：选择结果为确定  false：选择取消或没有选择
     */
    public final static String MOREROWORMORECOL = "MoreRowOrMoreCol";

    /**
     * 锁定更多单元格
     */
    public static final String LOCK_MORE_CELL = "lock_more_cell";

    /**
     * 当前操作的单元格
     */
    public static final String ANALY_CURRENTCELL = "solution_currentcell";

    /**
     * 已收起的加号
     */
    public static final String ANALY_OPEN_SIGN = "+  ";

    /**
     * 展开的减号
     */
    public static final String ANALY_FOLD_SIGN = "-  ";

    /**
     * 当前单元格的子维度展开层次
     */
    public static final String ANALY_OPENCOUNT = "openCount";

    /**
     * 单元格是否已完成合并，true表示已经完成合并
     */
    public static final String ANALY_ISMERGE = "isMerge";

    /**
     * 已合并单元格的宽度值
     */
    public static final String ANALY_MERGECOUNT = "mergeCount";

    /**
     * 当前单元格所对应的成员，例如当前单元格是某个维度的展开按钮，则对应的维度成员就是selfDimMem
     */
    public static final String ANALY_SELFDIMMEM = "selfDimMem";

    /**
     * 该单元格所对应成员的展开层述
     */
    public static final String ANALY_LEVEL = "level";

    /**
     * 单元格标识
     */
    public static final String ANALY_CELLFLAG = "cellFlag";

    /**
     * 是否为数据单元格
     */
    public static final String ANALY_ISDATA = "isData";

    /**
     * 这个属性是单元格的索引，主要当更多单元格在渲染过程中为方便程序框架组件的处理，
     * 使用该属性来记录对应单元格的索引，防止加载过程中由于其他事件造成的数据混乱而显示的空值单元格
     * 通过这个索引可以直接找到该单元格的数据，数据主要包括了，级别、成员编码、成员名称、数据等信息
     */
    public static final String ANALY_SIMPLENAME = "simplename";

    /**
     * 成员名称
     */
    public static final String ANALY_MEMNAME = "memName";

    /**
     * 这个参数在点下一层时出现
     * 当点下一层时，你当前展开的最后一列的子维度点下一层，需要取该单元格所对应的父维度，来和上一列的维度进行比较
     * 父维度存在于openParent属性中
     */
    public static final String ANALY_OPENPARENT = "openParent";

    /**
     * 该成员是否是叶子成员
     */
    public static final String ANALY_ISLEAF = "isleaf";

    /**
     * 该成员的索引
     */
    public static final String ANALY_ID = "id";

    /**
     * 该成员编码
     */
    public static final String ANALY_NUMBER = "number";

    /**
     * 该成员的父成员编码
     */
    public static final String ANALY_PARENTNUMBER = "parentNum";

    /**
     * 时间成员
     */
    public static final String ANALY_TI = "ti";

    /**
     * 该单元格显示的缩略值
     */
    public static final String ANALY_SHOWVALUE = "msv";

    /**
     * 该单元格的值类型，例如该单元格既有文本又有数值的话，该属性是为了区分展示哪个，1为文本，2为录入数值，3为合计值
     */
    public static final String ANALY_SHOWTYPE = "showType";

    /**
     * 用于存放提交分析前的多维数据的数值部分
     */
    public static final String ANALY_MULTIDIM_VALUES = "mdcellvalues";

    /**
     * 用来存放提交分析前非组合属性成员信息。
     */
    public static final String ANALY_NOTCOMB = "notcomb";

    /**
     * 用来存放数据集中的维度成员。
     */
    public static final String ANALY_DIMMENBER = "dimMember";

    /**
     * 用来存放维度编码 到 维度成员编码 的映射
     */
    public static final String DIMNUMBER2MEMBNUMBER = "dimNumber2MembNumber";

    /**
     * 提醒text
     */
    public static final String INFOTEXT = "infoText";

    public static final String ANALY_FILTER_NODATA_MEMBER = "filternodatamember";

    /**
     * 行上已展开的维度成员
     */
    public static final String ANALY_ROW_MEMBER = "rowdimmember";

    /**
     * 列上已展开的维度成员
     */
    public static final String ANALY_COL_MEMBER = "coldimmember";

    /**
     * 双击上卷得参数，当子维度进行上卷时，如果该维度为最后展开的层级的话，需要根据实际的父维度将该维度的替换到父维度上卷下来的维度，由于上卷并没有改变原维度
     * 和父维度的展开状态，只是将改层级维度和父维度替换，所以原父维度的同级维度需要进行展开，展开结果存在于该对象中
     */
    public static final String TRUEPARENTSHOWMOREINDEX = "trueparentshowmoreindex";

    /**
     * 从更新按钮发起的更多单元格显示
     */
    public static final String FROM_BTN_REFRESH = "from_btn_refresh";

    /**
     * 空值不更新
     */
    public static final String NULL_VALUE_NOTUPDATE = "null_value_notupdate";

    /**
     * 从其他实体引起的更多单元格显示
     */
    public static final String FROM_ENTITY_REFRESH = "from_entity_refresh";

    /**
     * 从报表打开
     */
    public static final String OPEN_FROM_REPORT = "open_from_report";

    /**
     * 是否需要保存更多单元格的变化，只有改变了的单元格才需要保存
     */
    public static final String SAVEDATAFLAG = "saveDataFlag";

    /**
     * 行列维度编码列表
     */
    public static final String ROW_COL_DIM_NUMBER_LIST = "rowColDimNumberList";

    /**
     * 行列维度名称列表
     */
    public static final String ROW_COL_DIM_NAME_LIST = "rowColDimNameList";

    /**
     * 行维度个数
     */
    public static final String ROW_DIM_SIZE = "rowDimSize";

    /**
     * 列维度个数
     */
    public static final String COL_DIM_SIZE = "colDimSize";

    /**
     * 保存方案流水号，用于解决方案中保存数据的时候，防止产生脏数据而准备的标识
     */
    public static final String SOLUTION_SERIAL = "solution_serial";

    /**
     * 隐藏的列
     */
    public static final String CACHE_HIDECOL = "hidecol";

    /**
     * 隐藏的行
     */
    public static final String CACHE_HIDEROW = "hiderow";

    public static final String CELLSELECTROW = "cellSelectRow";

    /**
     * 检查多维表头维度数量
     */
    public static final String CHECKTABLEHEADCOUNT = "checkTableHeadCount";

    public static final String ISHIDE = "ishide";

    /**
     * The constant is named QUERY_DATE, but the stored key text is queryData. Code that matches
     * against a literal must use the value, not the constant name.
     */
    public static final String QUERY_DATE = "queryData";

    public static final String ANALYSISHELPERPAGEID = "AnalysisHelperPageId";

    public static final String SOLUTIONID = "solutionId";

    /**
     * The label is loaded on every call rather than kept in a constant, so the text follows the
     * language in effect when the method runs. The Chinese text acts as the default, and
     * AnalyticsSolutionDataConstant_0 is the resource key in fi-bcm-common.
     */
    public static String getMoreMessage() {
        return ResManager.loadKDString("更多", "AnalyticsSolutionDataConstant_0", "fi-bcm-common");
    }
}
