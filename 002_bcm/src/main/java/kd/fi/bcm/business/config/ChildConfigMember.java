/*
 * A read-only view of one child parameter preset, where every getter forwards to the wrapped enum
 * constant.
 */
package kd.fi.bcm.business.config;

import kd.fi.bcm.common.enums.config.ChildConfigEnum;

/**
 * A child parameter (business type) of a parameter, from its preset.
 */
public class ChildConfigMember {

    /**
     * Never reassigned; a null preset makes every getter throw NullPointerException.
     */
    private final ChildConfigEnum preset;

    public ChildConfigMember(ChildConfigEnum preset) {
        this.preset = preset;
    }

    public boolean isConfig() {
        return preset.isConfig();
    }

    public String getBusinesstypevalue() {
        return preset.getBusinesstypevalue();
    }

    public String getPresetname() {
        return preset.getPresetname();
    }

    public String getShowname() {
        return preset.getShowname();
    }

    public String getEntrydescription() {
        return preset.getEntrydescription();
    }
}
