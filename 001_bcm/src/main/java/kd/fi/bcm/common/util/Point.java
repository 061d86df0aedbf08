/*
 * An immutable cell coordinate with value equality, usable as a map key or set element. Its text
 * comes from ExcelUtils.xy2Pos.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * 表格中的单元格位置：列 x、行 y，都从 0 起
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point)) {
            return false;
        }
        Point p = (Point) o;
        // equals and hashCode use the same two fields, so equal points always hash alike.
        return p.x == x && p.y == y;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(x, y);
    }
}
