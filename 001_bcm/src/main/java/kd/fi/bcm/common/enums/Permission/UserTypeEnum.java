/*
 * Text codes telling whether a permission holder is one user ("1") or a user group ("2").
 */
package kd.fi.bcm.common.enums.Permission;

/**
 * Kinds of permission holder.
 */
public enum UserTypeEnum {
    USER("1"),
    USERGROUP("2");

    private final String value;

    UserTypeEnum(String value) {
        this.value = value;
    }

    public String getIndex() {
        return value;
    }
}
