/*
 * Fixed identity of the three preset template catalogues, each read through a plain getter.
 */
package kd.fi.bcm.common.enums;

/**
 * Preset template catalogues: number, long number and the template type of their templates.
 */
public enum TemplateCatalogEnum {
    ROOT("Root", "Root", "0"),
    /**
     * Both of these sit directly under Root, so each long number is "Root!" followed by its own
     * number.
     */
    PRTADJUST("PrtAdjust", "Root!PrtAdjust", "5"),
    INVELIM("InvElim", "Root!InvElim", "7");

    private final String number;
    /**
     * Path of the catalogue from Root with parts joined by "!"; for Root itself it equals its
     * number.
     */
    private final String longnumber;
    private final String templatetype;

    TemplateCatalogEnum(String number, String longnumber, String templatetype) {
        this.number = number;
        this.longnumber = longnumber;
        this.templatetype = templatetype;
    }

    public String getNumber() {
        return number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getTemplatetype() {
        return templatetype;
    }
}
