/*
 * Records, per page type and control key, an integer category for the buttons and text fields of
 * the adjustment entry list page, the report page and the paper template edit page. The static
 * initializer fills both Guava tables once when the class loads. After that, the three static
 * methods read them. getBtnControls and getTextControls return a whole page row as a map.
 * isBtnDataPermControl looks up one button and treats every registered value other than 2 as
 * controlled. Button categories run from 0 to 3, and text categories are 0 or 1.
 */
package kd.fi.bcm.common;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;

public class AdjustControlConstant {

	/**
	 * 分录列表界面
	 */
	public static final Integer ListPage = 0;

	/**
	 * 报表（则表）界面
	 */
	public static final Integer ReportPage = 1;

	/**
	 * 底稿模板编辑页
	 */
	public static final Integer PaperTemplateEditPage = 2;

	/**
	 * 允许全局App控制自审核的按钮设置为2
	 */
	private static final Table<Integer,String,Integer> btnControls= HashBasedTable.create();

	/**
	 * 允许全局App控制是否编辑
	 */
	private static final Table<Integer,String,Integer> textControls = HashBasedTable.create();;


	static {

		/**
		 * 位置
		 */
		btnControls.put(ListPage,"btn_addbytmp",1);  // 从底稿模板添加
		// Each put uses the page constant as row key and the control key as column key. Putting
		// the same pair twice would replace the earlier value, so a key such as btn_save can carry
		// a different value on each page but only one value per page.
		btnControls.put(ListPage,"btn_addnew",1);// 新增调整分录
		btnControls.put(ListPage,"btn_delete", 0);// 删除调整分录
		btnControls.put(ListPage,"btn_save", 0);// 保存调整分录
		btnControls.put(ListPage,"btn_tempsave", 0);// 暂存调整分录
		btnControls.put(ListPage,"btn_submit", 0);// 提交调整分录
		btnControls.put(ListPage,"btn_cancel_submit", 0);// 撤销提交调整分录
		btnControls.put(ListPage,"btn_ratify", 0);// 批准调整分录
		btnControls.put(ListPage,"btn_cancel_ratify", 0);// 撤销批准调整分录
		btnControls.put(ListPage,"btn_audit", 0);// 审核调整分录
		btnControls.put(ListPage,"btn_back", 0);// 驳回
		btnControls.put(ListPage,"btn_autoaudit", 0);// 自动审核(底稿列表)

		/**
		 * 更多
		 */
		btnControls.put(ListPage,"btn_entrysearch", 1); // 分录检索
		btnControls.put(ListPage,"btn_sharefromother", 1);  // 共享他人调整
		btnControls.put(ListPage,"btn_move", 1);  // 上下移动分录
		btnControls.put(ListPage,"btn_elim", 1);  // 生成抵销
		btnControls.put(ListPage,"btn_copyfrom", 1);  // 从上期抄写
		btnControls.put(ListPage,"btn_adddiffentry", 1);  // 新增差异分录
		btnControls.put(ListPage,"btn_createlinkage", 1);  // 新增联动分录
		btnControls.put(ListPage,"btn_gencontinue", 1);  // 生成持续调整
		btnControls.put(ListPage,"btn_geninvelim", 1);  // 生成内部持续调整（抵销）
		btnControls.put(ListPage,"btn_batchgeninvelim", 1);  // 批量生成内部持续调整（抵销）
		btnControls.put(ListPage,"btn_normal_to_period", 1);  // 转为期间调整
		btnControls.put(ListPage,"btn_normal_to_year", 1);  // 转为年调整
		btnControls.put(ListPage,"btn_continue_to_normal", 1);  // 转为普通调整

		/**
		 * 更多-显示(弹窗详情)
		 */
		btnControls.put(ListPage,"btn_detailed", 2);  // 详情
		// btn_detailed and btn_detail_link share a label but are separate column keys, so each
		// needs its own entry to be found. With value 2, isBtnDataPermControl returns false for
		// both.
		btnControls.put(ListPage,"btn_detail_link", 2);  // 详情
		btnControls.put(ListPage,"btn_search", 2);  // 高级检索
		btnControls.put(ListPage,"btn_invannacc", 2);  // 暂估和应计借贷方统计

		/**
		 * 更多-更多
		 */
		btnControls.put(ListPage,"btn_export", 2);  // 导出
		btnControls.put(ListPage,"btn_import", 2); // 导入
		btnControls.put(ListPage,"btn_catalog", 2);  // CatalogSetting
		btnControls.put(ListPage,"adjustcvtsetting", 2);  // adjustcvtsetting
		btnControls.put(ListPage,"showadjusttemplatelist", 2);  // showadjusttemplatelist
		btnControls.put(ListPage,"btn_checkTarLinkRepeat", 2);  // 查看关联分录重复内部单位
		btnControls.put(ListPage,"btn_changeliststyle", 2);  // 切换大小列表
		btnControls.put(ListPage,"btn_changeorgstyle", 2);  // 切换列表显示内部单位-期末
		btnControls.put(ListPage,"showoperlog", 2);  // 更多-显示-系统日志

		/**
		 * 位置
		 */
		btnControls.put(ReportPage,"btn_addentry", 0);// 新增分录
		btnControls.put(ReportPage,"btn_copy", 1);// 拷贝
		btnControls.put(ReportPage,"btn_saveastmp", 1);// 另存为底稿模板
		btnControls.put(ReportPage,"btn_save", 0);// 保存调整分录
		btnControls.put(ReportPage,"btn_tempsave", 0);// 暂存调整分录
		btnControls.put(ReportPage,"btn_spiltscrean", 0);// 拆分
		btnControls.put(ReportPage,"btn_submit", 0);// 提交调整分录
		btnControls.put(ReportPage,"btn_cancel_submit", 0);// 撤销提交
		btnControls.put(ReportPage,"btn_ratify", 0);// 批准
		btnControls.put(ReportPage,"btn_cancel_ratify", 0);// 撤销批准
		btnControls.put(ReportPage,"btn_audit", 0);// 审核
		btnControls.put(ReportPage,"btn_back", 0);// 驳回
		btnControls.put(ReportPage,"btn_autoaudit", 0);// 自动审核
		btnControls.put(ReportPage,"btn_adddiffentry", 0);// 新增差异分录
		btnControls.put(ReportPage,"btn_layout", 0);// 则表布局
		btnControls.put(ReportPage,"btn_elim", 1);// 生成抵销
		btnControls.put(ReportPage,"btn_continue", 1);// 生成持续调整
		// The same key may take different values per page. btn_entrysearch is 1 on the list page
		// but 2 here, so isBtnDataPermControl(ListPage, "btn_entrysearch") is true while
		// isBtnDataPermControl(ReportPage, "btn_entrysearch") is false.
		btnControls.put(ReportPage,"btn_entrysearch", 2);// 分录检索
		btnControls.put(ReportPage,"btn_shareentrysearch", 2);// 共享分录检索
		btnControls.put(ReportPage,"btn_sharesetting", 1);// 共享查看
		btnControls.put(ReportPage,"btn_inputmode", 2);// 录入模式
		btnControls.put(ReportPage,"dcsort", 2);// 方向倒序
		btnControls.put(ReportPage,"cdsort", 2);// 方向顺序
		btnControls.put(ReportPage,"btn_showmorecurrency", 2);// 显示、隐藏 多币别
		btnControls.put(ReportPage,"btn_createlinkage", 1);// 新增联动分录
		btnControls.put(ReportPage,"btn_viewlinkage", 2);// 查看-查看联动
		btnControls.put(ReportPage,"btn_viewadjust", 2);// 查看-查看持续调整
		btnControls.put(ReportPage,"btn_showcalcount", 2);// 查看-显示合计
		btnControls.put(ReportPage,"btn_showsamecolmun", 2);// 查看-显示必录列
		btnControls.put(ReportPage,"btn_export", 2);// 更多-导出
		btnControls.put(ReportPage,"btn_group", 1);// 合并
		btnControls.put(ReportPage,"btn_autogroup", 1);// 自动合并
		btnControls.put(ReportPage,"btn_cleargroup", 1);// 清除合并
		btnControls.put(ReportPage,"btn_clearallgroup", 1);// 清除所有合并
		btnControls.put(ReportPage,"btn_normal_to_period", 1);//转为期间调整
		btnControls.put(ReportPage,"btn_normal_to_year", 1);//转为年调整
		btnControls.put(ReportPage,"btn_continue_to_normal", 1);//转为普通调整
		btnControls.put(ReportPage,"btn_recollectdata", 1);//重新归集数据
		btnControls.put(ReportPage,"btn_checkTarLinkRepeat", 2);// 查看关联分录重复内部单位
		btnControls.put(ReportPage, "btn_attachment", 0);// 附件

		/**
		 * 设置
		 */
		btnControls.put(ReportPage,"btn_set_style", 3);// 则表布局-设置-单元格样式
		// btn_set_style and btn_display_set are the only entries with value 3.
		// isBtnDataPermControl does not single out 3, so it returns true for them, just as for 0
		// and 1.
		btnControls.put(ReportPage,"btn_display_set", 3);// 则表布局-设置-显示设置

		/**
		 * 位置
		 */
		btnControls.put(PaperTemplateEditPage, "btn_save", 0);// 保存调整分录
		// The paper template edit page registers only five buttons, all with value 0. For any
		// other key on this page the entry is absent, and isBtnDataPermControl returns false.
		btnControls.put(PaperTemplateEditPage, "btn_layout", 0);// 则表布局
		btnControls.put(PaperTemplateEditPage, "btn_enable", 0);// 启用
		btnControls.put(PaperTemplateEditPage, "btn_disable", 0);// 禁用
		btnControls.put(PaperTemplateEditPage, "btn_group", 0);// 合并


		// Text controls are registered only for the paper template edit page and the report page,
		// so getTextControls(ListPage) returns an empty map.
		textControls.put(PaperTemplateEditPage,"name", 0);// 名称
		textControls.put(PaperTemplateEditPage,"number", 0);// 编码
		textControls.put(PaperTemplateEditPage,"journaltype", 0);// 使用类型
		textControls.put(PaperTemplateEditPage,"templatecatalog", 0);// 模板目录
		textControls.put(PaperTemplateEditPage,"description", 0);// 描述
		textControls.put(PaperTemplateEditPage,"permclass", 0);// 数据权限
		textControls.put(PaperTemplateEditPage,"balancetype", 0);// 余额方向
		textControls.put(PaperTemplateEditPage,"bussnesstype", 0);// 业务类型
		textControls.put(PaperTemplateEditPage,"linkcreatetype", 0);// 关联分录创建方式
		textControls.put(PaperTemplateEditPage,"scenarioset", 0);// 适用场景
		textControls.put(PaperTemplateEditPage,"effectivetext", 0);// 生效时间
		textControls.put(PaperTemplateEditPage,"adjustcatalog", 0);// 分录目录
		// businesstypetext and balancetext are stored apart from bussnesstype and balancetype,
		// with value 1 instead of 0. Lookups must use these keys exactly as written.
		textControls.put(PaperTemplateEditPage,"businesstypetext", 1);// 业务类型
		textControls.put(PaperTemplateEditPage,"balancetext", 1);// 余额方向
		textControls.put(PaperTemplateEditPage,"multiplecurrencytext", 1);// 多币别
		textControls.put(PaperTemplateEditPage,"foreigncurrencytext", 1);// 外币
		textControls.put(ReportPage,"name", 0);// 名称
		textControls.put(ReportPage,"number", 0);// 编码
		textControls.put(ReportPage,"journaltype", 0);// 使用类型
		textControls.put(ReportPage,"templatecatalog", 0);// 模板目录
		textControls.put(ReportPage,"description", 0);// 描述
		textControls.put(ReportPage,"permclass", 0);// 数据权限
		textControls.put(ReportPage,"balancetype", 0);// 余额方向
		textControls.put(ReportPage,"bussnesstype", 0);// 业务类型
		textControls.put(ReportPage,"multiplecurrencytext", 1);// 多币别
		textControls.put(ReportPage,"foreigncurrencytext", 1);// 外币
		textControls.put(ReportPage,"businesstypetext", 1);// 业务类型
		// entity, cslscheme and linkinfo appear only in the report page row, so they are absent
		// from the template page map.
		textControls.put(ReportPage,"entity", 1);// 组织
		textControls.put(ReportPage,"cslscheme", 1);// 抵销方案
		textControls.put(ReportPage,"balancetext", 1);// 余额方向
		textControls.put(ReportPage,"linkcreatetype", 0);// 关联分录创建方式
		textControls.put(ReportPage,"linkinfo", 1);// 关联分录信息
	}

