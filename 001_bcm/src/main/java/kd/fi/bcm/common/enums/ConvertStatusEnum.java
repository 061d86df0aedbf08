package kd.fi.bcm.common.enums;

/**
 * Status of a currency conversion of an org (status): converted, or data changed since.
 */
public enum ConvertStatusEnum {
    /**
     * Codes start at 1; no constant holds 0.
     */
    FINISH(1),
    UPDATED(2);

    private final int index;

    ConvertStatusEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
