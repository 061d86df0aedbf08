/*
 * Holds fixed string values, one per operation named in the comments below: calculate, trial,
 * query, export, save, commit, ratify, audit, case edit, member enable and disable, and investment
 * formula release and lock. Refer to them by constant name. Each value is opaque and is compared
 * exactly as written, so changing one changes every lookup that uses it.
 */
package kd.fi.bcm.business.permission.power;

public class PermItemConstant {
    /**
     * 基础数据
     */
    public static final String POWER_USER = "1N6H4LRJFOOY";

    /**
     * 合并-计算
     * 数据操作部分
     * 具有计算按钮操作权限
     */
    public static final String CALCULATE = "4730fc9f000025ae";

    /**
     * 试算
     */
    public static final String MERGE = "13X5UC=DY6XF";

    /**
     * 查询
     * 数据录入部分
     * 具有查询按钮操作权限
     */
    public static final String QUERY = "47150e89000000ac";

    /**
     * 导出
     * 具有导出按钮操作权限
     */
    public static final String EXPORT = "1G2FW/G3YIL8";

    /**
     * 保存
     * 具有保存按钮操作权限
     */
    public static final String SAVE = "4715a0df000000ac";

    /**
     * 提交
     * 具有提交按钮操作权限
     */
    public static final String COMMIT = "804f6478000000ac";

    /**
     * 批准
     * 具有批准按钮操作权限
     */
    public static final String RATIFY = "1EX8IUT5VXDK";

    /**
     * 审核
     * 具有审核按钮操作权限
     */
    public static final String AUDIT = "47162f66000000ac";

    /**
     * 案例管理
     */
    public static final String CASEEDIT = "0AQ3YJ2LET+U";

    /**
     * 属性设置
     * 基础数据部分
     * 具有成员启用按钮操作权限
     */
    public static final String ENABLE = "4730fc5d000000ac";

    /**
     * 成员停用
     * 具有成员停用按钮操作权限
     */
    public static final String DISABLE = "47160c2b000000ac";

    /**
     * 专业权限部分
     * 投资公式强制释放设置
     */
    public static final String FORCE_RELEASE = "3KB8R4GIHJ6B";

    /**
     * 投资公式锁定删除
     */
    public static final String FORMULA_LOCK = "3CYAFQ517TOG";
}
