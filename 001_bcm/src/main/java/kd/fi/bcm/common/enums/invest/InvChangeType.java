/*
 * Lists the change-type choices for investment operations. Each choice has a stored type code and
 * a localized description.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 投资经营变动类型
 */
public enum InvChangeType {

    /**
     * These labels load from the "fi-bcm-formplugin" resource group, not the "fi-bcm-common" group
     * that the sibling enums use.
     */
    None("1", new MultiLangEnumBridge("不区分", "InvChangeType_0", "fi-bcm-formplugin")),
    MEMBER("2", new MultiLangEnumBridge("成员", "InvChangeType_1", "fi-bcm-formplugin"));

    private String type;
    private MultiLangEnumBridge desc;

    private InvChangeType(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
