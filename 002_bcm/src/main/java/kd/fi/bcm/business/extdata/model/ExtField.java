package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

/**
 * An extension field (a member of bcm_structofextend): its number, the storage column it maps to
 * (numextN, textextN, dateextN), its data type and enumeration item.
 */
public class ExtField implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * The storage column, e.g. numext1; ExtDataQueryService sums only columns whose name contains
     * numext.
     */
    private String mapped;
    private String dataType;
    /**
     * ExtendsModel sets 0 when the member has no enumeration item.
     */
    private long enumItemId;

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMapped() {
        return mapped;
    }

    public void setMapped(String mapped) {
        this.mapped = mapped;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * The enumeration item of an enumeration field, 0 for none.
     */
    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }
}
