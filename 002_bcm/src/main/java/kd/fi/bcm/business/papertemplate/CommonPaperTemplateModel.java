package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 底稿模板 (bcm_papertemplate): what every kind of paper template has - id, number, name, model,
 * template group (the versions of one template share it), catalogue, status and description.
 */
public class CommonPaperTemplateModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public CommonPaperTemplateModel() {
        setDataEntityNumber("bcm_papertemplate");
    }

    public long getModelId() {
        Object model = get("model");
        // An unset model reads as 0. Any Number put here is accepted.
        return model == null ? 0L : ((Number) model).longValue();
    }

    public void setModelId(long modelId) {
        put("model", modelId);
    }

    /** 模板组; 0 when not set */
    public long getGroup() {
        Object group = get("group");
        return group == null ? 0L : ((Number) group).longValue();
    }

    public void setGroup(long group) {
        put("group", group);
    }

    /**
     * Takes the common fields from a loaded template.
     */
    public void loadDynaObj2Model(DynamicObject dyna) {
        setId(dyna.getLong("id"));
        setNumber(dyna.getString("number"));
        setName(dyna.getString("name"));
        // Taken from the referenced model's id.
        setModelId(dyna.getLong("model.id"));
        setGroup(dyna.getLong("group"));
        put("status", dyna.getString("status"));
        put("description", dyna.getString("description"));
        DynamicObject catalog = dyna.getDynamicObject("templatecatalog");
        // Without a catalogue the key is left as it was, so a catalogue set before stays.
        if (catalog != null) {
            // Only the catalogue's id and name are taken.
            PaperTemplateCatalog templateCatalog = new PaperTemplateCatalog();
            templateCatalog.setId(catalog.getLong("id"));
            templateCatalog.setName(catalog.getString("name"));
            put("templatecatalog", templateCatalog);
        }
    }
}
