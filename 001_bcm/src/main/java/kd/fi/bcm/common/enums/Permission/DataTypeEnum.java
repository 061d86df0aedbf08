package kd.fi.bcm.common.enums.Permission;

/**
 * Kinds of data permission of a permission class.
 */
public enum DataTypeEnum {
    /**
     * Codes rise with the permission, "0" none to "2" write, unlike PermEnum.
     */
    NO("0"),
    READ("1"),
    WRITEIN("2");

    private final String value;

    DataTypeEnum(String value) {
        this.value = value;
    }

    public String getIndex() {
        return value;
    }
}
