package kd.fi.bcm.business.adjust.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A common adjustment template (bcm_papertemplate of the report-adjustment type) with its
 * execution order among the templates.
 */
public class CommonAdjustTemplateModel extends RptAdjustTemplateModel {

    private static final long serialVersionUID = 1L;

    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        super.loadDynaObj2Model(dyna);
        // Rows without an executeorder property load as order 0, so they sort before any template
        // with a positive order.
        put("executeorder", dyna.containsProperty("executeorder") ? dyna.getInt("executeorder") : 0);
    }

    public int getExecuteOrder() {
        Object order = get("executeorder");
        // Unset reads as 0, the same as the load default.
        return order == null ? 0 : ((Number) order).intValue();
    }
}
