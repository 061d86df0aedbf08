/*
 * Letter codes of a model's status, saved ("A") or audited ("C"), read through getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * Status of a model (bcm_model.status).
 */
public enum ModelStatusEnum {
    SAVE("A"),
    AUDIT("C");

    private final String value;

    ModelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
