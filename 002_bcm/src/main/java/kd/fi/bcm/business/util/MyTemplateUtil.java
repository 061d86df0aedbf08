package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * 我的模板: an organisation's own copy of a report template (bcm_mytemplate), with its own sheet
 * (data) and sheet json (spreadjson).
 */
public class MyTemplateUtil {

    private static final String ENTITY = "bcm_mytemplate";

    private MyTemplateUtil() {
    }

    /**
     * The organisation's own copy of the template (fields id, data, spreadjson); null when the
     * organisation has none.
     */
    public static DynamicObject getOwnOrgTemplate(TemplateModel template, long orgId) {
        if (template == null) {
            return null;
        }
        QFilter filter = new QFilter("template", QCP.equals, template.getId());
        filter.and(new QFilter("entity", QCP.equals, orgId));
        // A model id of 0 leaves out the model condition, so a copy under any model can match.
        if (template.getModelId() != 0L) {
            filter.and(new QFilter("model", QCP.equals, template.getModelId()));
        }
        // Only one row is read, and only with these three fields.
        return QueryServiceHelper.queryOne(ENTITY, "id,data,spreadjson", filter.toArray());
    }
}
