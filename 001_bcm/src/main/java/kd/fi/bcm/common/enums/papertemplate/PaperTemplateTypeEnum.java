package kd.fi.bcm.common.enums.papertemplate;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Kinds of paper template (adjustment, intercompany, investment elimination): the code kept in a
 * template scenario setting and the long number of the kind's template catalogue.
 */
public enum PaperTemplateTypeEnum {
    PRTADJUST("1", "Root!PrtAdjust", new MultiLangEnumBridge("调整分录模板", "PaperTemplateTypeEnum_0", "fi-bcm-common")),
    INNERTRADE("2", "Root!InnerTrade", new MultiLangEnumBridge("内部交易模板", "PaperTemplateTypeEnum_1", "fi-bcm-common")),
    INVELIM("3", "Root!InvElim", new MultiLangEnumBridge("投资抵销模板", "PaperTemplateTypeEnum_2", "fi-bcm-common"));

    private final String code;
    private final String catalogLongNumber;
    private final MultiLangEnumBridge bridge;

    PaperTemplateTypeEnum(String code, String catalogLongNumber, MultiLangEnumBridge bridge) {
        this.code = code;
        this.catalogLongNumber = catalogLongNumber;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getCatalogLongNumber() {
        return catalogLongNumber;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
