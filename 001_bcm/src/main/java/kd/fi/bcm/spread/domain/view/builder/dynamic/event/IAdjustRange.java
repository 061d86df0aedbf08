package kd.fi.bcm.spread.domain.view.builder.dynamic.event;

import kd.fi.bcm.common.util.ExcelUtils;

/**
 * Something placed on a range of a sheet that follows the range when rows or columns are
 * inserted or deleted.
 */
public interface IAdjustRange {

    void adjustRange(AdjustRangeEvent event);

    /**
     * The position pos (one end of a range whose end is endPos) after the event, or "#" when the
     * whole range is deleted. Lines inserted at or before a position push it on; a start inside
     * deleted lines moves to the first line after them, an end to the last line before them.
     */
    default String doAdjustRange(AdjustRangeEvent event, String pos, boolean isEnd, String endPos) {
        int x = ExcelUtils.pos2X(pos);
        int y = ExcelUtils.pos2Y(pos);
        int v = event.isRow() ? y : x;
        int endV = event.isRow() ? ExcelUtils.pos2Y(endPos) : ExcelUtils.pos2X(endPos);
        int index = event.getIndex();
        int count = event.getCount();
        if (event.isInsert()) {
            if (v >= index) {
                v += count;
            }
        } else if (v >= index + count) {
            v -= count;
        } else if (v >= index) {
            if (isEnd) {
                v = index - 1;
                if (v < 0) {
                    return "#";
                }
            } else {
                // A start inside the deletion whose end is also inside means the whole range is
                // gone.
                if (endV < index + count) {
                    return "#";
                }
                v = index;
            }
        }
        return event.isRow() ? ExcelUtils.xy2Pos(x, v) : ExcelUtils.xy2Pos(v, y);
    }
}
