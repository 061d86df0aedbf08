package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * Services of paper templates.
 */
public class PaperTemplateService {

    private PaperTemplateService() {
    }

    /**
     * The type (PaperTemplateTypeEnum code) of the templates of a catalogue, from the catalogue's
     * long number: the type whose root catalogue it is or lies under; null for any other.
     */
    public static String getTemplateTypeByLongnumber(String longnumber) {
        if (longnumber == null) {
            return null;
        }
        for (PaperTemplateTypeEnum type : PaperTemplateTypeEnum.values()) {
            String root = type.getCatalogLongNumber();
            // The "!" separator lets a descendant match but not a sibling whose long number only
            // starts with the same text. The first type in enum order that matches wins.
            if (longnumber.equals(root) || longnumber.startsWith(root + "!")) {
                return type.getCode();
            }
        }
        return null;
    }
}
