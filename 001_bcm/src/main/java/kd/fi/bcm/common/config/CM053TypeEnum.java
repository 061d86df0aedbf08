/*
 * Lists the two CM053 scope types, code "0" for exception and "1" for apply. Each label is fetched
 * once through the private helpers when the enum initializes, and the result is cached in name.
 */
package kd.fi.bcm.common.config;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: CM053 适用范围
 *
 */
public enum CM053TypeEnum {
    EXCEPTION("0", getExceptionName()),
    APPLY("1", getApplyName());

    CM053TypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    private final String value;
    private final String name;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    private static String getExceptionName() {
        return ResManager.loadKDString("例外", "CM053TypeEnum_0", "fi-bcm-common");
    }
    private static String getApplyName() {
        return ResManager.loadKDString("适用", "CM053TypeEnum_1", "fi-bcm-common");
    }
}
