package kd.fi.bcm.business.model;

import kd.fi.bcm.common.enums.UserSelectEntryTypeEnum;

/**
 * One row of a user's remembered selection (bcm_userselect.userselectentry): the data saved for
 * one kind of selection, e.g. the last chosen dimension members of a report view.
 */
public class UserSelectEntryModel {

    private String entityId;
    private String data;
    private UserSelectEntryTypeEnum type;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public UserSelectEntryTypeEnum getType() {
        return type;
    }

    public void setType(UserSelectEntryTypeEnum type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // entityId is left out of the text.
        return "UserSelectEntryModel{type=" + type + ", data=" + data + "}";
    }
}
