package kd.fi.bcm.common.enums.report;

/**
 * Kinds of report record (reporttype).
 */
public enum ReportType {
    NORMAL("1");

    /**
     * A public field that is read directly; there is no getter.
     */
    public final String index;

    ReportType(String index) {
        this.index = index;
    }
}
