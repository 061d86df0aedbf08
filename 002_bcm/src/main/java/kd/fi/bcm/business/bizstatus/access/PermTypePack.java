package kd.fi.bcm.business.bizstatus.access;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * The permission a combination has so far while its members are compared one by one: the lowest
 * permission of the members met.
 */
public class PermTypePack {

    public PermEnum permType = PermEnum.READWRITE;

    /**
     * Changing the copy's permType leaves this pack's permType as it is.
     */
    public PermTypePack copyPack() {
        PermTypePack copy = new PermTypePack();
        copy.permType = this.permType;
        return copy;
    }
}
