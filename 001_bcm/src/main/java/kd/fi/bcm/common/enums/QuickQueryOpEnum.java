/*
 * Lists the quick-query combinations of organization, year and period, each keyed by a code equal
 * to its constant name and carrying a multilingual label bridge that is looked up by code.
 */
package kd.fi.bcm.common.enums;

/**
 * 快速查询方案可选日期、时间等维度组合
 */
public enum QuickQueryOpEnum {

    /**
     * Period and ORG_PERIOD have different Chinese labels and different resource keys, so each
     * can be translated on its own.
     */
    Period("Period",new MultiLangEnumBridge( "本组织本年各期数",  "QuickQueryOpEnum_0","fi-bcm-common")),

    Year("Year",new MultiLangEnumBridge(  "本组织各年本期数",  "QuickQueryOpEnum_1","fi-bcm-common")),
    ORG_PERIOD("ORG_PERIOD",new MultiLangEnumBridge(  "各组织本年各期数",  "QuickQueryOpEnum_2","fi-bcm-common")),
    ORG_YEAR("ORG_YEAR",new MultiLangEnumBridge(  "各组织各年本期数",  "QuickQueryOpEnum_3","fi-bcm-common")),
    YEAR_PERIOD("YEAR_PERIOD",new MultiLangEnumBridge(  "本组织各年各期数",  "QuickQueryOpEnum_4","fi-bcm-common")),
    ORG_YEAR_PERIOD("ORG_YEAR_PERIOD",new MultiLangEnumBridge(  "各组织各年各期数",  "QuickQueryOpEnum_5","fi-bcm-common")),
    ORG("ORG",new MultiLangEnumBridge(  "各组织本年本期数",  "QuickQueryOpEnum_6","fi-bcm-common"));

    private String number;
    private MultiLangEnumBridge name;

    private QuickQueryOpEnum(String number,  MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Linear scan by exact, case-sensitive code; returns the bridge itself, not loaded text, so
     * the caller decides when to resolve it.
     */
    public static MultiLangEnumBridge getOpName(String number) {
        QuickQueryOpEnum[] allValues = values();
        int length = allValues.length;

        for(int i = 0; i < length; ++i) {
            QuickQueryOpEnum value = allValues[i];
            if (value.getNumber().equals(number)) {
                return value.name;
            }
        }

        // Unknown or null codes get a fresh bridge built from an empty string, so this method
        // never returns null.
        return new MultiLangEnumBridge("" );
    }
}
