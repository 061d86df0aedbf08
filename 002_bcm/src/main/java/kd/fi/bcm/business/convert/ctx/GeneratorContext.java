package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * The context of generating data in one currency (current-period amounts from year-to-date ones and
 * back, beginning balances), optionally limited to a report template; the target currency may be
 * absent as nothing is converted.
 */
public class GeneratorContext extends CvtContext {

    public GeneratorContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
    }

    public GeneratorContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, TemplateModel template) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
        // The template must be non-null here, because its id is read.
        setTemplateId(template.getId());
    }

    @Override
    public boolean isConvertAll() {
        // Generating data never marks the point as fully converted.
        return false;
    }
}
