package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * The conversion context of one report template: only the template's scope is converted, so the
 * point's conversion status is not taken as finished by it.
 */
public class ReportCvtContext extends CvtContext {

    public ReportCvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, TemplateModel template) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
        // The template must be non-null here, because its id is read.
        setTemplateId(template.getId());
    }

    @Override
    public boolean isConvertAll() {
        // Converting one template never marks the point as fully converted.
        return false;
    }
}
