/*
 * Parses spreadsheet-style addresses such as "B3" or "A1:C3" into four zero-based bounds, x for
 * the column and y for the row. It then answers size, containment and enumeration questions about
 * that rectangle. The string constructor splits the address at the colon. For each corner,
 * getColAxisIndex finds where the letters stop, pos2X turns the letters into a column index and
 * pos2Y turns the digits into a row index. Results go back to text through ExcelUtils.xy2Pos and
 * int2pos, and every query, equals and hashCode read the same four mutable fields.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 范围模型类
 */
public final class RangeModel {

    /**
     * 0的char值
     */
    private static final int ZeroCharValue = '0';

    /**
     * 横坐标开始
     */
    private int x_start;

    /**
     * 横坐标结束
     */
    private int x_end;

    /**
     * 竖坐标开始
     */
    private int y_start;

    /**
     * 竖坐标结束
     */
    private int y_end;

    /**
     * 获取行列坐标的分界下标
     * 
     * @param pos
     * @param start
     * @param end
     * @return
     */
    private static int getColAxisIndex(String pos, int start, int end) {
        // A corner needs at least two characters, one letter and one digit, so an empty corner or
        // a lone "A" fails here.
        if (end - start <= 1) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_0", "fi-bcm-common"), pos));
        }
        if (!Character.isLetter(pos.charAt(start))) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_0", "fi-bcm-common"), pos));
        }
        // The returned index is where the digits begin, counted in the whole string rather than
        // from start: 1 for "B3" and 2 for "AA10".
        if (!Character.isLetter(pos.charAt(start + 1))) {
            return start + 1;
        } else {
            int index = start + 2;
            // Longer column runs are scanned up to the first non-letter; reaching end means there
            // are no row digits, so "AB" falls through to the throw below.
            while (index < end) {
                if (!Character.isLetter(pos.charAt(index))) {
                    return index;
                }
                index++;
            }
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_0", "fi-bcm-common"), pos));
    }

    /**
     * 提取出x坐标
     * 
     * @param pos 坐标位置字符串
     * @param start
     * @param colAxisIndex
     * @return
     */
    private static int pos2X(String pos, int start, int colAxisIndex) {
        // Reads the letters as a base-26 number with A = 1 up to Z = 26, most significant first,
        // starting from -1 so the result is zero-based. For example, "B3" gives -1 + 2 = 1 and
        // "AA10" gives -1 + 26 + 1 = 26. The exponent counts back from colAxisIndex, so this also
        // works when start points past a colon.
        int count = -1;
        for (int i = start; i < colAxisIndex; i++) {
            final char c = pos.charAt(i);
            if (c >= 'a' && c <= 'z') {
                count += (c - 96) * Math.pow(26, colAxisIndex - 1 - i);
            } else {
                count += (c - 64) * Math.pow(26, colAxisIndex - 1 - i);
            }

        }
        return count;
    }

    /**
     * 提取出y坐标
     * 
     * @param pos
     * @param colAxisIndex
     * @param end
     * @return
     */
    private static int pos2Y(String pos, int colAxisIndex, int end) {
        // Adds the digits from the rightmost one, multiplying the weight j by ten at each step,
        // then subtracts one, so row "1" becomes 0 and row "10" becomes 9.
        int result = 0;
        int j = 1;
        for (int i = end - 1; i >= colAxisIndex; i--) {
            final char c = pos.charAt(i);
            if (c >= '0' && c <= '9') {
                result += (c - ZeroCharValue) * j;
                j *= 10;
            } else {
                // Any character other than 0-9 after the letters throws, for example "B3X" or
                // "B-3".
                throw new IllegalArgumentException(String.format(
                        ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_1", "fi-bcm-common"), pos));
            }
        }
        return result - 1;
    }

    /**
     * Accepts a single cell or two corners joined by a colon, and stores the corners in the order
     * written, so "C3:A1" leaves start values above end values. A null area throws
     * NullPointerException, and every other failure throws IllegalArgumentException.
     */
    public RangeModel(String area) {
        Objects.requireNonNull(area);
        final int colonIndex = area.indexOf(':');
        if (colonIndex < 0) {
            // A single cell sets start and end to the same point: "B3" gives x 1..1 and y 2..2.
            int colAxisIndex = getColAxisIndex(area, 0, area.length());
            this.x_start = this.x_end = pos2X(area, 0, colAxisIndex);
            this.y_start = this.y_end = pos2Y(area, colAxisIndex, area.length());
        } else {
            if (colonIndex <= 0) {
                throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_0", "fi-bcm-common"), area));
            }
            int colAxisIndex = getColAxisIndex(area, 0, colonIndex);
            this.x_start = pos2X(area, 0, colAxisIndex);
            this.y_start = pos2Y(area, colAxisIndex, colonIndex);
            // The second corner is parsed from just past the colon, so "A1:C3" gives x 0..2 and y
            // 0..2. Text after a second colon reaches pos2Y and throws.
            colAxisIndex = getColAxisIndex(area, colonIndex + 1, area.length());
            this.x_end = pos2X(area, colonIndex + 1, colAxisIndex);
            this.y_end = pos2Y(area, colAxisIndex, area.length());
        }
    }

    /**
     * Takes zero-based bounds as given, with both column bounds first and then both row bounds.
     */
    public RangeModel(int x_start, int x_end, int y_start, int y_end) {
        this.x_start = x_start;
        this.x_end = x_end;
        this.y_start = y_start;
        this.y_end = y_end;
    }

    /**
     * @return 获取行数
     */
    public Integer getRowSize() {
        // Counts rows inclusively, so y 2..4 gives 3; reversed bounds give zero or a negative
        // number.
        int startRowIndex = getY_start();
        int endRowIndex = getY_end();
        return endRowIndex - startRowIndex + 1;
    }

    /**
     * 获取列数
     *
     * @return
     */
    public Integer getColSize() {
        int startColIndex = getX_start();
        int endColIndex = getX_end();
        return endColIndex - startColIndex + 1;
    }

    /**
     * 检查所选为是否在选择区域内
     * 
     * @param range 所选位置
     * @return true 在选择位置 false 不在选择位置
     */
    public boolean checkIsInArea(RangeModel range) {
        // True when this range lies wholly inside the argument, edges included; the test checks
        // this against range, not range against this.
        if (x_start >= range.x_start && y_start >= range.y_start && x_end <= range.x_end && y_end <= range.y_end) {
            return true;
        }
        return false;
    }

    /**
     * 检查所选单元格是否在选择区域内
     *
     * @param range 单元格
     * @return true 在选择位置 false 不在选择位置
     */
    public boolean checkIsInArea(Cell range) {
        // Inclusive test that compares the cell's column with the x bounds and its row with the y
        // bounds directly, with no offset applied.
        if (x_start <= range.getCol() && y_start <= range.getRow() && x_end >= range.getCol()
                && y_end >= range.getRow()) {
            return true;
        }
        return false;
    }

    /**
     * 判断第idx行是否在范围内
     * 
     * @param idx
     * @return
     */
    public boolean isRowInArea(int idx) {
        if (y_start <= idx && y_end >= idx) {
            return true;
        }
        return false;
    }

    /**
     * 判断第idx列是否在范围内
     * 
     * @param idx
     * @return
     */
    public boolean isColInArea(int idx) {
        if (x_start <= idx && x_end >= idx) {
            return true;
        }
        return false;
    }

    /**
     * 获取按偏移量向左上平移后的位置
     *
     * @return
     */
    public String getLeft_UpOne(int rowOffset, int colOffset) {
        // The column offset is taken from the column index (x) and the row offset from the row
        // index (y).
        return (x_start == x_end && y_start == y_end) ? ExcelUtils.xy2Pos(x_start - colOffset, y_start - rowOffset)
                : ExcelUtils.xy2Pos(x_start - colOffset, y_start - rowOffset) + ":"
                        + ExcelUtils.xy2Pos(x_end - colOffset, y_end - rowOffset);
    }

    /**
     * 返回区域内的排列组合
     * 
     * @return
     */
    public Set<String> getCombination() {
        // Keys are "column_row" on the zero-based indexes, so A1:B2 gives 0_0, 0_1, 1_0 and 1_1;
        // the HashSet keeps no order.
        Set<String> set = new HashSet<>();
        for (int i = x_start; i <= x_end; i++) {
            for (int j = y_start; j <= y_end; j++) {
                set.add(i + "_" + j);
            }
        }
        return set;
    }

    /**
     * 拆分成行的集合
     *
     * @return
     */
    public Collection<String> spiltToRow() {
        Collection<String> collection = new ArrayList<>(y_end - y_start + 1);
        for (int i = y_start; i <= y_end; i++) {
            // Converts back to one-based row numbers in ascending order, so y 0..2 gives "1", "2",
            // "3".
            collection.add(String.valueOf(i + 1));
        }
        return collection;
    }

    /**
     * 拆分成列的集合
     *
     * @return
     */
    public Collection<String> spiltToCol() {
        Collection<String> collection = new ArrayList<>(y_end - y_start + 1);
        for (int i = x_start; i <= x_end; i++) {
            // Each zero-based column index is turned into letters by ExcelUtils.int2pos, from left
            // to right.
            collection.add(ExcelUtils.int2pos(i));
        }
        return collection;
    }

    @Override
    public int hashCode() {
        // Combines the same four bounds that equals compares. Because the setters change these
        // fields, an instance should not be changed while it is held in a hash set or used as a
        // map key.
        final int prime = 31;
        int result = 1;
        result = prime * result + x_start;
        result = prime * result + x_end;
        result = prime * result + y_start;
        result = prime * result + y_end;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so instanceof cannot admit a subclass and equality stays symmetric.
        if (obj instanceof RangeModel) {
            final RangeModel other = (RangeModel) obj;
            return (other.x_start == x_start && other.x_end == x_end && other.y_start == y_start
                    && other.y_end == y_end);
        }
        return false;
    }

    @Override
    public String toString() {
        final String startPos = ExcelUtils.xy2Pos(x_start, y_start);
        final String endPos = ExcelUtils.xy2Pos(x_end, y_end);
        // A one-cell range prints as "B3" rather than "B3:B3", whereas getAreaRangeStr always
        // prints both corners.
        if (startPos.equals(endPos)) {
            return startPos;
        }
        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }

    public String getAreaRangeStr() {
        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }

    public int getX_start() {
        return x_start;
    }

    public int getX_end() {
        return x_end;
    }

    public int getY_start() {
        return y_start;
    }

    public int getY_end() {
        return y_end;
    }

    public void setX_start(int x_start) {
        this.x_start = x_start;
    }

    public void setX_end(int x_end) {
        this.x_end = x_end;
    }

    public void setY_start(int y_start) {
        this.y_start = y_start;
    }

    public void setY_end(int y_end) {
        this.y_end = y_end;
    }

    /**
     * 获取开始的Point
     *
     * @return
     */
    public Point getStartPoint() {
        return new Point(getX_start(), getY_start());
    }

    /**
     * 获取结束的Point
     *
     * @return
     */
    public Point getEndPoint() {
        return new Point(getX_end(), getY_end());
    }
}
