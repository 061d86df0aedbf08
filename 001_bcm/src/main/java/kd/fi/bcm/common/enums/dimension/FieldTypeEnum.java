package kd.fi.bcm.common.enums.dimension;

/**
 * Kinds of field of an extension data model.
 */
public enum FieldTypeEnum {
    /**
     * Codes start at 1, so 0 is neither kind of field.
     */
    DIM_FIELD(1),
    EXT_FIELD(2);

    private final int value;

    FieldTypeEnum(int value) {
        this.value = value;
    }

    public int getType() {
        return value;
    }
}
