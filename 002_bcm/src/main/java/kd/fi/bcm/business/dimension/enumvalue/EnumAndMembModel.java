/*
 * Pairs a data type with the dimension and member numbers it was taken from. All fields are final,
 * and only the data type can be read back.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data type of a cell with the dimension and member it is taken from.
 */
public class EnumAndMembModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String memberNumber;
    private final DataTypeEnum dataTypeEnum;

    /**
     * For a data type not tied to any member; both numbers stay null.
     */
    public EnumAndMembModel(DataTypeEnum dataTypeEnum) {
        this(null, null, dataTypeEnum);
    }

    public EnumAndMembModel(String dimNumber, String memberNumber, DataTypeEnum dataTypeEnum) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
        this.dataTypeEnum = dataTypeEnum;
    }

    public DataTypeEnum getDataTypeEnum() {
        return dataTypeEnum;
    }
}