	/**
	 * 根据 界面类型来返回对应的位置按钮类型
	 * @param srcPage 界面类型
	 * @return 具体类型
	 */
	public static Map<String,Integer> getBtnControls(Integer srcPage) {
		// Guava's row returns a live view backed by the shared static table, not a copy. A caller
		// that puts into or removes from the returned map changes what every later call sees. A
		// page with no entries yields an empty map, and a null page key raises
		// NullPointerException.
		return btnControls.row(srcPage);
	}

	/**
	 * 根据 界面类型来返回对应的属性
	 * @param srcPage 界面类型
	 * @return 具体类型
	 */
	public static Map<String,Integer> getTextControls(Integer srcPage) {
		return textControls.row(srcPage);
	}

	/**
	 * 按钮是否受数据权限控制：已登记且类型不为2
	 * @param srcPage 界面类型
	 * @param btnKey 按钮标识
	 * @return 是否受控
	 */
	public static boolean isBtnDataPermControl(Integer srcPage, String btnKey) {
		// Table.get returns null when the page or key is not registered, including for null
		// arguments, so unknown buttons are never reported as controlled.
		Integer perm = btnControls.get(srcPage, btnKey);
		// The null test must come first because perm != 2 unboxes perm. For example, perm 0, 1 or
		// 3 gives true, perm 2 gives false, and a missing entry gives false without unboxing.
		return perm != null && perm != 2;
	}
}
