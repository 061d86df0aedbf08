/*
 * Collects the property keys of the investment sheet template entry entity bcm_invsheetttplentrys,
 * including dotted keys that pair a base field such as relationtype or sheettemplate with one of
 * its sub-properties. It also fixes which balance types these entries offer and codes the
 * linked-entry generation choice. LinkCreateTypeEnum takes its codes from AdjustLinkCreateEnum
 * when it initializes, so its values follow that enum's statuses, and getEnumByValue maps a stored
 * code back to a constant.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

/**
 * description: 投资底稿实体的分录
 */
public final class InvSheetEntryConstant {
    /**
     * Throws on any construction attempt, reflective ones included, with the class name filled
     * into the localized message.
     */
    private InvSheetEntryConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。","FormPluginConstant_0", "fi-bcm-common",
                new Object[]{this.getClass().getName()}));
    }

    /**
     * The inv lim sheet entry ENTITY_TYPE.
     */
    public static final String ENTITY_TYPE="bcm_invsheetttplentrys";

    /**
     * The ID.
     */
    public static final String ID="id";

    /**
     * The NUMBER.
     */
    public static final String NUMBER="number";


    /**
     * The MODEL.
     */
    public static final String MODEL="model";

    /**
     * The SCENARIO.
     */
    public static final String SCENARIO="scenario";

    /**
     * The NAME.
     */
    public static final String NAME="name";

    /**
     * The JOURNALTYPE.
     */
    public static final String JOURNALTYPE="journaltype";

    /**
     * 分录业务状态。
     */
    public static final String CB_PROCESS="cb_process";

    /**
     * The PROCESS.
     */
    public static final String PROCESS="process";

    /**
     * The SHEETTEMPLATE.
     */
    public static final String SHEETTEMPLATE="sheettemplate";

    /**
     * The SHEET_TEMPLATE_ID.
     */
    public static final String SHEET_TEMPLATE_ID="sheettemplate.id";


    /**
     * 组织类型字段。
     */
    public static final String SHOWORGTYPE="showorgtype";

    /**
     * 投资底稿勾选模板分录
     */
    public static final String INV_ELIM_TEMPLATE_ENTRY="invelimtplentry";


    /**
     * The BALANCE_TYPE.
     */
    public static final String BALANCE_TYPE="balancetype";


    /**
     * The LINK_CREATE_TYPE.
     */
    public static final String LINK_CREATE_TYPE="linkcreatetype";


    /**
     * The RELATION_TYPE .
     */
    public static final String RELATION_TYPE="relationtype";

    /**
     * The RELATION_TYPE NAME .
     */
    public static final String RELATION_TYPE_NAME="relationtype.name";

    /**
     * The RELATION_TYPE number .
     */
    public static final String RELATION_TYPE_NUMBER="relationtype.number";


    /**
     * The RELATION_TYPE categorized .
     */
    public static final String RELATION_TYPE_CATEGORIZED="relationtype.categorized";

    /**
     * The categorized .
     */
    public static final String CATEGORIZED="categorized";

    /**
     * The inv  template adjust classification.
     */
    public static final String ADJUSTCATALOG = "adjustcatalog";

    /**
     * 返回余额类的枚举。
     *
     * @return BALANCE BalanceTypeEnum
     */
    public static BalanceTypeEnum[] getBalanceTypeEnums() {
        // Returns a new two-element array on each call, BALANCE then UNBALANCE, so callers may
        // alter it freely; only these two balance types are offered here.
        return new BalanceTypeEnum[] {BalanceTypeEnum.BALANCE, BalanceTypeEnum.UNBALANCE};
    }



    /**
     * 方案实体联动分录生成分类。
     *
     */
    public enum LinkCreateTypeEnum {
        /**
         * 不生成联动分录
         */
        COMMONADJUST(new MultiLangEnumBridge("不生成联动分录", "InvSheetEntryConstant_1", "fi-bcm-common"), AdjustLinkCreateEnum.COMMONADJUST.getStatus()),
        /**
         * 手动生成联动分录
         */
        MANUALCREATEADJUST(new MultiLangEnumBridge("手动生成联动分录", "InvSheetEntryConstant_2", "fi-bcm-common"), AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus()),
        /**
         * 自动生成联动分录
         */
        AUTOCREATEADJUST(new MultiLangEnumBridge("自动生成联动分录", "InvSheetEntryConstant_3", "fi-bcm-common"), AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        /**
         * Label bridge; getCaption turns it into localized text on every call.
         */
        private MultiLangEnumBridge caption;

        /**
         * Stored code, copied from the matching AdjustLinkCreateEnum status; getEnumByValue
         * compares against it.
         */
        private String value;

        /**
         * Takes the caption first and the code second, the reverse of the other enums in these
         * files.
         */
        LinkCreateTypeEnum(MultiLangEnumBridge caption, String value) {
            this.caption = caption;
            this.value = value;
        }

        /**
         * 根据value获取对应枚举
         * @param value value
         * @return LinkCreateTypeEnum
         */
        public static LinkCreateTypeEnum getEnumByValue(String value) {
            // Scans the constants in declaration order and returns the first whose code equals the
            // argument, so if two statuses were ever equal, the earlier constant would win.
            for (LinkCreateTypeEnum linkCreateTypeEnum : LinkCreateTypeEnum.values()) {
                if (linkCreateTypeEnum.getValue().equals(value)) {
                    return linkCreateTypeEnum;
                }
            }
            // No constant matched, for example for an unknown code; callers get null, not an
            // exception, and must check for it.
            return null;
        }


        public String getCaption() {
            return caption.loadKDString();
        }

        public String getValue() {
            return value;
        }

    }
}
