/*
 * Describes one enumeration of a dimension: fixed id, dimension, data type and name, and a list of
 * values that can be replaced.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 枚举项: an enumeration of a dimension with the data type of its values and the values.
 */
public class EnumItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final long dimensionId;
    private final DataTypeEnum dataType;
    private final String name;
    /**
     * Starts as an empty list, not null. setEnumvalues stores the given list object itself, so the
     * caller and this item then share it.
     */
    private List<Enumvalue> enumvalues = new ArrayList<>();

    public EnumItem(long id, long dimensionId, DataTypeEnum dataType, String name) {
        this.id = id;
        this.dimensionId = dimensionId;
        this.dataType = dataType;
        this.name = name;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public List<Enumvalue> getEnumvalues() {
        return enumvalues;
    }

    public void setEnumvalues(List<Enumvalue> enumvalues) {
        this.enumvalues = enumvalues;
    }
}
