package kd.fi.bcm.common.enums.adjust;

/**
 * Properties of an adjustment template that control its entries; the number is the property key.
 */
public enum AdjustTemplateControlEnum {
    /**
     * Each key must match the template property's stored name exactly; getNumber returns it
     * unchanged.
     */
    JOURNAL_TYPE("journaltype"),
    BUSSINESS_TYPE("bussnesstype"),
    BALANCE_TYPE("balancetype"),
    LINK_CREATE_TYPE("linkcreatetype");

    private final String value;

    AdjustTemplateControlEnum(String value) {
        this.value = value;
    }

    public String getNumber() {
        return value;
    }
}
