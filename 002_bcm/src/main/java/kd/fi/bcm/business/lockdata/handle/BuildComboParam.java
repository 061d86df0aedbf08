/*
 * Carries the template model, the spread manager whose first sheet and area positions are scanned,
 * and a map of dimension number to current member number; getCube resolves the model number from
 * the model id on each call.
 */
package kd.fi.bcm.business.lockdata.handle;

import java.util.Map;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class BuildComboParam {
    private TemplateModel model;
    private SpreadManager sm;
    private Map<String, String> mems;

    public BuildComboParam (TemplateModel model, SpreadManager sm, Map<String, String> mems){
        this.model = model;
        this.sm = sm;
        this.mems = mems;
    }

    public TemplateModel getModel() {
        return model;
    }

    public SpreadManager getSm() {
        return sm;
    }

    public Map<String, String> getMems() {
        return mems;
    }

    public String getCube(){
        return MemberReader.findModelNumberById(model.getModelId());
    }

}
