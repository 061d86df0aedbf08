package kd.fi.bcm.common.enums;

/**
 * Business types of an adjustment template: the stored index, the name kept on a template and the process its entries go to.
 */
public enum BusinessTypeEnum {
    /**
     * EADJ and RADJ use the same text as name and process number. The others differ, e.g.
     * ADJUSTSUBLEVEL goes to process ADJ.
     */
    EADJ("1", "ERAdj", "ERAdj"),
    RADJ("2", "RAdj", "RAdj"),
    ADJUSTSUBLEVEL("3", "ADJUSTSUBLEVEL", "ADJ"),
    ADJUSTLAYERLEVEL("4", "ADJUSTLAYERLEVEL", "CADJ"),
    ADJUSTOFFSETLEVEL("5", "ADJUSTOFFSETLEVEL", "EJE"),
    ADJUSTCONTRIBUTIONLEVEL("6", "ADJUSTCONTRIBUTIONLEVEL", "CCADJ"),
    ADJUSTSELFLEVEL("7", "ADJUSTSELFLEVEL", "DADJ"),
    OFFSETSELFLEVEL("8", "OFFSETSELFLEVEL", "DEJE");

    private final String index;
    private final String name;
    private final String processNumber;

    BusinessTypeEnum(String index, String name, String processNumber) {
        this.index = index;
        this.name = name;
        this.processNumber = processNumber;
    }

    public String getIndex() {
        return index;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    /** The business type of a template's name, or of a process number; null if neither matches. */
    public static BusinessTypeEnum searchByName(String name) {
        // Names are searched before process numbers, so a name match wins. "ADJ" matches only as a
        // process number, giving ADJUSTSUBLEVEL. A null name gives null.
        for (BusinessTypeEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        for (BusinessTypeEnum e : values()) {
            if (e.processNumber.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
