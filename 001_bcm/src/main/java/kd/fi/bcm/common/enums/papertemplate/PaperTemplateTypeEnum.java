package kd.fi.bcm.common.enums.papertemplate;

/**
 * Kinds of paper template (adjustment, intercompany, investment elimination): the code kept in a
 * template scenario setting and the long number of the kind's template catalogue.
 */
public enum PaperTemplateTypeEnum {
    /**
     * The code and the catalogue long number go together; a long number starts at Root and joins
     * levels with '!'.
     */
    PRTADJUST("1", "Root!PrtAdjust"),
    INNERTRADE("2", "Root!InnerTrade"),
    INVELIM("3", "Root!InvElim");

    private final String code;
    private final String catalogLongNumber;

    PaperTemplateTypeEnum(String code, String catalogLongNumber) {
        this.code = code;
        this.catalogLongNumber = catalogLongNumber;
    }

    public String getCode() {
        return code;
    }

    public String getCatalogLongNumber() {
        return catalogLongNumber;
    }
}
