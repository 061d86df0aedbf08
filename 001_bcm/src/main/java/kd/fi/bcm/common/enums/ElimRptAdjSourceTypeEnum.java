/*
 * Integer codes for where an adjustment bill came from, from 1 (manual) to 8; getValue returns the
 * stored code.
 */
package kd.fi.bcm.common.enums;

/**
 * Where an adjustment bill came from (bcm_rptadjust.sourcetype).
 */
public enum ElimRptAdjSourceTypeEnum {
    MANUAL(1),
    AUTO(2),
    LINK(3),
    SHEETINV(4),
    SHARE(5),
    CONTINUE(6),
    COPY(7),
    COMMON_PAPER(8);

    private final int value;

    ElimRptAdjSourceTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
