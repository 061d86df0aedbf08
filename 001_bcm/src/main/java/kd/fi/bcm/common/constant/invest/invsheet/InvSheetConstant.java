/*
 * Names the investment sheet entity and its basic keys, builds the lock key used when adding
 * investment sheets, and codes two generation options. GenerateTypeEnum uses the string codes "3"
 * and "4" for how extension fields are produced. GenerateRangEnum uses the int codes 1 and 2 for
 * whether only the current organization, or also all its subordinates, is covered.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * description:生成投资报告单实体。
 *
 */
public class InvSheetConstant {
    /**
     * Blocks instantiation, including by reflection, with a localized message that carries the
     * class name.
     */
    private InvSheetConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。","FormPluginConstant_0", "fi-bcm-common",
                new Object[]{this.getClass().getName()}));
    }

    /**
     * The inv lim sheet ENTITY_TYPE.
     */
    public static final String ENTITY_TYPE="bcm_invlimsheetentity";

    /**
     * The ID.
     */
    public static final String ID="id";

    /**
     * The NAME.
     */
    public static final String NAME="name";

    /**
     * The NUMBER.
     */
    public static final String NUMBER="number";

    /**
     * The MODEL.
     */
    public static final String MODEL="model";


    /**
     *
     * @param modelShowNum model number
     * @param sceneNum scenario number
     * @param yearNum year number
     * @param periodNum period number
     * @param orgUnitNum org number
     * @return key addInvLimSheet_modelShowNum_sceneNum_yearNum_periodNum_orgUnitNum
     */
    public static String lockKey(String modelShowNum, String sceneNum, String yearNum, String periodNum, String orgUnitNum) {
        // Joins the prefix and the five numbers with underscores, so ("MD", "SC", "Y1", "P1",
        // "ORG") gives "addInvLimSheet_MD_SC_Y1_P1_ORG". A null part becomes the text "null", and
        // equal inputs always map to the same key.
        String[] keys = {"addInvLimSheet", modelShowNum, sceneNum, yearNum, periodNum, orgUnitNum};
        return String.join("_", keys);
    }

    /**
     * 拓展字段生成模式
     *
     */

    public enum GenerateTypeEnum {

        /**
         * 按投资关系
         */
        INVEST_WAY("3", new MultiLangEnumBridge("按投资关系", "InvSheetConstant_3", "fi-bcm-common")),

        /**
         * 按勾选模板
         */
        TEMPLATION_WAY("4", new MultiLangEnumBridge("按勾选模板", "InvSheetConstant_4", "fi-bcm-common"))
        ;
        private String code;

        private MultiLangEnumBridge desc;


        GenerateTypeEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc.loadKDString();
        }
    }

    /**
     * 底稿生成范围
     */
    public enum GenerateRangEnum {

        /**
         * 仅当前组织
         */
        CURRENT_ORG(1, new MultiLangEnumBridge("仅当前组织", "InvSheetConstant_1", "fi-bcm-common")),

        /**
         * 当前组织及其所有下级
         */
        CURRENT_ORG_AND_SUB(2, new MultiLangEnumBridge("当前组织及其所有下级", "InvSheetConstant_2", "fi-bcm-common"))
        ;
        /**
         * Int codes, unlike the string codes of GenerateTypeEnum, so compare them with == rather
         * than with String equals.
         */
        private int code;

        private MultiLangEnumBridge desc;


        GenerateRangEnum(int code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc.loadKDString();
        }
    }
}
