package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.IAdjustRange;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * A multidimensional area of a sheet: where it starts, the range it covers, its floating areas
 * (base points) or the extension-data layout it shows, and how its floating members are shown.
 * The original position and range are kept as they were made, while rows and columns inserted or
 * deleted move the current ones; two areas are equal when both agree, so an area keeps its hash
 * while it moves.
 */
public class PositionInfo implements Serializable, IAdjustRange {

    private static final long serialVersionUID = 1L;

    /** Whether the floating settings are made for the whole area or for each floating part. */
    public enum FloatConfigSetting {
        /**
         * The index equals the position of each constant.
         */
        TOTAL(0), PART(1);

        private final int index;

        FloatConfigSetting(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /** How a floating member is shown in its header cell. */
    public enum FloatMemDisplayPattern {
        NO, NAME, NUMBER, NAMEANDNUMBER
    }

    /** Which member the my-company dimension takes automatically in a floating area. */
    public enum MyCompanyAutoConvent {
        NO, ECUR, MCNONE;

        /** The code a formula keeps of the conversion (its position: NO 0, ECUR 1, MCNONE 2). */
        public int getIndex() {
            // The code is the position of the constant, so reordering the constants changes codes
            // already kept in formulas. New constants belong at the end.
            return ordinal();
        }
    }

    private String startPosition;
    private String areaRange;
    /**
     * The original values are set only here; adjustRange never changes them.
     */
    private String originalStartPosition;
    private String originalAreaRange;
    private List<BasePointInfo> basePoints = new ArrayList<>(2);
    private ExtendInfo extendInfo;
    private FloatConfigSetting floatConfigSetting;
    private FloatMemDisplayPattern floatMemDisplayPattern;
    private MyCompanyAutoConvent myCompanyAutoConvent;
    /**
     * These are boxed and may be null. The getters read null as the default each field starts
     * with.
     */
    private Boolean isShowFloatMember = false;
    private Boolean isShowFolatNullOrZero = false;
    private Boolean isShowFolatText = true;

    public PositionInfo(String startPosition, String areaRange) {
        this.startPosition = startPosition;
        this.areaRange = areaRange;
        this.originalStartPosition = startPosition;
        this.originalAreaRange = areaRange;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public List<BasePointInfo> getBasePoints() {
        // A null list is replaced by an empty one, so callers never see null.
        if (basePoints == null) {
            basePoints = new ArrayList<>(2);
        }
        return basePoints;
    }

    public void addBasePoint(BasePointInfo basePoint) {
        getBasePoints().add(basePoint);
    }

    /** The extension-data layout of the area; null for a plain multidimensional area. */
    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public FloatConfigSetting getFloatConfigSetting() {
        // Null is read as TOTAL and stored, as NAME and NO are for the next two settings.
        if (floatConfigSetting == null) {
            floatConfigSetting = FloatConfigSetting.TOTAL;
        }
        return floatConfigSetting;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        if (floatMemDisplayPattern == null) {
            floatMemDisplayPattern = FloatMemDisplayPattern.NAME;
        }
        return floatMemDisplayPattern;
    }

    public MyCompanyAutoConvent getMyCompanyAutoConvent() {
        if (myCompanyAutoConvent == null) {
            myCompanyAutoConvent = MyCompanyAutoConvent.NO;
        }
        return myCompanyAutoConvent;
    }

    public Boolean getShowFloatMember() {
        return isShowFloatMember == null ? Boolean.FALSE : isShowFloatMember;
    }

    public Boolean getShowFolatNullOrZero() {
        return isShowFolatNullOrZero == null ? Boolean.FALSE : isShowFolatNullOrZero;
    }

    public Boolean getShowFolatText() {
        return isShowFolatText == null ? Boolean.TRUE : isShowFolatText;
    }

    /** Whether both areas were made at the same position with the same range. */
    public boolean equalsByOriginal(PositionInfo other) {
        // A null other is never equal.
        return other != null && Objects.equals(originalStartPosition, other.originalStartPosition)
                && Objects.equals(originalAreaRange, other.originalAreaRange);
    }

    /** Moves the area, and its floating areas, with the inserted or deleted rows or columns. */
    @Override
    public void adjustRange(AdjustRangeEvent event) {
        // A range such as "A1:C5" splits into its two ends. A single cell "A1" has no colon, so
        // both ends are the same.
        String[] ends = areaRange.split(":");
        String end = ends.length > 1 ? ends[1] : ends[0];
        // Both the start and the end are judged against the old end, to tell whether the whole
        // range is deleted.
        String newStart = doAdjustRange(event, ends[0], false, end);
        String newEnd = doAdjustRange(event, end, true, end);
        // When the whole range is deleted, the area is left exactly as it was, including its start
        // and its base points.
        if ("#".equals(newStart) || "#".equals(newEnd)) {
            return;
        }
        // A single-cell range is rewritten in two-end form, e.g. "A1:A1".
        areaRange = newStart + ":" + newEnd;
        startPosition = doAdjustRange(event, startPosition, false, end);
        // Base points move only when the area survives the event.
        for (BasePointInfo basePoint : getBasePoints()) {
            basePoint.adjustRange(event);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PositionInfo)) {
            return false;
        }
        PositionInfo other = (PositionInfo) obj;
        // Equal areas share their original position and range, so the hash below agrees with
        // equals.
        return Objects.equals(startPosition, other.startPosition) && Objects.equals(areaRange, other.areaRange)
                && equalsByOriginal(other);
    }

    @Override
    public int hashCode() {
        // Only the original values are hashed, so an area keeps its bucket in a hash set while
        // inserts and deletes move it.
        return Objects.hash(originalStartPosition, originalAreaRange);
    }

    @Override
    public String toString() {
        return "PositionInfo[" + startPosition + " " + areaRange + "]";
    }
}
