package kd.fi.bcm.common.enums.invest;

/**
 * Where an investment sheet row came from (from).
 */
public enum SheetStatusEnum {
    /**
     * The accessor is status(); STORAGE is "1" and HAND is "2", as text.
     */
    STORAGE("1"),
    HAND("2");

    private final String status;

    SheetStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }
}
