/*
 * Holds the extended-merge mode code for each constant: "2" for the shareholding type and "1" for
 * the non-shareholding type.
 */
package kd.fi.bcm.common.enums.report;

/**
 * 扩展合并模式
 */
public enum ExtMergeEnum {
    /*
     * 持股型
     */
    KEEPENTITY("2"),
    /*
     * 非持股型
     */
    UNKEEPENTITY("1");

    ExtMergeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private String type;
}
