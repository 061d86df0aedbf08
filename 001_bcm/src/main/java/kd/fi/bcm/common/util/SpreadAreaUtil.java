/*
 * Parses spreadsheet area text into RangeModel objects and checks whether one area lies inside
 * another.
 */
package kd.fi.bcm.common.util;

/**
 * 表格区域（A1:B2 形式）
 */
public class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    public static RangeModel getRangModel(String area) {
        return new RangeModel(area);
    }

    /**
     * 区域 area 是否整个落在区域 spreadArea 内
     */
    public static boolean isInArea(String area, String spreadArea) {
        // Null or empty text on either side gives false without parsing.
        if (area == null || spreadArea == null || area.isEmpty() || spreadArea.isEmpty()) {
            return false;
        }
        return new RangeModel(area).checkIsInArea(new RangeModel(spreadArea));
    }
}
