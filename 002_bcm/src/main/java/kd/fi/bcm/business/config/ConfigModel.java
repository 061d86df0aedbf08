package kd.fi.bcm.business.config;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;

/**
 * 参数模型: a parameter (number, name, description) preset for a model.
 */
public class ConfigModel {

    private final String number;
    private final String name;
    private final String description;

    public ConfigModel(String number, String name, String description) {
        this.number = number;
        this.name = name;
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The parameter as a row of bcm_configsetting of the model, not set. */
    public DynamicObject[] toDy(Object model) {
        // The row is only built, not saved; the caller must store it.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
        dy.set("number", number);
        dy.set("name", LanguageUtil.getName(name, getLanguageTranslate(name, number)));
        dy.set("description", description);
        dy.set("model", model);
        // "0" marks the parameter as not yet configured.
        dy.set("config", "0");
        return new DynamicObject[] {dy};
    }

    /** The text in each language (the text itself where no translation is kept). */
    protected Map<Lang, String> getLanguageTranslate(String text, String number) {
        // Every language gets the same text and the number is ignored. Subclasses override this to
        // supply real translations.
        Map<Lang, String> map = new EnumMap<>(Lang.class);
        for (Lang lang : Lang.values()) {
            map.put(lang, text);
        }
        return map;
    }
}
