package kd.fi.bcm.common.enums.chkcheck;

/**
 * Where a check is run from.
 */
public enum ChkSourceEnum {
    /**
     * There is no stored code: only the name and ordinal identify a constant, so reordering
     * changes ordinals.
     */
    REPORT,
    MERGE;

}
