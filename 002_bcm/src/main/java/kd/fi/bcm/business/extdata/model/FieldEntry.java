package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * A field of an extension data model: a dimension field or an extension field, whether it is
 * required and whether it takes part in the row's uniqueness.
 */
public class FieldEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private int fieldType;
    private boolean isNecessary;
    private boolean uniqueCheck;
    private int sequence;
    private Dimension dimension;
    private ExtField extField;

    /**
     * A dimension field; its extField stays null.
     */
    public static FieldEntry ofDimension(Dimension dimension, boolean isNecessary, boolean uniqueCheck, int sequence) {
        FieldEntry entry = new FieldEntry();
        entry.fieldType = FieldTypeEnum.DIM_FIELD.getType();
        entry.dimension = dimension;
        entry.isNecessary = isNecessary;
        entry.uniqueCheck = uniqueCheck;
        entry.sequence = sequence;
        return entry;
    }

    /**
     * The only way to make an extension field, used by ExtFieldEntry; its dimension stays null.
     */
    protected void initExt(ExtField field, boolean isNecessary, boolean uniqueCheck, int sequence) {
        this.fieldType = FieldTypeEnum.EXT_FIELD.getType();
        this.extField = field;
        this.isNecessary = isNecessary;
        this.uniqueCheck = uniqueCheck;
        this.sequence = sequence;
    }

    /**
     * The field's number: the dimension's number or the extension field's.
     */
    public String getNumber() {
        // Needs exactly one of dimension and extField to be set, as both factories ensure.
        return dimension != null ? dimension.getNumber() : extField.getNumber();
    }

    /**
     * {@link FieldTypeEnum#DIM_FIELD} or {@link FieldTypeEnum#EXT_FIELD}.
     */
    public int getFieldType() {
        return fieldType;
    }

    public boolean getIsNecessary() {
        return isNecessary;
    }

    public boolean getUniqueCheck() {
        return uniqueCheck;
    }

    public int getSequence() {
        return sequence;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public ExtField getExtField() {
        return extField;
    }
}
