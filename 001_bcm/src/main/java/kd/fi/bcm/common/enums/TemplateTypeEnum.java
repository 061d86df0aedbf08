package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Type of a report template (bcm_templateentity.templatetype): fixed or dynamic (floating rows).
 */
public enum TemplateTypeEnum {
    FIX(0, new MultiLangEnumBridge("固定报表", "TemplateTypeEnum_0", "fi-bcm-common")),
    DYNA(1, new MultiLangEnumBridge("动态报表", "TemplateTypeEnum_1", "fi-bcm-common"));

    private final int type;
    private final MultiLangEnumBridge bridge;

    TemplateTypeEnum(int type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The stored codes of the common report templates (fixed and dynamic). */
    public static List<String> getCommonTemplateType() {
        return Arrays.asList(String.valueOf(FIX.type), String.valueOf(DYNA.type));
    }
}
