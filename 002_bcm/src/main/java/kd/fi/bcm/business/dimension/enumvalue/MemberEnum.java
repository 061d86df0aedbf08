/*
 * An immutable record of a member, its dimension (id and number), its data type and the
 * enumeration item it takes values from; it has no getters.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * A member that takes its values from an enumeration item.
 */
public class MemberEnum implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final long dimensionId;
    private final String dimensionNumber;
    private final DataTypeEnum dataType;
    private final EnumItem enumItem;

    public MemberEnum(long id, String number, long dimensionId, String dimensionNumber, DataTypeEnum dataType, EnumItem enumItem) {
        this.id = id;
        this.number = number;
        this.dimensionId = dimensionId;
        this.dimensionNumber = dimensionNumber;
        this.dataType = dataType;
        this.enumItem = enumItem;
    }
}
