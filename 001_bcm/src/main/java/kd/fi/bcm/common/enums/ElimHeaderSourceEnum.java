package kd.fi.bcm.common.enums;

/**
 * Origin of an adjustment bill header (bcm_rptadjust.entrysource): a source bill, a shared
 * (split) bill, or the linkage bill of either.
 */
public enum ElimHeaderSourceEnum {
    SOURCE("0"),
    SHARE("1"),
    /**
     * Each linkage code is its base code plus two: source 0 gives 2, share 1 gives 3.
     */
    SOURCE_LINKAGE("2"),
    SHARE_LINKAGE("3");

    private final String value;

    ElimHeaderSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
