/*
 * Describes the five ways a dimension member can be displayed: number, name, short name, number
 * plus name, or number plus short name. Each constant carries an index from 1 to 5 and a localized
 * label from the private show helpers. Lookups by toolbar item key or by index map UI choices back
 * to a constant, and both fall back to NUMBERANDNAME when nothing matches.
 */
package kd.fi.bcm.common.enums.workpaper;

import kd.bos.dataentity.resource.ResManager;

public enum DimensionMemberDisplayTypeEnum {

    /*枚举定义：
    1, "编码"
    2, "名称",
    3, "简称",
    4, "编码+名称",
    5, "编码+简称",*/

    NUMBER(1, showNumber()),
    NAME(2, showName()),
    SIMPLE(3, showSimple()),
    NUMBERANDNAME(4, showNumberAndname()),
    NUMBERANDSIMPLE(5, showNumberAndSimple());

    private int index;
    private String text;

    private DimensionMemberDisplayTypeEnum(int idx, String str) {
        this.text = str;
        this.index = idx;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Resolves the label again on each call by switching on index, rather than returning the text
     * stored at construction. The initial showNumberAndname value remains only if index lies
     * outside 1 to 5.
     */
    public String getText() {
        String name = showNumberAndname();
        switch (index) {
            case 1:
                name = showNumber();
                break;
            case 2:
                name = showName();
                break;
            case 3:
                name = showSimple();
                break;
            case 4:
                name = showNumberAndname();
                break;
            case 5:
                name = showNumberAndSimple();
                break;
        }
        return name;
    }

    /**
     * Several keys share a constant; for example, both "btn_number" and "btn_row_number" give
     * NUMBER. Unknown keys give NUMBERANDNAME, and a null key throws NullPointerException from the
     * string switch.
     */
    public static DimensionMemberDisplayTypeEnum getEnumByItemKey(String itemKey) {
        switch (itemKey) {
            case "btn_number":
            case "btn_row_number":
                return NUMBER;
            case "btn_name":
            case "btn_row_name":
                return NAME;
            case "btn_simple":
                return SIMPLE;
            case "btn_row_numname":
            case "btn_numname":
                return NUMBERANDNAME;
            case "btn_numsimple":
                return NUMBERANDSIMPLE;
        }
        return NUMBERANDNAME;
    }

    /**
     * getEnumByIndex(3) returns SIMPLE, while 0 or 6 returns NUMBERANDNAME.
     */
    public static DimensionMemberDisplayTypeEnum getEnumByIndex(int idx) {
        for (DimensionMemberDisplayTypeEnum val : DimensionMemberDisplayTypeEnum.values()) {
            if (val.getIndex() == idx) {
                return val;
            }
        }
        return NUMBERANDNAME;
    }

    private static String showNumber() {
        return ResManager.loadKDString("组织显示样式：编码", "DimensionMemberDisplayTypeEnum_0", "fi-bcm-common");
    }

    private static String showName() {
        return ResManager.loadKDString("组织显示样式：名称", "DimensionMemberDisplayTypeEnum_1", "fi-bcm-common");
    }

    private static String showSimple() {
        return ResManager.loadKDString("组织显示样式：简称", "DimensionMemberDisplayTypeEnum_2", "fi-bcm-common");
    }

    private static String showNumberAndname() {
        return ResManager.loadKDString("组织显示样式：编码+名称", "DimensionMemberDisplayTypeEnum_3", "fi-bcm-common");
    }

    private static String showNumberAndSimple() {
        return ResManager.loadKDString("组织显示样式：编码+简称", "DimensionMemberDisplayTypeEnum_4", "fi-bcm-common");
    }
}
