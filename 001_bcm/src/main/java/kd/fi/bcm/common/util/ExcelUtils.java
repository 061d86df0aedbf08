/*
 * Converts between A1-style cell positions and zero-based column and row numbers. int2pos and
 * pos2X are inverse bijective base-26 conversions of the column letters; letters splits a position
 * into its letter and digit parts and rejects malformed ones with IllegalArgumentException.
 */
package kd.fi.bcm.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表格坐标：A1 形式的位置与从 0 起的列号 x、行号 y 互转（A 列为 0，第 1 行为 0）
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    /**
     * 列号转列字母：0 为 A，25 为 Z，26 为 AA
     */
    public static String int2pos(int x) {
        if (x < 0) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "ExcelUtils_0", "fi-bcm-common", new Object[0]), x));
        }
        StringBuilder sb = new StringBuilder();
        // Bijective base 26 has no zero digit, so n is 1-based and 1 is subtracted before each
        // step, e.g. x 27 gives n 28, r 1 (B), n 1, r 0 (A), hence AB.
        int n = x + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    /**
     * 列号、行号转位置：(0, 0) 为 A1
     */
    public static String xy2Pos(int x, int y) {
        return int2pos(x) + (y + 1);
    }

    private static int letters(String pos) {
        int i = 0;
        while (i < pos.length() && Character.isLetter(pos.charAt(i))) {
            i++;
        }
        // Rejects a position with no leading letters, such as 3, or with nothing after them, such
        // as B.
        if (i == 0 || i == pos.length()) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "ExcelUtils_0", "fi-bcm-common", new Object[0]), pos));
        }
        return i;
    }

    /**
     * 位置的列号：B3 为 1
     */
    public static int pos2X(String pos) {
        String p = pos.trim();
        int end = letters(p);
        int n = 0;
        for (int i = 0; i < end; i++) {
            // Lower case is accepted; e.g. AB gives 1, then 1*26+2 = 28, returned as 27.
            n = n * 26 + (Character.toUpperCase(p.charAt(i)) - 'A' + 1);
        }
        return n - 1;
    }

    /**
     * 位置的行号：B3 为 2
     */
    public static int pos2Y(String pos) {
        String p = pos.trim();
        try {
            // The digits after the letters, less one; trailing text such as B3x fails to parse and
            // is reported as an invalid coordinate.
            return Integer.parseInt(p.substring(letters(p))) - 1;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "ExcelUtils_0", "fi-bcm-common", new Object[0]), pos));
        }
    }

    public static Point pos2Point(String pos) {
        return new Point(pos2X(pos), pos2Y(pos));
    }

    /**
     * 区域所跨各列的列字母，如 B3:D5 为 [B, C, D]
     */
    public static String[] calColAxisSerial(String area) {
        RangeModel range = new RangeModel(area);
        // One entry per column from start to end inclusive, e.g. B3:D5 covers columns 1 to 3.
        String[] serial = new String[range.getX_end() - range.getX_start() + 1];
        for (int i = 0; i < serial.length; i++) {
            serial[i] = int2pos(range.getX_start() + i);
        }
        return serial;
    }
}
