package kd.fi.bcm.common.enums;

import kd.bos.orm.query.QFilter;

/**
 * Kind of a template catalogue (catalogtype): report templates, adjustment templates, paper templates.
 */
public enum TemplateCatalogTypeEnum {
    TEMPLATECATALOG(0),
    ADJCATALOG(1),
    PAPERTEMPLATELOG(2);

    private final int type;

    TemplateCatalogTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** Catalogues of report templates. */
    public static QFilter getTemplateCalcogFilter() {
        // The filter compares catalogtype with the text "0", not the int 0.
        return new QFilter("catalogtype", "=", String.valueOf(TEMPLATECATALOG.type));
    }
}
