/*
 * Builds a configuration model with child options from a list of enum values and turns it into one
 * "bcm_adjustbiztypeconfig" dynamic object. The constructor copies the number, name and
 * description of a given model and creates one child member per enum. toDy then writes the
 * translated header fields and one entry row per child member, in list order.
 */
package kd.fi.bcm.business.config;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class BatchConfigModel extends ConfigModel {
    /**
     * Filled only by the constructor, in the order of the given enums, and toDy writes the entry
     * rows in this same order.
     */
    private List<ChildConfigMember> childConfigMembers = Lists.newArrayListWithExpectedSize(10);

    public BatchConfigModel(ConfigModel model, List<ChildConfigEnum> enums) {
        super(model.getNumber(),model.getName(),model.getDescription());
        // With a null or empty enum list the model keeps no children, so toDy produces a header
        // with no entry rows.
        if (enums == null || enums.isEmpty()) {
            return;
        }
        enums.forEach(en -> childConfigMembers.add(new ChildConfigMember(en)));

    }

    @Override
    public DynamicObject[] toDy(Object model) {
        // The result always holds exactly one object.
        DynamicObject[] dynamicObjects = new DynamicObject[1];

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_adjustbiztypeconfig");
        dy.set("number", this.getNumber());
        Map<Lang, String> trans = getLanguageTranslate(this.getName(), this.getNumber());
        dy.set("name", LanguageUtil.getName(this.getName(), trans));
        Map<Lang, String> trans_des = getLanguageTranslate(this.getDescription(), this.getNumber());
        dy.set("description", LanguageUtil.getName(this.getDescription(), trans_des));
        dy.set("model", model);
        DynamicObjectCollection childConfigs = dy.getDynamicObjectCollection("entryentity");
        childConfigMembers.forEach(m -> {
            DynamicObject dy1 = childConfigs.addNew();
            // The size is read after addNew, so sequence numbers start at 1: the third member gets
            // seq 3.
            dy1.set("seq", childConfigs.size());
            dy1.set("isshow", m.isConfig() ? "1" : "0");
            // Only for config "CM045" and only on its bottom-refresh child, the stored parameter
            // of the given model replaces the member's own show flag.
            if (StringUtil.equals("CM045",this.getNumber())
                    && StringUtil.equals(ChildConfigEnum.BOTTOMREFRESH.getBusinesstypevalue(),m.getBusinesstypevalue())){
                dy1.set("isshow", ConfigServiceHelper.getBoolParam(LongUtil.toLong(model), "CM045") ? "1" : "0");
            }
            // Resource keys are built from the business type value; the description uses a
            // separate "_des_" prefix so it does not collide with the name keys.
            dy1.set("presetname", LanguageUtil.getValue(m.getPresetname(), "ChildConfigEnum_" + m.getBusinesstypevalue(), "fi-bcm-business"));
            dy1.set("showname", LanguageUtil.getValue(m.getShowname(), "ChildConfigEnum_" + m.getBusinesstypevalue(), "fi-bcm-business"));
            dy1.set("entrydescription", LanguageUtil.getValue(m.getEntrydescription(), "ChildConfigEnum_des_" + m.getBusinesstypevalue(), "fi-bcm-business"));

            dy1.set("businesstypevalue", m.getBusinesstypevalue());
        });
        dynamicObjects[0] = dy;

        return dynamicObjects;
    }

    /**
     * Returns the live list, so callers that change it also change what toDy writes.
     */
    public List<ChildConfigMember> getChildConfigMembers() {
        return childConfigMembers;
    }

}
