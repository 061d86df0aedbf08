package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * A catalogue of paper templates (bcm_papertemplatecatalog), as a template model refers to it.
 */
public class PaperTemplateCatalog extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /**
     * Only the entity number is set here. loadDynaObj2Model fills id and name.
     */
    public PaperTemplateCatalog() {
        setDataEntityNumber("bcm_papertemplatecatalog");
    }
}
