package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Type of a report template (bcm_templateentity.templatetype): fixed or dynamic (floating rows).
 */
public enum TemplateTypeEnum {
    FIX(0),
    DYNA(1);

    private final int type;

    TemplateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The stored codes of the common report templates (fixed and dynamic). */
    public static List<String> getCommonTemplateType() {
        // Returns the text codes "0" and "1" in a fixed-size list, so add throws.
        return Arrays.asList(String.valueOf(FIX.type), String.valueOf(DYNA.type));
    }
}
