package kd.fi.bcm.business.extdata.model;

/**
 * An extension field of an extension data model.
 */
public class ExtFieldEntry extends FieldEntry {

    private static final long serialVersionUID = 1L;

    public ExtFieldEntry(ExtField field, boolean isNecessary, boolean uniqueCheck, int sequence) {
        // Marks the entry as an extension field; its dimension stays null, so getNumber reads the
        // field.
        initExt(field, isNecessary, uniqueCheck, sequence);
    }
}
